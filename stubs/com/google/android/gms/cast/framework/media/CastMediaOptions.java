/*
 * Keeps only the image picker; the notification options and expanded controller class name are
 * accepted and dropped, unlike the Cast library, which applies them.
 */
package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Google Cast's CastMediaOptions: the image picker, the notification and the
 * expanded controller.
 */
public class CastMediaOptions {
    private final ImagePicker imagePicker;

    private CastMediaOptions(ImagePicker imagePicker) {
        this.imagePicker = imagePicker;
    }

    public ImagePicker getImagePicker() {
        return imagePicker;
    }

    public static class Builder {
        private ImagePicker imagePicker;

        public Builder setImagePicker(ImagePicker imagePicker) {
            this.imagePicker = imagePicker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(imagePicker);
        }
    }
}
