package com.google.android.gms.cast.framework.media;

import java.util.List;

/**
 * Stand-in for Google Cast's NotificationOptions: the Cast notification, which no Chromecast here
 * shows.
 */
public class NotificationOptions {
    private NotificationOptions() {
    }

    public static class Builder {
        public Builder setActions(List<String> actions, int[] compactViewActionIndices) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
