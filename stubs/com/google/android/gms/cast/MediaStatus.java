package com.google.android.gms.cast;

import java.util.List;

/**
 * Stand-in for Google Cast's MediaStatus: the receiver's status, here its media queue.
 */
public class MediaStatus {
    private final List<MediaQueueItem> queueItems;

    /**
     * Stand-in's own: a status as the receiver reports it.
     */
    public MediaStatus(List<MediaQueueItem> queueItems) {
        this.queueItems = queueItems;
    }

    public List<MediaQueueItem> getQueueItems() {
        return queueItems;
    }
}
