/*
 * Robolectric tests for FullscreenActivity's cast menu, the queue screens it opens, its
 * introductory overlay, its locale setting and CastOptionsProvider. A shared CastContext from
 * Host.phone is driven by hand: setCastState signals a Chromecast appearing or vanishing, and its
 * session manager starts and ends sessions, while TV puts a non-cast device. Setup and close both
 * end any session, set NO_DEVICES_AVAILABLE and clear the TVs, because the CastContext is shared
 * across tests. Screens start through Host.start with a setting name and value, and withMenu then
 * builds the options menu so the menu item fields exist before asserts read them.
 */
package com.meltemex.cast.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService.PairingType;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;
import com.meltemex.Host;
import com.meltemex.TV;
import com.meltemex.cast.player.queue.ui.QueueListViewActivity;
import com.meltemex.shortcut.FullscreenActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CastMenuTest {
    private ActivityController<FullscreenActivity> app;
    /**
     * The shared CastContext, which each test sees reset to no devices and no session.
     */
    private CastContext cast;

    @Before
    public void noChromecast() throws ReflectiveOperationException {
        cast = CastContext.getSharedInstance(Host.phone(true));
        cast.setCastState(CastState.NO_DEVICES_AVAILABLE);
        cast.getSessionManager().endSession();
        TV.clear();
    }

    @After
    public void close() throws ReflectiveOperationException {
        if (app != null) app.pause().stop().destroy();
        cast.getSessionManager().endSession();
        cast.setCastState(CastState.NO_DEVICES_AVAILABLE);
        TV.clear();
    }

    /**
     * Creates the options menu on a throwaway popup menu so mediaRouteMenuItem, mQueueMenuItem and
     * mTVMenuItem are filled, then idles.
     */
    private static FullscreenActivity withMenu(ActivityController<FullscreenActivity> app) {
        Menu menu = new PopupMenu(app.get(), app.get().getWindow().getDecorView()).getMenu();
        app.get().onCreateOptionsMenu(menu);
        Host.idle();
        return app.get();
    }

    @Test
    public void castButtonAndQueueFollowTheChromecastAndItsSession() {
        app = Host.start("home", "http://localhost/");
        FullscreenActivity activity = withMenu(app);
        // With no devices, neither the cast button nor the queue item shows.
        assertFalse(activity.mediaRouteMenuItem.isVisible());
        assertFalse(activity.mQueueMenuItem.isVisible());

        // NOT_CONNECTED means a device exists but no session, which shows the cast button; the
        // queue item needs a started session and a call to onPrepareOptionsMenu.
        cast.setCastState(CastState.NOT_CONNECTED);
        Host.idle();
        assertTrue(activity.mediaRouteMenuItem.isVisible());
        CastSession session = cast.getSessionManager().startSession("s1");
        Host.idle();
        activity.onPrepareOptionsMenu(null);
        assertTrue(activity.mQueueMenuItem.isVisible());
        // Clearing the log first lets the test see that a status update on this session's remote
        // client reaches the screen, which logs it under the CastBaseActivity tag.
        ShadowLog.clear();
        session.getRemoteMediaClient().receiverStatusChanged(new MediaStatus(List.of()));
        assertEquals("Received, Event:statusUpdated", ShadowLog.getLogsForTag("CastBaseActivity").get(0).msg);

        cast.getSessionManager().endSession();
        Host.idle();
        activity.onPrepareOptionsMenu(null);
        assertFalse(activity.mQueueMenuItem.isVisible());
        // After the session ends, updates from the old client log nothing.
        ShadowLog.clear();
        session.getRemoteMediaClient().receiverStatusChanged(new MediaStatus(List.of()));
        assertTrue("an ended session's client calls no more", ShadowLog.getLogsForTag("CastBaseActivity").isEmpty());
        cast.setCastState(CastState.NO_DEVICES_AVAILABLE);
        Host.idle();
        assertFalse(activity.mediaRouteMenuItem.isVisible());

        // A session left running while the screen is destroyed must also reach nothing once the
        // screen is gone.
        CastSession still = cast.getSessionManager().startSession("s3");
        Host.idle();
        app.pause().stop().destroy();
        app = null;
        ShadowLog.clear();
        still.getRemoteMediaClient().receiverStatusChanged(new MediaStatus(List.of()));
        assertTrue("a finished screen is called no more", ShadowLog.getLogsForTag("CastBaseActivity").isEmpty());
    }

    @Test
    public void queueOpensOnlyWithAChromecastOrItsSession() {
        app = Host.start("home", "http://localhost/");
        FullscreenActivity activity = withMenu(app);
        // With no devices the queue action starts nothing; once a device appears it opens
        // QueueListViewActivity.
        activity.castAction("queue");
        assertNull(shadowOf(activity).getNextStartedActivity());

        cast.setCastState(CastState.NOT_CONNECTED);
        activity.castAction("queue");
        assertEquals(QueueListViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The menu's queue item starts nothing with only a device present; it opens the queue only
        // once a session reports a status with two items, whose titles the queue screen then
        // lists.
        activity.onOptionsItemSelected(activity.mQueueMenuItem);
        assertNull(shadowOf(activity).getNextStartedActivity());
        cast.getSessionManager().startSession("s2").getRemoteMediaClient()
                .receiverStatusChanged(new MediaStatus(List.of(queued("One"), queued("Two"))));
        Host.idle();
        activity.onOptionsItemSelected(activity.mQueueMenuItem);
        Intent queue = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueueListViewActivity.class.getName(), queue.getComponent().getClassName());
        ActivityController<QueueListViewActivity> screen = Robolectric.buildActivity(QueueListViewActivity.class, queue).setup();
        assertEquals(List.of("One", "Two"), titles(screen.get()));
        screen.pause().stop().destroy();
    }

    /**
     * A queue item whose media URL and metadata title both come from the given title.
     */
    private static MediaQueueItem queued(String title) {
        MediaMetadata metadata = new MediaMetadata();
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        return new MediaQueueItem.Builder(new MediaInfo.Builder("http://127.0.0.1/" + title).setMetadata(metadata).build()).build();
    }

    /**
     * The list view is taken as the first child of the content frame, which both queue screens are
     * expected to fill with a ListView.
     */
    private static ListView list(Activity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(Activity screen) {
        ListView list = list(screen);
        List<String> titles = new ArrayList<>();
        // Each row is read as a String, so the adapters checked here hold the titles themselves.
        for (int i = 0; i < list.getCount(); i++) titles.add((String) list.getItemAtPosition(i));
        return titles;
    }

    /**
     * The resource id the item's icon was created from, which tells the tests which drawable is
     * shown.
     */
    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void tvItemShowsTheFoundTVUntilAChromecastAppears() throws Exception {
        app = TV.app(null);
        ConnectableDevice tv = TV.put("tv-c", "Hall", PairingType.NONE, null, TV.PLAYER);
        Host.idle();
        FullscreenActivity activity = withMenu(app);
        // A found but unpicked TV shows the item with the connecting icon; after the pick and
        // onPrepareOptionsMenu it shows the connected icon and the TV's name.
        assertTrue(activity.mTVMenuItem.isVisible());
        assertEquals(R.drawable.ic_mr_button_connecting_02_dark, icon(activity.mTVMenuItem));

        TV.pick(activity, 0);
        activity.onPrepareOptionsMenu(null);
        assertEquals(R.drawable.mr_ic_media_route_on_holo_dark, icon(activity.mTVMenuItem));
        assertEquals("Hall", activity.mTVMenuItem.getTitle());
        // With a TV connected and a playlist whose current index is 1, the queue item opens
        // VideoBrowserActivity instead of the Chromecast queue: it lists both titles, checks row
        // 1, and clicking row 0 plays One on the TV.
        activity.allConnectPlugins.TMPlayer.setAvailableMedia(List.of(
                new JSONObject().put("src", "http://127.0.0.1/1.mp4").put("title", "One").put("mime", "video/mp4"),
                new JSONObject().put("src", "http://127.0.0.1/2.mp4").put("title", "Two").put("mime", "video/mp4")), 1);
        activity.onOptionsItemSelected(activity.mQueueMenuItem);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        ActivityController<VideoBrowserActivity> screen = Robolectric.buildActivity(VideoBrowserActivity.class, browser).setup();
        assertEquals(List.of("One", "Two"), titles(screen.get()));
        ListView list = list(screen.get());
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 0, 0);
        AtomicReference<String> playing = new AtomicReference<>();
        // Asks the device itself what it plays, so the check does not rest on the player's own
        // record of the last video.
        tv.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(com.connectsdk.core.MediaInfo info) { playing.set(info.getTitle()); }

            public void onError(ServiceCommandError error) { }
        });
        Host.idle();
        assertEquals("One", playing.get());
        screen.pause().stop().destroy();
        // Destroying the browser screen must leave the first screen's discovery running.
        assertTrue("the first screen's discovery goes on", activity.allConnectPlugins.getAvailableDevices().contains(tv));

        // Once a Chromecast is found the TV item hides, and the toggle no longer disconnects the
        // TV.
        cast.setCastState(CastState.NOT_CONNECTED);
        Host.idle();
        activity.onPrepareOptionsMenu(null);
        assertFalse(activity.mTVMenuItem.isVisible());
        activity.allConnectPlugins.hConnectToggle();
        Host.idle();
        assertTrue("the connector is disabled", tv.isConnected());

        // With the noappletv setting true, a new screen builds no allConnectPlugins at all.
        app.pause().stop().destroy();
        app = Host.start("noappletv", "true");
        assertNull(app.get().allConnectPlugins);
    }

    /**
     * Counts the TextViews in the tree whose text equals the given string, walking children depth
     * first.
     */
    private static int overlays(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return 1;
        int found = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += overlays(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void introSettingIsTheOverlaysText() {
        // The intro setting's value becomes the overlay's text, found exactly once in the decor
        // view.
        app = Host.start("intro", "Send this page to the big screen");
        FullscreenActivity activity = withMenu(app);
        cast.setCastState(CastState.NOT_CONNECTED);
        activity.showIntroductoryOverlay();
        Host.idle();
        assertEquals(1, overlays(activity.getWindow().getDecorView(), "Send this page to the big screen"));
    }

    @Test
    public void introShowsOnceWhileTheCastButtonShowsAndLocaleChanges() {
        app = Host.start("home", "http://localhost/");
        FullscreenActivity activity = withMenu(app);
        View decor = activity.getWindow().getDecorView();
        // With no intro setting the overlay uses the introducing_cast string.
        String intro = activity.getString(R.string.introducing_cast);
        // No overlay while the cast button is hidden; once a device shows the button the overlay
        // appears, and a second call shows none.
        activity.showIntroductoryOverlay();
        Host.idle();
        assertEquals(0, overlays(decor, intro));

        cast.setCastState(CastState.NOT_CONNECTED);
        activity.showIntroductoryOverlay();
        Host.idle();
        assertEquals(1, overlays(decor, intro));
        activity.showIntroductoryOverlay();
        Host.idle();
        assertEquals("shown a single time", 0, overlays(decor, intro));

        // setLocale returns an empty string here and changes the default locale, so the finally
        // block restores the old default for later tests.
        Locale before = Locale.getDefault();
        try {
            assertEquals("", activity.setLocale("fr"));
            assertEquals("fr", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void optionsGiveTheReceiverIdAndPickImagesByHint() throws Exception {
        // Clearing CastContext's static instance by reflection makes the next screen start build a
        // new context, whose receiver id comes from the castid setting.
        Field instance = CastContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new process: its first start builds the CastContext
        app = Host.start("castid", "B00B1E55");
        assertEquals("B00B1E55", CastContext.getSharedInstance(app.get()).getCastOptions().getReceiverApplicationId());

        Application context = RuntimeEnvironment.getApplication();
        // The shared context's options carry an image picker.
        assertTrue(cast.getCastOptions().getCastMediaOptions().getImagePicker() != null);
        // setCastAppId sets the provider's receiver id; setting it back to empty makes the options
        // fall back to the app_id string resource.
        CastOptionsProvider.setCastAppId("ABCD1234");
        assertEquals("ABCD1234", new CastOptionsProvider().getCastOptions(context).getReceiverApplicationId());
        CastOptionsProvider.setCastAppId("");
        CastOptions options = new CastOptionsProvider().getCastOptions(context);
        assertEquals(context.getString(R.string.app_id), options.getReceiverApplicationId());

        // The asserts give the picker's rule: hint type 0 picks the first image, type 1 the second
        // when there are two, a lone image is picked even for type 1, and no images gives null.
        ImagePicker picker = options.getCastMediaOptions().getImagePicker();
        WebImage first = new WebImage(Uri.parse("http://127.0.0.1/1.png"));
        WebImage second = new WebImage(Uri.parse("http://127.0.0.1/2.png"));
        MediaMetadata one = new MediaMetadata();
        one.addImage(first);
        assertSame(first, picker.onPickImage(one, new ImageHints(1, 0, 0)));
        MediaMetadata two = new MediaMetadata();
        two.addImage(first);
        two.addImage(second);
        assertSame(first, picker.onPickImage(two, new ImageHints(0, 0, 0)));
        assertSame(second, picker.onPickImage(two, new ImageHints(1, 0, 0)));
        assertNull(picker.onPickImage(new MediaMetadata(), new ImageHints(0, 0, 0)));
    }
}
