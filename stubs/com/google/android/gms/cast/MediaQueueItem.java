package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's MediaQueueItem: an entry of the receiver's queue.
 */
public class MediaQueueItem {
    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
