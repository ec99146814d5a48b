package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Google Cast's ImageHints: what an image is picked for.
 */
public class ImageHints {
    private final int type;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
