package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Stand-in for Google Play services' WebImage: an image on the web, by its URL.
 */
public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
