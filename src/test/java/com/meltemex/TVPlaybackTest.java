/*
 * Robolectric tests for TVMediaPlayer, the shared player got through getInstance, run against a
 * device put with chosen capability strings. connect builds a screen, puts the device, lets the
 * screen pick it and registers the test's TV.Heard on the player. close removes that listener
 * before destroying the screen and clearing the TVs, because the player instance outlives each
 * test. Each test calls player methods, lets Host.idle run, then reads the last value the listener
 * recorded under an event name such as Play, Position, PlayState or Error.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService.PairingType;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.meltemex.shortcut.FullscreenActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TVPlaybackTest {
    private ActivityController<FullscreenActivity> app;
    /**
     * One listener for the whole test. close removes it from the shared player so that later tests
     * do not feed it.
     */
    private final TV.Heard heard = new TV.Heard();

    /**
     * Builds a video entry whose src and img URLs and title come from the name, with studio Studio
     * and a duration of 600000 ms, ten minutes; the service test reuses it.
     */
    static JSONObject video(String name) throws JSONException {
        return new JSONObject().put("src", "http://127.0.0.1/" + name + ".mp4").put("title", name)
                .put("mime", "video/mp4").put("studio", "Studio").put("img", "http://127.0.0.1/" + name + ".png")
                .put("duration", 600000);
    }

    /**
     * The app's TV connector connects the TV; the player is the app's own.
     */
    private TVMediaPlayer connect(String... capabilities) {
        // The screen is built before the device is put, so the device appears in its list and
        // index 0 is the only entry.
        app = TV.app(null);
        TV.put("tv-p", "Player TV", PairingType.NONE, null, capabilities);
        Host.idle();
        TV.pick(app.get(), 0);
        TVMediaPlayer player = TVMediaPlayer.getInstance();
        player.addListener(heard);
        return player;
    }

    @Before
    public void noTV() throws ReflectiveOperationException {
        TV.clear();
    }

    @After
    public void close() throws ReflectiveOperationException {
        TVMediaPlayer.getInstance().removeListener(heard);
        if (app != null) app.pause().stop().destroy();
        TV.clear();
    }

    @Test
    public void videoPlaysOnTheTVAndItsControlsReachIt() throws Exception {
        TVMediaPlayer player = connect(TV.PLAYER);
        JSONObject movie = video("Movie");
        player.playVideo(movie);
        Host.idle();
        assertTrue(heard.events.contains("Play"));
        // The duration the listener hears and the one kept in getLastVideo both equal the 600000
        // given in the JSON.
        assertEquals(600000L, heard.last("Duration"));
        assertEquals(600000L, player.getLastVideo().getLong("duration"));
        player.getPlayingVideoInfo();
        Host.idle();
        assertEquals("Movie", ((MediaInfo) heard.last("MediaInfo")).getTitle());

        // Playing the same video a second time reports Playing as the play state.
        player.playVideo(video("Movie"));
        Host.idle();
        assertEquals(PlayStateStatus.Playing, heard.last("PlayState"));

        player.pause();
        player.getVideoPlayState();
        Host.idle();
        assertTrue(heard.events.contains("Paused"));
        assertEquals(PlayStateStatus.Paused, heard.last("PlayState"));
        // After a pause, playing the video again and asking for the state yields exactly Play then
        // PlayState, with no other event.
        heard.clear();
        player.playVideo(video("Movie"));
        Host.idle();
        player.getVideoPlayState();
        Host.idle();
        assertEquals(List.of("Play", "PlayState"), heard.events);
        assertEquals(PlayStateStatus.Playing, heard.last("PlayState"));

        // A seek to 5000 ms is read back as a position of 5000.
        player.seekVideo(5000);
        player.getVideoPosition();
        Host.idle();
        assertTrue(heard.events.contains("Seek"));
        assertEquals(5000L, heard.last("Position"));

        // After stop reports VideoClosed, getPlayingVideoInfo still gives the movie's title.
        player.stop();
        Host.idle();
        assertTrue(heard.events.contains("VideoClosed"));
        player.getPlayingVideoInfo();
        Host.idle();
        assertEquals("Movie", ((MediaInfo) heard.last("MediaInfo")).getTitle());
    }

    /**
     * Runs a move, lets it finish, asks for the position and returns the last Position heard, in
     * milliseconds.
     */
    private long positionAfter(TVMediaPlayer player, Runnable move) {
        move.run();
        Host.idle();
        player.getVideoPosition();
        Host.idle();
        return (Long) heard.last("Position");
    }

    @Test
    public void fastForwardAndRewindSeekThirtySecondsWhereTheTVHasNoneOfItsOwn() throws Exception {
        TVMediaPlayer player = connect(TV.PLAYER);
        player.playVideo(video("Movie"));
        Host.idle();
        // With TV.PLAYER's capabilities each fast forward adds 30000 ms and each rewind takes
        // 30000 off: 0 to 30000 to 60000, then back to 30000. From a seek to 10000, rewind stops
        // at 0 rather than going to -20000.
        assertEquals(30000L, positionAfter(player, player::fastForward));
        assertEquals(60000L, positionAfter(player, player::fastForward));
        assertEquals(30000L, positionAfter(player, player::rewind));
        player.seekVideo(10000);
        assertEquals(0L, positionAfter(player, player::rewind));
    }

    @Test
    public void fastForwardAndRewindUseTheTVsOwn() throws Exception {
        // TV.PLAYER plus two more capability strings for the TV's own fast forward and rewind.
        String[] all = Arrays.copyOf(TV.PLAYER, TV.PLAYER.length + 2);
        all[all.length - 2] = "MediaControl.FastForward";
        all[all.length - 1] = "MediaControl.Rewind";
        TVMediaPlayer player = connect(all);
        player.playVideo(video("Movie"));
        Host.idle();
        assertTrue(player.canFastForward());
        // With the TV's own commands one fast forward gives 10000 ms and one rewind brings it back
        // to 0, not the 30-second steps of the other test.
        assertEquals(10000L, positionAfter(player, player::fastForward));
        assertEquals(0L, positionAfter(player, player::rewind));
    }

    @Test
    public void skippingWalksThePlaylistAndReportsItsEnds() throws Exception {
        TVMediaPlayer player = connect(TV.PLAYER);
        // Skipping with no playlist set reports NOMOREVIDEO as an Error.
        player.skipToNext();
        assertEquals("no playlist yet", TVMediaPlayer.NOMOREVIDEO, heard.last("Error"));
        List<JSONObject> list = Arrays.asList(video("One"), video("Two"));
        // A two-item playlist with index 0 current. Next moves to Two, a further next reports
        // NOMOREVIDEO, two previous steps come back to One, and one more previous past the start
        // yields only an Error event.
        player.setAvailableMedia(list, 0);
        player.playVideo(list.get(0));
        Host.idle();
        player.skipToNext();
        Host.idle();
        assertEquals("Two", player.getLastVideo().getString("title"));
        player.skipToNext();
        assertEquals(TVMediaPlayer.NOMOREVIDEO, heard.last("Error"));
        player.skipToPrevious();
        player.skipToPrevious();
        Host.idle();
        assertEquals("One", player.getLastVideo().getString("title"));
        heard.clear();
        player.skipToPrevious();
        assertEquals(List.of("Error"), heard.events);
    }

    @Test
    public void withoutAPlayerOnlyTheCallerHearsOfIt() throws Exception {
        // Without connect no TV is picked; asking for the play state and media info gives this
        // listener neither an Error nor a MediaInfo.
        TVMediaPlayer player = TVMediaPlayer.getInstance();
        player.addListener(heard);
        player.getVideoPlayState();
        player.getPlayingVideoInfo();
        Host.idle();
        assertNull(heard.last("Error"));
        assertNull(heard.last("MediaInfo"));
    }
}
