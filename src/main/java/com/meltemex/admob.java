/*
 * Ad helper on top of activityPlugins. Its onCreate, run from the superclass constructor, builds
 * an AdRequest. In debug mode it marks this device as a test device, using the uppercase MD5 hex
 * of its ANDROID_ID, and then loads the request into mAdView. Other methods hide the ad after a
 * delay, set its margins and visibility, and forward resume, pause and destroy to the AdView.
 */
package com.meltemex;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class admob extends activityPlugins {
    private static final String TAG = "admob";
    private static final int AUTO_HIDE_DELAY_MILLIS = 1500;
    public AdView mAdView;
    /**
     * Handler() binds to the Looper of the constructing thread, so this class must be created on a
     * thread that has one.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setAdVisibility(View.GONE);
        }
    };

    public admob(baseActivity ctx, Bundle savedInstanceState) {
        super(ctx, savedInstanceState);
    }

    /**
     * Any pending hide is removed first, so repeated calls restart the delay. For example,
     * delayedHide(1500) at 0 ms and again at 1000 ms hides the ad at 2500 ms.
     */
    public void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    public final void setAdMargin(int l, int t, int r, int b) {
        if (mAdView == null) {
            Log.d(TAG, "mAdview is not initialized");
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mAdView.getLayoutParams();
        if (lp == null) {
            Log.d(TAG, "mAdview doesn't have correct layout");
            return;
        }

        lp.setMargins(l, t, r, b);
        mAdView.setLayoutParams(lp);
    }

    public final void setAdVisibility(int visibility) {
        if (mAdView != null) mAdView.setVisibility(visibility);
    }

    /**
     * mAdView must be set before a load does anything. It is still null when onCreate runs from
     * the superclass constructor, since this class's constructor body and field setup come later.
     */
    void loadAd(AdRequest adRequest) {
        if (mAdView == null) {
            Log.d(TAG, "mAdview is not initialized");
            return;
        }
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AdRequest.Builder adbuilder = new AdRequest.Builder();
        // "android_id" is the key that Settings.Secure.ANDROID_ID names.
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        String deviceId = md5(android_id).toUpperCase();
        if (ctx.debug_mode) {
            adbuilder.addTestDevice(deviceId);
        }

        final AdRequest adRequest = adbuilder.build();
        Log.d(TAG, "Geting admob ad:" + deviceId + " is test?" + adRequest.isTestDevice(ctx));
        loadAd(adRequest);
    }

    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff".
                // Single-digit results are left-padded, so 0x0A gives "0a" and the whole string is
                // 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error", e);
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    /**
     * Unlike setAdVisibility and loadAd, these three hooks do not check for null, so mAdView must
     * be set before the activity resumes, pauses or is destroyed.
     */
    @Override
    public void onResume() {
        // Resume the AdView.
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        mAdView.destroy();
    }
}
