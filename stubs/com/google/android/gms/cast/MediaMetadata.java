/*
 * Unlike Google Cast's class, defines only KEY_TITLE and takes no media type when built.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Cast's MediaMetadata: the images and the text fields of a media.
 */
public class MediaMetadata {
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final List<WebImage> images = new ArrayList<>();
    private final Map<String, String> strings = new HashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    public List<WebImage> getImages() {
        return images;
    }
}
