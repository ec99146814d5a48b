/*
 * Keeps a foreground media notification in step with playback on a connected TV, and turns taps on
 * its buttons back into player commands. On creation it registers with AllConnectPlugins and the
 * shared TVMediaPlayer as a listener, starts a timer that polls play state and video info every 5
 * seconds, and posts a buffering notification. Player callbacks store the latest MediaInfo and
 * rebuild the notification. Each button is a PendingIntent that starts this service again with an
 * action string, which onStartCommand hands to handleIncomingActions. The service stops when the
 * TV is absent or disconnected, the video closes, the state turns Idle or Stop is pressed;
 * onDestroy then removes the notification, unregisters and cancels the timer.
 */
package com.meltemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.meltemex.cast.player.CastBaseActivity;
import com.meltemex.cast.player.R;
import com.meltemex.cast.player.utils.Utils;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TVPlayerService extends Service implements AllConnectPlugins.device_connect_callback {
    static final String TAG = "TVPlayerService";
    /**
     * Action strings carried by the button intents that playbackAction builds;
     * handleIncomingActions compares them ignoring case.
     */
    public static final String ACTION_PLAY = "com.meltemex.player.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.meltemex.player.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.meltemex.player.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.meltemex.player.ACTION_NEXT";
    public static final String ACTION_STOP = "com.meltemex.player.ACTION_STOP";
    public static final String ACTION_FF = "com.meltemex.player.ACTION_FF";
    public static final String ACTION_REWIND = "com.meltemex.player.ACTION_REWIND";

    /**
     * Button codes passed to playbackAction; each is also used as that PendingIntent's request
     * code, so the intents for different buttons stay distinct. Any code not listed in
     * playbackAction's switch yields a null intent.
     */
    static final int iPlay = 0;
    static final int iPause = 1;
    static final int iPrevious = 2;
    static final int iNext = 3;
    static final int iFF = 4;
    static final int iRewind = 5;
    static final int iStop = 7;

    /**
     * Zero means no icon was set, and buildNotification then falls back to the system
     * presence_video_online drawable.
     */
    static private int defaultIcon = 0;

    public static void setDefaultIcon(int iconId) {
        defaultIcon = iconId;
    }

    /**
     * On API 26 and above this also leaves the foreground state and removes the notification;
     * on every level it stops the service.
     */
    private void stopservice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Runs on the Timer's own thread, not the main thread, once right after onCreate and then
     * every 5 seconds.
     */
    private class mainTask extends TimerTask {
        @Override
        public void run() {
            if (mediaPlayer.getTV() != null && mediaPlayer.getTV().isConnected()) {
                mediaPlayer.getVideoPlayState();
                mediaPlayer.getPlayingVideoInfo();
            } else {
                Log.d(TAG, "Lost connectivity to TV");
                // The service stops; its onDestroy cancels the timer.
                stopservice();
            }
        }
    }

    private Timer timer;

    @Override
    public void onPlay(Object e) {
        buildNotification(MediaControl.PlayStateStatus.Playing);
    }

    @Override
    public void onPaused(Object e) {
        buildNotification(MediaControl.PlayStateStatus.Paused);
    }

    @Override
    public void onDuration(Object e) {
    }

    @Override
    public void onPosition(Object e) {
    }

    @Override
    public void onDevice(Object e) {

    }

    @Override
    public void onVideoClosed(Object e) {
        stopservice();
    }

    /**
     * Only the no-more-video error is shown to the user, as a long toast at the bottom left; every
     * other error value is ignored.
     */
    @Override
    public void onError(Object e) {
        if (TVMediaPlayer.NOMOREVIDEO.equals(e)) {
            Toast toast = Toast.makeText(this, this.getString(R.string.no_video_found), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onSeek(Object e) {

    }

    @Override
    public void onDisconnect(Object e) {

    }

    @Override
    public void onSuccess(Object e) {

    }

    @Override
    public void onFail(Object e) {

    }

    /**
     * The cast expects a PlayStateStatus; any other object throws ClassCastException, and a null
     * status throws NullPointerException in the switch. States not listed here do nothing.
     */
    @Override
    public void onPlayState(Object e) {
        MediaControl.PlayStateStatus status = (MediaControl.PlayStateStatus) e;
        switch (status) {
            case Finished:
                mediaPlayer.skipToNext();
                break;
            case Paused:
                onPaused("fromState");
                break;
            case Playing:
                onPlay("fromState");
                break;
            case Idle:
                stopservice();
                break;
            case Buffering:
                // Buffering is shown like Playing: onPlay builds the notification with the Playing
                // state, so the first button offers pause.
                onPlay("Buffering");
        }
    }

    /**
     * Stays null until the first onMediaInfo call; until then the notification shows "Loading" and
     * the default icon.
     */
    private MediaInfo mCurrentMedia = null;

    @Override
    public void onMediaInfo(Object minfo) {
        mCurrentMedia = (MediaInfo) minfo; // update the latest info
        // Asking for the play state makes onPlayState rebuild the notification, so the new title
        // appears.
        mediaPlayer.getVideoPlayState();
    }

    /**
     * Lets a client in the same process that binds to the service reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public TVPlayerService getServiceInstance() {
            return TVPlayerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    CastBaseActivity.TVCallbackClass listener;

    @Override
    public IBinder onBind(Intent in) {
        return mBinder;
    }

    private TVMediaPlayer mediaPlayer;

    private void initMediaPlayer() {
        mediaPlayer = TVMediaPlayer.getInstance();
        mediaPlayer.addListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AllConnectPlugins.addClient(this);
        initMediaPlayer();

        timer = new Timer();
        // Delay 0 and period 5000 ms: the first poll runs at once, then at 5 s, 10 s and so on.
        timer.scheduleAtFixedRate(new mainTask(),
                0, 5000);// 1s -> 1000
        // buildNotification ends in startForeground, so the service enters the foreground as soon
        // as it is created.
        buildNotification(MediaControl.PlayStateStatus.Buffering);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        // With no TV, the service stops and returns START_NOT_STICKY so the system does not
        // recreate it.
        if (mediaPlayer != null) {
            if (mediaPlayer.getTV() == null) {
                Log.d(TAG, "No Media TV connected");
                stopservice();
                return Service.START_NOT_STICKY;
            }
        }

        handleIncomingActions(intent);
        // START_STICKY lets the system recreate the service after killing it and call this method
        // with a null intent; handleIncomingActions returns early for that case.
        return Service.START_STICKY;
    }

    private void handleIncomingActions(Intent playbackAction) {
        // The info request is sent on every start, even one with no action, so the next
        // onMediaInfo refreshes the notification.
        mediaPlayer.getPlayingVideoInfo();
        if (playbackAction == null || playbackAction.getAction() == null) return;

        String actionString = playbackAction.getAction();
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            mediaPlayer.play();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            mediaPlayer.pause();
        } else if (actionString.equalsIgnoreCase(ACTION_NEXT)) {
            mediaPlayer.skipToNext();
        } else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS)) {
            mediaPlayer.skipToPrevious();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            // Stop also ends this service, unlike the other actions, which leave it running.
            mediaPlayer.stop();
            stopservice();
        } else if (actionString.equalsIgnoreCase(ACTION_FF)) {
            mediaPlayer.fastForward();
        } else if (actionString.equalsIgnoreCase(ACTION_REWIND)) {
            mediaPlayer.rewind();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        removeNotification();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeNotification(); // first remove and then release
        AllConnectPlugins.removeClient(this);
        mediaPlayer.removeListener(this);
        if (timer != null) timer.cancel();
    }

    /**
     * startForeground and removeNotification share this ID, so each rebuild replaces the same
     * notification and one cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1109;
    private static String CHANNEL_ID = "shortcut_player_channle";

    /**
     * Called only on API 26 and above. The channel name is the current media title, and importance
     * is low, so updates make no sound.
     */
    private void createChannel(Context context, CharSequence name, String description) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    private void buildNotification(MediaControl.PlayStateStatus state) {
        buildNotification(state, null);
    }

    /**
     * Play/pause button: Playing gives a pause action with the pause icon, and Paused gives a play
     * action with the play icon. Any other state, such as Buffering, leaves the action null with
     * the pause icon.
     */
    private void buildNotification(final MediaControl.PlayStateStatus playStateStatus, Bitmap icon) {
        PendingIntent play_pause = null;
        int playPauseIcon = android.R.drawable.ic_media_pause;
        if (playStateStatus == MediaControl.PlayStateStatus.Playing) {
            play_pause = playbackAction(iPause);
            playPauseIcon = android.R.drawable.ic_media_pause;
        } else if (playStateStatus == MediaControl.PlayStateStatus.Paused) {
            play_pause = playbackAction(iPlay);
            playPauseIcon = android.R.drawable.ic_media_play;
        }
        String lasttitle = "Loading";
        String description = "loading";
        if (mCurrentMedia != null) {
            // The title doubles as the image cache key. For example, "Clip" with a duration of
            // 90000 ms gives "Clip " followed by Utils.formatMillis(90000).
            lasttitle = mCurrentMedia.getTitle() + " " + Utils.formatMillis((int) mCurrentMedia.getDuration());
            description = mCurrentMedia.getDescription();
            // Only the first image is fetched, and only when no bitmap was passed in. The fetch
            // callback calls this method again with the bitmap, and that call skips this branch,
            // so one build triggers at most one fetch.
            if (icon == null) { // if recalled via icon injection means a different version of icon was fetched/cached fetch only once
                List<ImageInfo> imageInfos = mCurrentMedia.getImages();
                if (imageInfos.size() > 0) {
                    ImageInfo poster = imageInfos.get(0);
                    if (poster != null && !TextUtils.isEmpty(poster.getUrl())) {
                        final String cacheKey = lasttitle;
                        AlbumArtCache.getInstance().fetch(poster.getUrl(), new AlbumArtCache.FetchListener() {
                            @Override
                            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                                imgCache.put(cacheKey, bitmap);
                                buildNotification(playStateStatus, bitmap);
                            }
                        });
                    }
                }
            }
        }

        // Icon order: the bitmap passed in, then one cached under the same title, then
        // defaultIcon, then the system drawable.
        if (icon == null) {
            if (imgCache.containsKey(lasttitle)) { // same media background image
                icon = imgCache.get(lasttitle);
            }
            if (icon == null) {
                icon = BitmapFactory.decodeResource(this.getResources(), (defaultIcon != 0 ? defaultIcon : android.R.drawable.presence_video_online));
            }
        }

        Intent i = CastBaseActivity.startBrowserForTV(this, mediaPlayer.getWhichMedia());

        // Request code 0 and flags 0, so the content intent is not kept apart from other activity
        // intents by either.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, i, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(this, lasttitle, description);
        }

        // The compact view shows actions 0, 1 and 2: play/pause, rewind and fast forward. Previous
        // and next are added after them, so they appear only in the expanded view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setShowWhen(false)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .setLargeIcon(icon)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(description)
                .setContentTitle(lasttitle)
                .setContentInfo(lasttitle)
                .setContentIntent(contentIntent)
                .addAction(playPauseIcon, "pause", play_pause)
                .addAction(android.R.drawable.ic_media_rew, "rewind", playbackAction(iRewind))
                .addAction(android.R.drawable.ic_media_ff, "fastforward", playbackAction(iFF));

        if (mediaPlayer.hasPrev())
            builder
                    .addAction(android.R.drawable.ic_media_previous, "previous", playbackAction(iPrevious));

        if (mediaPlayer.hasNext())
            builder.addAction(android.R.drawable.ic_media_next, "next", playbackAction(iNext));

        Notification notification = builder.build();
        // Each rebuild calls startForeground again with the same ID, which updates the
        // notification in place.
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, TVPlayerService.class);
        boolean nullIntent = false;
        switch (actionNumber) {
            case iPlay:
                playbackAction.setAction(ACTION_PLAY);
                break;
            case iPause:
                playbackAction.setAction(ACTION_PAUSE);
                break;
            case iNext:
                playbackAction.setAction(ACTION_NEXT);
                break;
            case iPrevious:
                playbackAction.setAction(ACTION_PREVIOUS);
                break;
            case iStop:
                playbackAction.setAction(ACTION_STOP);
                break;
            case iFF:
                playbackAction.setAction(ACTION_FF);
                break;
            case iRewind:
                playbackAction.setAction(ACTION_REWIND);
                break;
            default:
                nullIntent = true; // do nothing
                break;
        }
        if (nullIntent) return null;
        // The request code equals actionNumber. With flags 0, an intent equal to an existing one
        // reuses that PendingIntent.
        return PendingIntent.getService(this, actionNumber, playbackAction, 0);
    }

    /**
     * Cancels only NOTIFICATION_ID; stopservice removes it through stopForeground instead.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Bitmaps are keyed by notification title (title plus formatted duration); the shown code only
     * adds entries, and the map lives as long as this service instance.
     */
    Map<String, Bitmap> imgCache = new HashMap<>();
}
