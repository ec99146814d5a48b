/*
 * Keeps one shared Connect SDK TV connection and uses it to launch JSON-described videos, control
 * playback (play, pause, seek, stop, fast forward, rewind) and step through a playlist. The TV,
 * its media control, the last video, the launch session and the playlist live in static fields, so
 * all callers share them, and getInstance re-applies the last connected TV on every call. Most
 * commands first call reconnect, then check for a media control and the matching TV capability,
 * and quietly do nothing when either is absent. Results reach a caller-supplied listener where
 * given, and otherwise (or, for seek, as well) reach registered callbacks through reflective
 * "on"+name calls. A successful launch stores its media control and session, which later play,
 * pause, seek and stop calls depend on.
 */
package com.meltemex;

import android.util.Log;

import com.meltemex.AllConnectPlugins.device_connect_callback;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaControl.DurationListener;
import com.connectsdk.service.capability.MediaControl.PlayStateListener;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaControl.PositionListener;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MediaPlayer.LaunchListener;
import com.connectsdk.service.capability.MediaPlayer.MediaInfoListener;
import com.connectsdk.service.capability.MediaPlayer.MediaLaunchObject;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TVMediaPlayer {
    static final String TAG = TVMediaPlayer.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never builds a second instance.
     */
    private static final TVMediaPlayer sInstance = new TVMediaPlayer();
    /**
     * Set only by a successful launch in _playVideo and used by stop to close the running media.
     */
    private static LaunchSession launchSession = null;
    private static MediaControl mediaControl;
    /**
     * JSON of the latest video handed to _playVideo; playVideo compares its "src" to avoid
     * relaunching, and getVideoDuration writes the reported "duration" into it.
     */
    private static JSONObject lastVideo;
    /**
     * Playlist that skip, hasNext and hasPrev index with currentPos.
     */
    private static List<JSONObject> availableMedia;
    private static int currentPos = 0;
    private static String videoSource = "vsource";
    /**
     * Static copy of the connected device that reconnect restores mTV from; setTV clears it when
     * the TV is dropped.
     */
    private static ConnectableDevice currentTV = null;
    public static final String NOMOREVIDEO = "No more video";
    private ConnectableDevice mTV = null;
    private MediaPlayer mediaPlayer;
    private VolumeControl volumeControl;
    /**
     * A copy-on-write list lets a callback add or remove listeners during notification without
     * breaking the loop in notifyListeners.
     */
    private List<device_connect_callback> listeners = new CopyOnWriteArrayList<device_connect_callback>();
    /**
     * Offset added to the current position when the TV lacks native fast forward or rewind, e.g.
     * position 10000 becomes a seek to 40000.
     */
    private int skipLen = 30000;

    /**
     * Static, so it reports the last connected device without going through getInstance.
     */
    public static ConnectableDevice getConnectedTV() {
        return currentTV;
    }

    public static TVMediaPlayer getInstance() {
        // Every call re-applies the last connected device. setTV ignores a disconnected device,
        // and null while it holds none, so the previous one stays in use.
        sInstance.setTV(currentTV);
        return sInstance;
    }

    /**
     * No bounds check here; skip and hasNext compare the index against the playlist size later.
     */
    public void setWhichMedia(int p) {
        currentPos = p;
    }

    public int getWhichMedia() {
        return currentPos;
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show up in skip,
     * hasNext and hasPrev.
     */
    public void setAvailableMedia(List<JSONObject> _availableMedia, int pos) {
        availableMedia = _availableMedia;
        currentPos = pos;
    }

    public List<JSONObject> getAvailableMedia() {
        return availableMedia;
    }

    public ConnectableDevice getTV() {
        return mTV;
    }

    public JSONObject getLastVideo() {
        return lastVideo;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public MediaControl getMediaControl() {
        return mediaControl;
    }

    public VolumeControl getVolumeControl() {
        return volumeControl;
    }

    public void setTV(ConnectableDevice device) {
        if (device == null && mTV != null) {
            // The TV was dropped: nothing of it stays, so no later command connects it again.
            mTV = currentTV = null;
            mediaPlayer = null;
            mediaControl = null;
            volumeControl = null;
            lastVideo = null;
            launchSession = null;
        }
        // A non-null device that is not yet connected is ignored entirely and the previous TV
        // stays.
        if (device != null && device.isConnected()) {
            if (device != currentTV) {
                // Another TV: what belonged to the old one goes.
                mediaControl = null;
                lastVideo = null;
                launchSession = null;
            }
            mTV = device;
            currentTV = mTV;
            // Media player and volume control are re-read on every call with a connected device,
            // unlike the media control below.
            mediaPlayer = mTV.getCapability(MediaPlayer.class);
            // An existing media control is kept, so the control from the last launch survives
            // later setTV calls with the same TV.
            if (mediaControl == null) {
                mediaControl = mTV.getCapability(MediaControl.class);
            }
            volumeControl = mTV.getCapability(VolumeControl.class);
        }
    }

    /**
     * Null and duplicate callbacks are skipped, so each registered callback gets one call per
     * event.
     */
    public void addListener(device_connect_callback callback) {
        if (callback != null && listeners.contains(callback) == false) {
            listeners.add(callback);
        }
    }

    public void removeListener(device_connect_callback callback) {
        if (listeners.contains(callback) == true) {
            listeners.remove(callback);
        }
    }

    // Calls "on" + method(Object) on every listener via reflection
    private void notifyListeners(String method, final Object value) {
        // Handlers run synchronously on the calling thread, one after another, e.g. ("Position",
        // 1234L) calls onPosition(1234L) on each listener that has it.
        for (final device_connect_callback callback : listeners) {
            if (callback != null) {
                try {
                    // getMethod finds only public methods, inherited ones included; a callback
                    // without a matching method is skipped after its stack trace is printed.
                    final Method handler = callback.getClass().getMethod("on" + method, Object.class);
                    Runnable call = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An exception thrown inside the handler comes back wrapped in
                                // InvocationTargetException and is printed, so the remaining
                                // listeners are still called.
                                handler.invoke(callback, value);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    call.run();
                } catch (NoSuchMethodException e) {
                    // skip, no method
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * When there is no control or the TV lacks the position capability, nothing is sent and the
     * callback is never called. With a callback, the result goes only to it; without one,
     * listeners get onPosition or onError.
     */
    private void getVideoPosition(final PositionListener callback) {
        reconnect();
        if (mediaControl != null && mTV.hasCapability("MediaControl.Position")) {
            mediaControl.getPosition(new PositionListener() {

                @Override
                public void onSuccess(Long object) {
                    if (callback != null) {
                        callback.onSuccess(object);
                    } else {
                        notifyListeners("Position", object);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (callback != null) {
                        callback.onError(error);
                    } else {
                        notifyListeners("Error", error);
                    }
                }
            });
        }
    }

    public void getVideoPosition() {
        getVideoPosition(null);
    }

    /**
     * Same routing as getVideoPosition; a successful duration is also stored in lastVideo, so
     * JSONtoMediaInfo can later pass it on.
     */
    private void getVideoDuration(final DurationListener callback) {
        reconnect();
        if (mediaControl != null && mTV.hasCapability("MediaControl.Duration")) {
            mediaControl.getDuration(new DurationListener() {
                @Override
                public void onSuccess(Long duration) {
                    if (lastVideo != null) {
                        try {
                            lastVideo.put("duration", duration);
                        } catch (JSONException e) {
                            Log.e(TAG, "Duration ignored", e);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(duration);
                    } else {
                        notifyListeners("Duration", duration);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (callback != null) {
                        callback.onError(error);
                    } else {
                        notifyListeners("Error", error);
                    }
                }
            });
        }
    }

    public void getVideoDuration() {
        getVideoDuration(null);
    }

    public void seekVideo(long pos) {
        seekVideo(pos, null);
    }


    /**
     * Unlike play, this skips reconnect and uses hasAnyCapability. Both the caller's listener and
     * the registered listeners hear the outcome.
     */
    public void seekVideo(long pos, final ResponseListener<Object> resp) {
        if (mediaControl != null && mTV.hasAnyCapability("MediaControl.Seek")) {
            mediaControl.seek(pos, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    Log.d("LG", "Success on Seeking");
                    if (resp != null) {
                        resp.onSuccess(response);
                    }
                    notifyListeners("Seek", response);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w("Connect SDK", "Unable to seek: "
                            + error.getCode());
                    if (resp != null) {
                        resp.onError(error);
                    }
                    notifyListeners("Error", error);
                }
            });
        }

    }

    /**
     * A duration of zero or less, such as the 0 JSONtoMediaInfo uses when "duration" is missing,
     * leaves the duration unset.
     */
    private MediaInfo buildMedia(String url, String mimeType, String title, String description, String iconUrl, long duration) {
        MediaInfo mediaInfo = new MediaInfo.Builder(url, mimeType)
                .setTitle(title)
                .setDescription(description)
                .setIcon(iconUrl)
                .build();

        if (duration > 0) {
            mediaInfo.setDuration(duration);
        }
        return mediaInfo;
    }

    /**
     * No reconnect here; the result goes only to registered listeners as onPaused or onError.
     */
    public void pause() {
        if (mediaControl != null)
            if (mTV.hasCapability("MediaControl.Pause")) {
                mediaControl.pause(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        notifyListeners("Paused", o);
                    }

                    @Override
                    public void onError(ServiceCommandError serviceCommandError) {
                        notifyListeners("Error", serviceCommandError);
                    }
                });
            }
    }

    /**
     * Brings mTV back in line with the shared currentTV, which is null after setTV dropped the TV,
     * and asks a known but disconnected TV to connect.
     */
    private void reconnect(){
        if (mTV != currentTV) {
            mTV = currentTV;
        }
        if (mTV != null && !mTV.isConnected()) {
            mTV.connect();
        }
    }

    /**
     * Resumes through the stored control; the outcome reaches listeners as onPlay or onError.
     */
    public void play() {
        reconnect();
        if (mediaControl != null && mTV.hasCapability("MediaControl.Play")) {
            mediaControl.play(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    notifyListeners("Play", o);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    notifyListeners("Error", error);
                }
            });
        }
    }

    /**
     * There is no capability check here. Without a control, a caller's callback gets error -1, and
     * registered listeners hear nothing.
     */
    public void getVideoPlayState(final PlayStateListener callback) {
        reconnect();
        if (mediaControl == null) {
            if (callback != null) {
                callback.onError(new ServiceCommandError(-1, "Nothing is playing"));
            }
            return;
        }

        mediaControl.getPlayState(new PlayStateListener() {

            @Override
            public void onSuccess(PlayStateStatus object) {
                if (callback != null) {
                    callback.onSuccess(object);
                } else {
                    notifyListeners("PlayState", object);
                }

            }

            @Override
            public void onError(ServiceCommandError error) {
                if (callback != null) {
                    callback.onError(error);
                } else {
                    notifyListeners("Error", error);
                }
            }
        });
    }

    public void getVideoPlayState() {
        getVideoPlayState(null);
    }

    public void stop() {
        // Closing ends the launched media; success is reported as onVideoClosed.
        if (launchSession != null) {
            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    notifyListeners("VideoClosed", o);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    notifyListeners("Error", error);
                }
            });
        }
        // Cleared whether or not close succeeds, so a second stop sends nothing. The media control
        // is kept.
        launchSession = null;
    }

    public void playVideo(JSONObject video) {
        playVideo(video, null);
    }

    public static String getValue(JSONObject jo, String key) {
        return getValue(jo, key, "");
    }

    /**
     * A null object returns dft directly; a failed lookup prints the stack trace and also returns
     * dft, e.g. getValue(jo, "mime", "video/mp4") for a missing "mime" gives "video/mp4".
     */
    public static String getValue(JSONObject jo, String key, String dft) {
        String result = dft;
        if (jo == null) {
            return result;
        }
        try {
            result = jo.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void getPlayingVideoInfo() {
        getPlayingVideoInfo(null);
    }

    /**
     * Without a media player or control, a caller's listener gets error -1, while registered
     * listeners get lastVideo rebuilt as MediaInfo where one exists. The same fallback covers a
     * failed query.
     */
    public void getPlayingVideoInfo(final com.connectsdk.service.capability.MediaPlayer.MediaInfoListener info) {
        if (mediaPlayer == null || mediaControl == null) {
            if (info != null) {
                info.onError(new ServiceCommandError(-1, "No media player"));
            } else if (lastVideo != null) {
                notifyListeners("MediaInfo", JSONtoMediaInfo(lastVideo));
            }
            return;
        }
        mediaPlayer.getMediaInfo(new MediaInfoListener() {
            @Override
            public void onSuccess(MediaInfo object) {
                if (info != null) {
                    info.onSuccess(object);
                } else {
                    notifyListeners("MediaInfo", object);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (info != null) {
                    info.onError(error);
                } else if (lastVideo != null) {
                    notifyListeners("MediaInfo", JSONtoMediaInfo(lastVideo));
                }

            }
        });
    }

    /**
     * A video with the same "src" as the last one is not relaunched at first: its play state
     * decides. Buffering or Playing only reports the state, any other state resumes with play, and
     * a failed state query launches through _playVideo.
     */
    public void playVideo(final JSONObject video, final LaunchListener launchListener) {
        if (lastVideo != null && getValue(video, "src").equals(getValue(lastVideo, "src"))) {
            getVideoPlayState(new PlayStateListener() {
                @Override
                public void onSuccess(PlayStateStatus playStateStatus) {
                    if (playStateStatus.equals(PlayStateStatus.Buffering) || playStateStatus.equals(PlayStateStatus.Playing)) {
                        notifyListeners("PlayState", playStateStatus);
                    } else {
                        play();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    _playVideo(video, launchListener);
                }
            });
        } else {
            _playVideo(video, launchListener);
        }
    }

    /**
     * Reads the current position, adds skip and seeks there, e.g. 10000 with -30000 gives -20000,
     * which is raised to 0. There is no upper bound, and a failed position read means no seek.
     */
    private void setPosition(final int skip) {
        getVideoPosition(new PositionListener() {
            @Override
            public void onSuccess(Long object) {
                long p = object + skip;
                if (p < 0) {
                    p = 0;
                }
                seekVideo(p);
            }

            @Override
            public void onError(ServiceCommandError error) {

            }
        });
    }

    /**
     * The index moves before the range check, e.g. at index 2 of 3 items skipToNext sets it to 3
     * and reports NOMOREVIDEO; a following skipToPrevious then plays index 2 again.
     */
    private void skip(int delta) {
        int length = availableMedia == null ? 0 : availableMedia.size();
        currentPos += delta;
        if (-1 < currentPos && currentPos < length) {
            playVideo(availableMedia.get(currentPos));
        } else {
            notifyListeners("Error", NOMOREVIDEO);
        }
    }

    public void skipToNext() {
        skip(1);
    }

    public void skipToPrevious() {
        skip(-1);
    }

    /**
     * Maps "title", "src", "mime", "studio" (as description) and "img"; a missing "duration"
     * prints a stack trace and stays 0, which buildMedia leaves unset.
     */
    public MediaInfo JSONtoMediaInfo(JSONObject jo) {
        String title = getValue(jo, "title");
        String url = getValue(jo, "src");
        String mime = getValue(jo, "mime");
        String desc = getValue(jo, "studio");
        String icon = getValue(jo, "img");
        long duration = 0;
        try {
            duration = jo.getLong("duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buildMedia(url,
                mime,
                title,
                desc,
                icon, duration);
    }

    /**
     * Checks currentTV rather than mTV, after reconnect has aligned them, and also requires a
     * media control.
     */
    private boolean hasAbility(String ability) {
        reconnect();
        return (mediaControl != null && currentTV != null && currentTV.hasCapability(ability));
    }

    public boolean canFastForward() {
        return hasAbility("MediaControl.FastForward");
    }

    public boolean canRewind() {
        return hasAbility("MediaControl.Rewind");
    }

    /**
     * True while an item follows currentPos, e.g. with 3 items index 1 gives true and index 2
     * gives false.
     */
    public boolean hasNext() {
        return availableMedia != null && availableMedia.size() > currentPos + 1;
    }

    /**
     * Needs at least two items and an index above 0.
     */
    public boolean hasPrev() {
        return availableMedia != null && availableMedia.size() > 1 && currentPos > 0;
    }

    /**
     * Uses the TV's own fast forward where reported, with a null listener so nobody is notified;
     * otherwise seeks skipLen ahead of the current position.
     */
    public void fastForward() {
        if (mediaControl != null) {
            if (canFastForward()) {
                mediaControl.fastForward(null);
            } else {
                setPosition(skipLen);
            }
        }
    }

    /**
     * Mirror of fastForward: native rewind if available, else a seek skipLen back, stopping at 0.
     */
    public void rewind() {
        if (mediaControl != null) {
            if (canRewind()) {
                mediaControl.rewind(null);
            } else {
                setPosition(-skipLen);
            }
        }
    }

    /**
     * A video equal to lastVideo resumes with play when a control exists; otherwise it is launched
     * again. A different video becomes lastVideo before the launch, so the duration reply lands in
     * it.
     */
    private void _playVideo(final JSONObject video, final LaunchListener listener) {
        if (lastVideo != null && lastVideo.equals(video)) {
            if (mediaControl != null) {
                play();
                return;
            }
        } else {
            lastVideo = video;
        }
        reconnect();
        final LaunchListener launchListener = new LaunchListener() {
            @Override
            public void onSuccess(MediaLaunchObject object) {
                if (mTV == null) return; // the TV was dropped while it launched
                // The new launch's control replaces the old one, and setTV keeps it for as long as
                // the TV stays the same.
                mediaControl = object.mediaControl;
                launchSession = object.launchSession;
                // The duration is asked of the new launch's control. A successful reply is
                // written into lastVideo as "duration".
                getVideoDuration();
                if (listener != null) {
                    listener.onSuccess(object);
                }
                notifyListeners("Play", object);
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    listener.onError(error);
                }
                notifyListeners("Error", error);
            }
        };
        // With no media player nothing launches, though lastVideo already points at the new video.
        if (mediaPlayer == null) {
            return;
        }
        MediaInfo mi = JSONtoMediaInfo(video);
        // Launched without looping; the outcome comes back through launchListener above.
        mediaPlayer.playMedia(mi, false, launchListener);
    }

}
