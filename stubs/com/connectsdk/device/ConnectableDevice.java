/*
 * Keeps a TV in memory: connect, confirmOnScreen and sendPairingKey post their outcome to the main
 * looper, where ready marks the device paired and connected and tells each listener; the inner
 * Player holds one media with its state and position, and each command checks connection,
 * capability and a loaded media before answering its listener on the main looper.
 */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Connect SDK's ConnectableDevice: a smart TV that lives in memory. It pairs as
 * it was told to, and its player keeps what it plays. Like a network, it answers later, on the
 * main thread.
 */
public class ConnectableDevice {
    private final String id;
    private final String friendlyName;
    private final String ipAddress;
    private final DeviceService.PairingType pairing;
    private final String pin;
    private final List<String> capabilities;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final DeviceService service = new DeviceService(this);
    private final Player player = new Player();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean paired;

    /**
     * Stand-in's own: a TV as a network scan finds it, with the pairing it asks for and the PIN it
     * shows.
     */
    public ConnectableDevice(String id, String friendlyName, String ipAddress,
                             DeviceService.PairingType pairing, String pin, String... capabilities) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
        this.pairing = pairing;
        this.pin = pin;
        this.capabilities = Arrays.asList(capabilities);
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return friendlyName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        main.post(() -> {
            if (pairing == DeviceService.PairingType.NONE || paired) {
                ready();
            } else {
                for (ConnectableDeviceListener l : listeners) l.onPairingRequired(this, service, pairing);
            }
        });
    }

    /**
     * Stand-in's own: the user confirms the connection on the TV's screen.
     */
    public void confirmOnScreen() {
        main.post(this::ready);
    }

    public void sendPairingKey(final String key) {
        main.post(() -> {
            if (pin != null && pin.equals(key)) {
                ready();
            } else {
                for (ConnectableDeviceListener l : listeners)
                    l.onConnectionFailed(this, new ServiceCommandError(401, "Wrong pairing key"));
            }
        });
    }

    private void ready() {
        paired = true;
        connected = true;
        for (ConnectableDeviceListener l : listeners) l.onDeviceReady(this);
    }

    public void disconnect() {
        connected = false;
        main.post(() -> {
            for (ConnectableDeviceListener l : listeners) l.onDeviceDisconnected(this);
        });
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        // The TV keeps the pairing it asks for; a preferred type changes nothing here.
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public Collection<DeviceService> getServices() {
        return Collections.singletonList(service);
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public boolean hasAnyCapability(String... capabilities) {
        for (String c : capabilities) {
            if (hasCapability(c)) return true;
        }
        return false;
    }

    public <T> T getCapability(Class<T> type) {
        boolean offered = type == MediaPlayer.class ? hasCapability("MediaPlayer.Play.Video")
                : type == MediaControl.class && hasAnyCapability("MediaControl.Play", "MediaControl.Pause");
        return offered ? type.cast(player) : null;
    }

    /**
     * Stand-in's own: the playing media reaches its end on the TV.
     */
    public void endMedia() {
        if (player.media != null) player.state = MediaControl.PlayStateStatus.Finished;
    }

    /**
     * The TV's player: one media at a time, its state and position.
     */
    private class Player implements MediaPlayer, MediaControl {
        /** The step of the TV's own fast forward and rewind. */
        static final long STEP = 10000;
        MediaInfo media;
        PlayStateStatus state = PlayStateStatus.Idle;
        long position;

        private <T> void answer(ResponseListener<T> listener, T value, String refusal) {
            if (listener == null) return;
            main.post(() -> {
                if (refusal == null) listener.onSuccess(value);
                else listener.onError(new ServiceCommandError(500, refusal));
            });
        }

        private String refusal(String capability) {
            if (!connected) return "Not connected";
            if (!hasCapability(capability)) return "Not supported: " + capability;
            return media == null ? "Nothing is playing" : null;
        }

        @Override
        public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
            String refusal = connected ? null : "Not connected";
            final MediaInfo launched = mediaInfo;
            if (refusal == null) {
                media = mediaInfo;
                position = 0;
                state = PlayStateStatus.Playing;
            }
            answer(listener, new MediaLaunchObject(new LaunchSession(() -> {
                if (media == launched) {
                    media = null;
                    state = PlayStateStatus.Idle;
                }
            }), this), refusal);
        }

        @Override
        public void getMediaInfo(MediaInfoListener listener) {
            answer(listener, media, refusal("MediaPlayer.Play.Video"));
        }

        @Override
        public void play(ResponseListener<Object> listener) {
            String refusal = refusal("MediaControl.Play");
            if (refusal == null) state = PlayStateStatus.Playing;
            answer(listener, state, refusal);
        }

        @Override
        public void pause(ResponseListener<Object> listener) {
            String refusal = refusal("MediaControl.Pause");
            if (refusal == null) state = PlayStateStatus.Paused;
            answer(listener, state, refusal);
        }

        @Override
        public void seek(long to, ResponseListener<Object> listener) {
            String refusal = refusal("MediaControl.Seek");
            if (refusal == null) position = to;
            answer(listener, position, refusal);
        }

        @Override
        public void fastForward(ResponseListener<Object> listener) {
            String refusal = refusal("MediaControl.FastForward");
            if (refusal == null) position += STEP;
            answer(listener, position, refusal);
        }

        @Override
        public void rewind(ResponseListener<Object> listener) {
            String refusal = refusal("MediaControl.Rewind");
            if (refusal == null) position = Math.max(0, position - STEP);
            answer(listener, position, refusal);
        }

        @Override
        public void getPosition(PositionListener listener) {
            answer(listener, position, refusal("MediaControl.Position"));
        }

        @Override
        public void getDuration(DurationListener listener) {
            answer(listener, media == null ? 0L : media.getDuration(), refusal("MediaControl.Duration"));
        }

        @Override
        public void getPlayState(PlayStateListener listener) {
            answer(listener, state, connected ? null : "Not connected");
        }
    }
}
