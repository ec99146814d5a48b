/*
 * Supplies the Cast framework's configuration: the receiver application id, a media notification
 * with three actions that opens ExpandedControlsActivity, the same activity as expanded
 * controller, and an image picker for metadata artwork. The receiver id is castAppid when one was
 * set through setCastAppId, otherwise the app_id string resource. No additional session providers
 * are offered.
 */
package com.meltemex.cast.player;

import android.content.Context;
import android.text.TextUtils;

import com.meltemex.cast.player.expandedcontrols.ExpandedControlsActivity;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

/**
 * To get OptionsProvider and SessionProvider automatically.
 */
public class CastOptionsProvider implements OptionsProvider {

    /**
     * Empty means getCastOptions falls back to the app_id resource; a value only matters if set
     * before getCastOptions runs.
     */
    private static String castAppid = "";

    public static String setCastAppId(String appid)
    {
        castAppid = appid;
        return castAppid;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        // The int array picks notification actions by index for the compact view: indices 1 and 2
        // select TOGGLE_PLAYBACK and STOP_CASTING.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(Arrays.asList(MediaIntentReceiver.ACTION_SKIP_NEXT,
                        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                        MediaIntentReceiver.ACTION_STOP_CASTING), new int[]{1, 2})
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        final String appId = TextUtils.isEmpty(castAppid) ?
                context.getString(R.string.app_id): castAppid;

        return new CastOptions.Builder()
                .setReceiverApplicationId(appId)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null offers no session providers beyond the Cast one.
        return null;
    }

    /**
     * An image picker implementation
     */
    private static class ImagePickerImpl extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints type) {
            // Null tells the framework there is no image to show.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // Example: one image returns it for any hint; with two or more, hint type 0 returns
            // the first and every other type the second.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                // type 0: first image, otherwise the second
                if (type.getType() == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }
}
