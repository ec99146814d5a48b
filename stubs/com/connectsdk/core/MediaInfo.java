/*
 * Keeps only the builder's title, description and icon; unlike the Connect SDK class, it drops the
 * URL and MIME type.
 */
package com.connectsdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Connect SDK's MediaInfo: what a TV is asked to play.
 */
public class MediaInfo {
    private String title;
    private String description;
    private final List<ImageInfo> images = new ArrayList<>();
    private long duration;

    private MediaInfo(Builder builder) {
        title = builder.title;
        description = builder.description;
        if (builder.icon != null) images.add(new ImageInfo(builder.icon));
    }

    public static class Builder {
        private String title;
        private String description;
        private String icon;

        /**
         * The URL and type tell a TV what to fetch, which the stand-in's TVs don't do.
         */
        public Builder(String url, String mimeType) {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIcon(String iconUrl) {
            this.icon = iconUrl;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<ImageInfo> getImages() {
        return images;
    }
}
