/*
 * Sets up the banner and rewarded-video ads for the web shell and lets page scripts control them.
 * onCreate starts the Mobile Ads SDK and reads all IDs from WebviewSaver.settings, so those
 * settings must already be loaded. It adds a hidden smart banner to the adView container, creates
 * and registers the rewarded-video plugin, and exposes an "ADS" object to both web views. The base
 * onCreate runs last. Script calls arrive through the inner ads class and are posted to the UI
 * thread.
 */
package com.meltemex.shortcut;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltemex.admob_rewarded;
import com.meltemex.baseActivity;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class admob extends com.meltemex.admob{
    admob_rewarded VideoAd;

    public admob(baseActivity _ctx, Bundle savedInstanceState) {
        super(_ctx, savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileAds.initialize(ctx, WebviewSaver.settings.s_adid);

        mAdView = new AdView(ctx);
        mAdView.setAdUnitId(WebviewSaver.settings.s_bannerid);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        // Starts hidden; page scripts reveal it through ADS.display(true).
        mAdView.setVisibility(View.GONE);

        RelativeLayout ll = ctx.findViewById(R.id.adView);

        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The start rule exists only from API 17; older versions rely on the left rule alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.alignWithParent = true;
        mAdView.setLayoutParams(params);

        ll.addView(mAdView);

        VideoAd = new admob_rewarded(ctx, savedInstanceState);
        VideoAd.setAdId(WebviewSaver.settings.s_adid, WebviewSaver.settings.s_videoid);

        VideoAd.onCreate(savedInstanceState);
        ctx.addPlugins(VideoAd);

        ((FullscreenActivity)ctx).mWebView.addJavascriptInterface(new ads(), "ADS");
        ((FullscreenActivity)ctx).mMenuView.addJavascriptInterface(new ads(), "ADS");
        super.onCreate(savedInstanceState);
    }

    /**
     * Methods exposed to page scripts as window.ADS; WebView calls them on a background thread, so
     * every view change is posted with runOnUiThread. Each web view gets its own instance, but all
     * act on the same banner and video ad.
     */
    class ads{
        @android.webkit.JavascriptInterface
        public void setBottomMargin(int bottom){
            setMargin(0,0,0,bottom);
        }

        @android.webkit.JavascriptInterface
        public void setMargin(final int left, final int top, final int right, final int bottom){
            ctx.runOnUiThread(new Runnable() {
                @Override
                public
                void run(){
                    setAdMargin(left, top, right, bottom);
            }});
        }

        @android.webkit.JavascriptInterface
        public void display(boolean display){
            // Does nothing if the banner has not been created.
            if(mAdView ==null) return;
            final int status = display ?View.VISIBLE : View.GONE ;
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAdVisibility(status);
            }});
        }

        @android.webkit.JavascriptInterface
        public void showVideoAd(int delay){
            VideoAdAction(true,delay);
        }

        @android.webkit.JavascriptInterface
        public void showVideoAd(int delay, boolean ignoregap){
            VideoAdAction(true,delay,ignoregap);
        }

        @android.webkit.JavascriptInterface
        public void hideVideoAd(){
            VideoAdAction(false,0);
        }

        void VideoAdAction(boolean show, int delay){
            VideoAdAction(show, delay, false);
        }
        void VideoAdAction(boolean show, int delay, boolean ignoregap){
            if(VideoAd == null) return;
            // 1 requests a delayed show; -1 is passed to the video plugin as its hide status.
            final int status = show ? 1:-1;
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(status>0)
                        VideoAd.delayedShow(delay, ignoregap);
                    else
                        VideoAd.setAdVisibility(status);

            }});
        }

    }
}
