package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Cast's RemoteMediaClient: the media of a Cast session, whose status the
 * receiver reports to the callbacks.
 */
public class RemoteMediaClient {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private MediaStatus mediaStatus;

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The receiver's last reported status, null before it reports one.
     */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Stand-in's own: the receiver reports a new media status.
     */
    public void receiverStatusChanged(MediaStatus status) {
        mediaStatus = status;
        for (Callback c : callbacks) {
            c.onStatusUpdated();
            c.onMetadataUpdated();
        }
    }
}
