package com.google.android.gms.cast.framework.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Cast's RemoteMediaClient: the media of a Cast session, whose status the
 * receiver reports to the callbacks.
 */
public class RemoteMediaClient {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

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
     * Stand-in's own: the receiver's media status changes.
     */
    public void receiverStatusChanged() {
        for (Callback c : callbacks) {
            c.onStatusUpdated();
            c.onMetadataUpdated();
        }
    }
}
