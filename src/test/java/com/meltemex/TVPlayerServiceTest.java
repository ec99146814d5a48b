/*
 * Robolectric tests for TVPlayerService, whose foreground notification shows the media playing on
 * the TV and whose intent actions drive TVMediaPlayer, and for AlbumArtCache's poster fetch. Local
 * HTTP servers from Host.serve answer poster requests and count them. The first test needs a set
 * order: a TV connected and a playlist playing, then the service created and its binder
 * registered, startTVPlayer called on the screen, and the started intent handed to onStartCommand.
 * close destroys the service, screen and server when each is present and clears the TVs.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService.PairingType;
import com.meltemex.shortcut.FullscreenActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TVPlayerServiceTest {
    private ActivityController<FullscreenActivity> app;
    /**
     * Built only by tests that need the service; close destroys it when non-null.
     */
    private ServiceController<TVPlayerService> controller;
    private HttpServer server;

    @Before
    public void noTV() throws ReflectiveOperationException {
        TV.clear();
    }

    @After
    public void close() throws ReflectiveOperationException {
        if (controller != null) controller.destroy();
        if (app != null) app.pause().stop().destroy();
        if (server != null) server.stop(0);
        TV.clear();
    }

    private static Notification shown(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * The shown notification's title, or null before any foreground notification exists.
     */
    private static String title(Service service) {
        Notification n = shown(service);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Delivers an action intent straight to onStartCommand with start id 2, after the first
     * start's id 1, then lets the work it posts run.
     */
    private void command(String action) {
        controller.get().onStartCommand(new Intent(action), 0, 2);
        Host.idle();
    }

    @Test
    public void notificationShowsThePlayingMediaAndItsActionsReachTheTV() throws Exception {
        // The launcher icon's bytes are served as the poster; the counter records each request the
        // server gets.
        byte[] poster = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        AtomicInteger fetched = new AtomicInteger();
        server = Host.serve(exchange -> {
            fetched.incrementAndGet();
            Host.reply(exchange, 200, "image/png", poster);
        });
        app = TV.app(null);
        ConnectableDevice tv = TV.put("tv-n", "Notified TV", PairingType.NONE, null, TV.PLAYER);
        Host.idle();
        TV.pick(app.get(), 0);
        TVMediaPlayer player = TVMediaPlayer.getInstance();
        // Only the first item's img points at the local server, so the poster fetch for One is the
        // request being counted.
        List<JSONObject> list = Arrays.asList(TVPlaybackTest.video("One").put("img", Host.url(server, "/poster.png")),
                TVPlaybackTest.video("Two"));
        player.setAvailableMedia(list, 0);
        player.playVideo(list.get(0));
        Host.idle();

        Application phone = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(TVPlayerService.class).create();
        TVPlayerService service = controller.get();
        // Registers the service's binder for binds to TVPlayerService, so the screen's bind
        // reaches this service instance.
        shadowOf(phone).setComponentNameAndServiceForBindService(new ComponentName(phone, TVPlayerService.class), service.onBind(null));
        ((baseActivity) app.get()).startTVPlayer();
        Host.idle();
        // The intent startTVPlayer started is handed to onStartCommand by hand with start id 1.
        service.onStartCommand(shadowOf(phone).getNextStartedService(), 0, 1);
        // Waits until the title reads the name with its 600000 ms duration as 10:00, and the
        // poster is cached under that same key.
        Host.await(() -> "One 10:00".equals(title(service)) && service.imgCache.containsKey("One 10:00"));
        Notification n = shown(service);
        assertEquals("Studio", n.extras.getString(Notification.EXTRA_TEXT));
        List<String> actions = new ArrayList<>();
        for (Notification.Action a : n.actions) actions.add(a.title.toString());
        // While playing with a next item, the actions are pause, rewind, fast forward and next in
        // that order, and the first shows the pause icon.
        assertEquals(List.of("pause", "rewind", "fastforward", "next"), actions);
        assertEquals(android.R.drawable.ic_media_pause, n.actions[0].icon);
        // Request count before the pause, compared afterwards to show no second fetch.
        int requests = fetched.get();

        // Pausing swaps the first action's icon to play while the request count stays the same, so
        // the rebuilt notification reuses the cached poster.
        command(TVPlayerService.ACTION_PAUSE);
        assertEquals(android.R.drawable.ic_media_play, shown(service).actions[0].icon);
        assertEquals("the poster is kept", requests, fetched.get());
        TV.Heard heard = new TV.Heard();
        player.addListener(heard);
        // The fast-forward action moves the position from 0 to 30000 ms, the same step as the
        // player's own fastForward.
        command(TVPlayerService.ACTION_FF);
        player.getVideoPosition();
        Host.idle();
        player.removeListener(heard);
        assertEquals(30000L, heard.last("Position"));

        // When the TV ends the media, the next play-state query moves the player to the playlist's
        // second item.
        tv.endMedia();
        player.getVideoPlayState();
        Host.idle();
        assertEquals("Two", player.getLastVideo().getString("title"));

        // Two is the last item, so next shows the no_video_found toast.
        command(TVPlayerService.ACTION_NEXT);
        assertEquals(service.getString(com.meltemex.cast.player.R.string.no_video_found), ShadowToast.getTextOfLatestToast());

        // The stop action takes the service out of the foreground.
        command(TVPlayerService.ACTION_STOP);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedPosterFetchCallsNothing() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The server answers every request with 404 and an empty body.
        server = Host.serve(exchange -> {
            asked.incrementAndGet();
            Host.reply(exchange, 404, "text/plain", new byte[0]);
        });
        AtomicInteger answered = new AtomicInteger();
        AlbumArtCache.getInstance().fetch(Host.url(server, "/missing.png"), (url, bitmap, icon) -> answered.incrementAndGet());
        // Waits until the single request was made and no pool thread is still running, then idles
        // so any posted callback would have run before the count is read.
        Host.await(() -> asked.get() == 1 && ThreadManager.getInstance().mThreadPool.getActiveCount() == 0);
        Host.idle();
        assertEquals(0, answered.get());
    }

    @Test
    public void withoutATVTheServiceDoesNotStay() {
        // With no TV and a null intent, onStartCommand returns START_NOT_STICKY, leaves the
        // foreground and stops the service itself.
        controller = Robolectric.buildService(TVPlayerService.class).create();
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
