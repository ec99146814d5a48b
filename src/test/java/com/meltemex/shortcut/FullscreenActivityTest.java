/*
 * Tests FullscreenActivity under Robolectric, each test starting its own activity with key/value
 * launch extras through Host.start or Host.launch. It covers pages loaded into the main and menu
 * WebViews and kept for a launch without extras, reload on a player error, the "ADS" JavaScript
 * bridge for banner and rewarded video, the reward postback, folder creation with and without
 * storage permission, plugin lifecycle forwarding, and full-screen window flags. admob_rewarded
 * keeps its settings in static fields, so tests assign or restore them before they matter.
 */
package com.meltemex.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.reward.RewardItem;
import com.meltemex.Host;
import com.meltemex.activityPlugins;
import com.meltemex.admob_rewarded;
import com.meltemex.cast.player.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    static final String HOME = "http://localhost/home";
    static final String MENU = "http://localhost/menu";

    /**
     * Returns the last URL the view was asked to load, as recorded by its shadow.
     */
    static String loaded(android.webkit.WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePagesAndTheSavedSettingsComeBackWithoutExtras() {
        ActivityController<FullscreenActivity> first = Host.start("home", HOME, "menu", MENU);
        assertEquals(HOME, loaded(first.get().mWebView));
        assertEquals(MENU, loaded(first.get().mMenuView));
        // Saving and tearing down the first activity lets the second, built without any extras,
        // prove the pages come from stored settings.
        first.saveInstanceState(new Bundle()).pause().stop().destroy();

        FullscreenActivity again = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertEquals(HOME, loaded(again.mWebView));
        assertEquals(MENU, loaded(again.mMenuView));
    }

    @Test
    public void playerErrorOpensThePlayerPageAgain() {
        FullscreenActivity activity = Host.start("home", HOME, "playerpage", "http://localhost/player").get();
        // A null error is enough to make the player reload the "playerpage" extra in the main
        // WebView.
        new Player(activity, null).errorHandling(null);
        assertEquals("http://localhost/player", loaded(activity.mWebView));
    }

    @Test
    public void adsBridgeShowsHidesAndMovesTheBanner() {
        FullscreenActivity activity = Host.start("home", HOME).get();
        // The bridge is read back from the WebView under the name "ADS"; the banner is the first
        // child of the adView layout and starts hidden.
        admob.ads bridge = (admob.ads) shadowOf(activity.mWebView).getJavascriptInterface("ADS");
        View banner = ((RelativeLayout) activity.findViewById(R.id.adView)).getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
        bridge.display(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Only the second argument (top) and fourth (bottom) are checked against the layout
        // margins.
        bridge.setMargin(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        assertEquals(2, lp.topMargin);
        assertEquals(4, lp.bottomMargin);
        bridge.display(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * True when the main looper's latest scheduled task is due exactly delay ms after now; this
     * relies on Robolectric's clock not moving between the call and the check.
     */
    private static boolean scheduledAt(long delay) {
        Duration last = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime();
        return last.toMillis() == SystemClock.uptimeMillis() + delay;
    }

    @Test
    public void videoAdRespectsTheGapUnlessToldToIgnoreIt() {
        FullscreenActivity activity = Host.start("home", HOME).get();
        admob.ads bridge = (admob.ads) shadowOf(activity.mMenuView).getJavascriptInterface("ADS");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        // Setting lastshown to now, in the format admob_rewarded reads, means the minimum gap has
        // not passed.
        admob_rewarded.lastshown = format.format(new Date());
        // Distinct delays such as 123457 identify which call scheduled the last task: within the
        // gap nothing is scheduled, the extra true forces scheduling, and a lastshown older than
        // videogap by one second allows it.
        bridge.showVideoAd(123457);
        assertFalse(scheduledAt(123457));
        bridge.showVideoAd(123458, true);
        assertTrue(scheduledAt(123458));
        admob_rewarded.lastshown = format.format(new Date(System.currentTimeMillis() - admob_rewarded.videogap - 1000));
        bridge.showVideoAd(123459);
        assertTrue(scheduledAt(123459));

        // The ad ids are blanked only while building this instance, then restored so later tests
        // see the real static values.
        String appId = admob_rewarded.AppId, videoId = admob_rewarded.VideoAdId;
        admob_rewarded.AppId = admob_rewarded.VideoAdId = "";
        activity.debug_mode = false;
        admob_rewarded withoutIds = new admob_rewarded(activity, null);
        admob_rewarded.AppId = appId;
        admob_rewarded.VideoAdId = videoId;
        // Changing visibility and destroying an instance built without ids must not throw.
        withoutIds.setAdVisibility(-1);
        withoutIds.onDestroy();
    }

    @Test
    public void rewardCallsThePostbackAndSetsLastShown() throws Exception {
        FullscreenActivity activity = Host.start("home", HOME).get();
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer server = Host.serve(exchange -> {
            // The raw query is kept so the encoding of the postback parameter can be checked
            // exactly.
            query.set(exchange.getRequestURI().getRawQuery());
            Host.reply(exchange, 200, "text/plain", new byte[0]);
        });
        try {
            // Cleared so the wait below can tell when the reward has set it again.
            admob_rewarded.lastshown = "";
            admob_rewarded.setPostback(Host.url(server, "/reward"));
            admob_rewarded.setId("user7");
            admob_rewarded.setStateRaw("s1");
            admob_rewarded video = null;
            // The activity creates its own admob_rewarded plugin; the test finds it among the
            // registered plugins.
            for (Object plugin : Host.plugins(activity)) {
                if (plugin instanceof admob_rewarded) video = (admob_rewarded) plugin;
            }
            video.onRewarded(new RewardItem() {
                public String getType() {
                    return "coins";
                }

                public int getAmount() {
                    return 2;
                }
            });
            Host.await(() -> !admob_rewarded.lastshown.isEmpty());
            // The appid is any integer, the revenue is "day" plus the reward amount 2, and the id
            // and state are joined by "&", encoded as "%26".
            assertTrue(query.get(), query.get().matches("appid=-?\\d+&revenue=day2&postback=user7%26s1&type=inapp"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Collects every result code that folder_creator reports, along with the folder name it asks
     * for.
     */
    static class Recorder implements folder_creator.creator_callback {
        final List<Integer> results = new ArrayList<>();
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onCreation(int result) {
            results.add(result);
        }

        public String getFoldername() {
            return name;
        }
    }

    @Test
    public void folderIsMadeAtOnceWithThePermissionThenExists() {
        // With permission available, launching creates the "Shortcut" folder under external
        // storage and makes it the download folder.
        FullscreenActivity activity = Host.start("home", HOME, "downloaddir", "Shortcut").get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Shortcut");
        assertTrue(folder.isDirectory());
        assertEquals(folder, DownloadHelper.DownloadInfo.sDownloadDir);
        Recorder again = new Recorder(folder.getAbsolutePath());
        // A folder that already exists reports EXISTS and an empty name reports EMPTYFOLDER, both
        // before mkFolder returns.
        activity.folder.mkFolder(again);
        Recorder empty = new Recorder("");
        activity.folder.mkFolder(empty);
        assertEquals(List.of(folder_creator.creator_callback.EXISTS), again.results);
        assertEquals(List.of(folder_creator.creator_callback.EMPTYFOLDER), empty.results);
    }

    @Test
    public void folderWaitsForThePermissionAnswerRoutedThroughTheActivity() {
        android.content.Intent launch = Host.launch("home", HOME, "downloaddir", "Later");
        // Permission is denied before the activity is built, so the folder must wait and a request
        // for WRITE_EXTERNAL_STORAGE is made instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, launch).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Later");
        assertFalse(folder.exists());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // A grant routed through the activity with folder_creator's request code completes the
        // pending creation.
        activity.onRequestPermissionsResult(folder_creator.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());

        Recorder refused = new Recorder(new File(folder, "sub").getAbsolutePath());
        // This request waits for the next answer, and the denial below reports UNGRANTED to it
        // once.
        activity.folder.mkFolder(refused);
        activity.onRequestPermissionsResult(folder_creator.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(folder_creator.creator_callback.UNGRANTED), refused.results);
    }

    /**
     * Records each lifecycle callback it receives into a shared list, including the "k" value of
     * any bundle.
     */
    public static class Plugin extends activityPlugins {
        final List<String> heard;

        public Plugin(FullscreenActivity activity, List<String> heard) {
            super(activity, null);
            this.heard = heard;
        }

        public void onPause() {
            heard.add("onPause");
        }

        public void onResume() {
            heard.add("onResume");
        }

        public void onPostCreate(Bundle state) {
            heard.add("onPostCreate:" + state.getString("k"));
        }

        public void onRestoreInstanceState(Bundle state) {
            heard.add("onRestoreInstanceState:" + state.getString("k"));
        }

        public void onDestroy() {
            heard.add("onDestroy");
        }

        /**
         * Stores through the plugin host when a value is given, then reads it back; a fresh Plugin
         * reading "kept" shows values belong to the activity, not the instance.
         */
        String keep(String value) {
            if (value != null) setValue("kept", value);
            return getValue("kept");
        }
    }

    /**
     * Throws from onPause; it is registered before Plugin so the test shows one plugin's failure
     * does not stop the next from hearing the event.
     */
    public static class Failing extends activityPlugins {
        public Failing(FullscreenActivity activity) {
            super(activity, null);
        }

        public void onPause() {
            throw new IllegalStateException("broken plug-in");
        }
    }

    @Test
    public void pluginHostPassesLifecycleEventsAndKeepsPluginValues() {
        ActivityController<FullscreenActivity> app = Robolectric.buildActivity(FullscreenActivity.class, Host.launch("home", HOME)).create();
        FullscreenActivity activity = app.get();
        List<String> heard = new ArrayList<>();
        activity.addPlugins(new Failing(activity));
        Plugin plugin = new Plugin(activity, heard);
        activity.addPlugins(plugin);
        Bundle state = new Bundle();
        state.putString("k", "v");
        // Plugin overrides only these five callbacks, so they are expected in lifecycle order and
        // nothing else is recorded.
        app.start().restoreInstanceState(state).postCreate(state).resume().pause().stop().destroy();
        assertEquals(List.of("onRestoreInstanceState:v", "onPostCreate:v", "onResume", "onPause", "onDestroy"), heard);

        plugin.keep("value");
        assertEquals("value", new Plugin(activity, heard).keep(null));
    }

    @Test
    public void setFullScreenSetsAndClearsTheWindowFlags() {
        FullscreenActivity activity = Host.start("home", HOME).get();
        // Full screen sets FLAG_FULLSCREEN and sizes the view to 0.5625 (9/16) of display width;
        // for a width of 1080 that is 607.5, cast to 607.
        activity.setFullScreen(true, activity.mWebView);
        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals((int) (0.5625F * Utils.getDisplaySize(activity).x), activity.mWebView.getLayoutParams().height);
        // Leaving full screen clears FLAG_FULLSCREEN and sets FLAG_FORCE_NOT_FULLSCREEN instead.
        activity.setFullScreen(false, activity.mWebView);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
