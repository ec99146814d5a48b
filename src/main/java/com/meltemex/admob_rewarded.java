/*
 * Wraps a rewarded video ad as a plugin of a host activity. initAd builds an ad request and
 * initializes the ads SDK; in debug mode it uses test ids and registers the device as a test
 * device, then starts a load. delayedShow compares the time since lastshown against videogap, asks
 * for a load, and schedules setAdVisibility(1), which shows the ad only if it has already finished
 * loading. onRewarded sends a postback through reward_callback, and the result handler stamps
 * lastshown, which the next delayedShow reads. The ids, postback, state and lastshown are static,
 * so every instance shares them.
 */
package com.meltemex;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class admob_rewarded extends activityPlugins implements RewardedVideoAdListener {
    private static final int AUTO_Show_DELAY_MILLIS = 1500;
    private static final String TAG = "admob";
    private final Handler mShowHandler = new Handler();
    /**
     * lastshown is written and parsed with this one pattern, so the stored text always matches
     * what delayedShow expects.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    /**
     * Passes 1 rather than a negative value or 0, so setAdVisibility tries to show the ad instead
     * of destroying it or only loading it.
     */
    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            setAdVisibility(1);
        }
    };
    private static String id;
    private static String state;
    private static String type = "inapp";
    public static String lastshown = "";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes between rewarded videos.
     */
    public static long videogap = 30 * 60 * 1000l;
    public static String devVideoAdId = "ca-app-pub-3940256099942544/5224354917";
    public static String VideoAdId = "";

    public static String devAppId = "ca-app-pub-3940256099942544~3347511713";
    public static String AppId = "";

    public static void setPostback(String url) {
        if (!TextUtils.isEmpty(url)) postback = url;
    }

    public static void setId(String _id) {
        if (!TextUtils.isEmpty(_id)) id = _id;
    }

    public static void setStateRaw(String _state) {
        state = _state;
    }

    /**
     * The %% escape emits a literal "%26" between id and state. For example, id "u1" and state "s"
     * give "postback=u1%26s&type=inapp", and an unset id prints as "null".
     */
    static String getExtra() {
        return String.format("postback=%s%%26%s&type=%s", id, state, type);
    }

    public admob_rewarded(AppCompatActivity main, Bundle savedInstanceState) {
        super(main, savedInstanceState);
    }

    public admob_rewarded(baseActivity main, Bundle savedInstanceState) {
        super(main, savedInstanceState);
    }

    public RewardedVideoAd mAdView;
    private AdRequest mAdRequest;

    public void delayedShow(int delay) {
        delayedShow(delay, false);
    }

    /**
     * With force false and lastshown ten minutes old, gap is 600,000, which is below 1,800,000, so
     * the method returns without loading. An empty lastshown skips the check. A lastshown that
     * cannot be parsed is logged and treated as allowed.
     */
    public void delayedShow(int delay, boolean force) {
        Date now = new Date();
        if (!force && !TextUtils.isEmpty(lastshown)) {
            Date last = null;
            try {
                last = sdf.parse(lastshown);
                long gap = now.getTime() - last.getTime();
                if (gap < videogap) {
                    Log.d(TAG, "Too soon to show video add:" + now + ":" + last);
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        loadAd();
        // Cancelling any pending show first means repeated calls leave only the latest scheduled
        // show.
        this.mShowHandler.removeCallbacks(this.mShowRunnable);
        this.mShowHandler.postDelayed(this.mShowRunnable, delay);
    }

    /**
     * The argument acts as a mode: a negative value destroys the ad, 0 only requests a load, and a
     * positive value also shows the ad if an earlier load has already completed.
     */
    public final void setAdVisibility(int delay) {
        if (delay < 0) {
            if (this.mAdView != null) this.mAdView.destroy(this.ctx);
            return;
        }
        loadAd();
        if (this.mAdView != null && this.mAdView.isLoaded() && delay > 0) {
            if (delay > 0) {
                this.mAdView.show();
            }
        }
    }

    void loadAd() {
        loadAd(VideoAdId, this.mAdRequest);
    }

    /**
     * When no ad object exists yet, the arguments are ignored and initAd runs, loading with its
     * own request. An ad that is already loaded is left alone.
     */
    void loadAd(String videoId, AdRequest adRequest) {
        if (this.mAdView == null) {
            Log.d(TAG, "mAdview is not initialized");
            initAd();
        } else if (!this.mAdView.isLoaded()) {
            this.mAdView.loadAd(videoId, adRequest);
        }
    }

    /**
     * Empty arguments keep the current ids, so either id can be set on its own.
     */
    public void setAdId(String aid,String vid) {
        if (!TextUtils.isEmpty(aid)) AppId = aid;
        if (!TextUtils.isEmpty(vid)) VideoAdId = vid;
    }

    public void initAd() {

        AdRequest.Builder builder = new AdRequest.Builder();
        // The test device id is the upper-cased MD5 hex of the secure Android id.
        String android_id = Settings.Secure.getString(this.ctx.getContentResolver(), "android_id");
        String id = md5(android_id).toUpperCase();
        if (this.ctx.debug_mode) {
            // debug builds use the test ad ids and register this device as a test device
            setAdId(devAppId,devVideoAdId);
            builder.addTestDevice(id);

        }

        // Ad objects are created only when some id is set. Otherwise mAdView stays null, and every
        // later loadAd call runs initAd again.
        if (!TextUtils.isEmpty(AppId) || !TextUtils.isEmpty(VideoAdId)) {
            MobileAds.initialize(this.ctx, AppId);
            this.mAdView = MobileAds.getRewardedVideoAdInstance(this.ctx);
            this.mAdView.setRewardedVideoAdListener(this);
            AdRequest adRequest = builder.build();

            Log.d(TAG, "Geting admob ad:" + id + " is test?" + adRequest.isTestDevice(this.ctx));
            // The request is kept so that loadAd() without arguments reuses it.
            this.mAdRequest = adRequest;
            loadAd(VideoAdId, adRequest);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initAd();
    }

    /**
     * Each byte becomes two lowercase hex digits, with zero padding: 0x0A gives "0a". The method
     * returns "" if MD5 is unavailable.
     */
    public static final String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                String str = Integer.toHexString(b & 0xFF);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                hexString.append(str);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error", e);
        }
        return "";
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        // Without ad ids no ad object was made.
        if (this.mAdView != null) this.mAdView.destroy(this.ctx);
    }


    /**
     * Only setPostback assigns this, and it ignores empty values.
     */
    static String postback;

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.d(TAG, "onRewarded:" + rewardItem);
        if (!TextUtils.isEmpty(postback)) {
            // An amount of 1 yields "revenue=day1". The appid part is a fresh random long each
            // time.
            String tid = String.format(Locale.US, "appid=%s&revenue=day%d", new Random().nextLong(), rewardItem.getAmount());
            Log.d(TAG, "onRewarded:" + postback + "&" + tid + "&" + getExtra());
            new reward_callback(new reward_callback.postbackHandler() {
                @Override
                public void onResult(Boolean result) {
                    Log.d(TAG, "Calling back result:" + result);
                    // The stamp is taken whether or not the postback succeeded. Because this only
                    // runs when postback is set, without a postback lastshown stays empty and the
                    // gap check never applies.
                    lastshown = sdf.format(new Date());
                }
            }).Postback(postback, tid, getExtra());
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }


}
