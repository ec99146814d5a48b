package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

/**
 * Stand-in for Google Cast's ImagePicker: picks the image of a media for a use.
 */
public abstract class ImagePicker {
    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints);
}
