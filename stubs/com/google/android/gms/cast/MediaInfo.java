package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's MediaInfo: a media with its metadata.
 */
public class MediaInfo {
    private final MediaMetadata metadata;

    private MediaInfo(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private MediaMetadata metadata;

        /**
         * The content id names the media on the receiver, which this stand-in doesn't play.
         */
        public Builder(String contentId) {
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(metadata);
        }
    }
}
