/*
 * Drives localStreamer end to end under Robolectric: startStreamer launches the app with a
 * download folder, writes a clip into it, builds the service by hand, wires it to the activity's
 * bind and hands it the start intent the activity sent. The tests then fetch over real HTTP for
 * whole, ranged and missing files, wait for the idle stop, and check the activity's stop and
 * contentType's extension mapping; after each test the idle limit is reset and the service and its
 * monitor thread are stopped.
 */
package com.meltemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.meltemex.shortcut.FullscreenActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest {
    private localStreamer service;

    /**
     * The activity starts the streamer; the phone's part is creating the service, binding it and
     * handing it the start command.
     */
    private baseActivity startStreamer(byte[] clip) throws Exception {
        // The downloaddir extra makes the activity's download folder Streamed under external
        // storage, which the streamer then serves.
        FullscreenActivity activity = Host.start("home", "http://localhost/", "downloaddir", "Streamed").get();
        Files.write(new File(Environment.getExternalStorageDirectory(), "Streamed/clip.mp4").toPath(), clip);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(localStreamer.class).create().get();
        // This makes bindService on the localStreamer component connect to the binder of the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, localStreamer.class), service.onBind(null));
        // A socket bound to port 0 finds a free port and is closed again before the streamer binds
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            activity.setStreamerPort(free.getLocalPort());
        }
        localStreamer.setTitle("Streaming", "Downloads");
        baseActivity base = activity;
        base.startStreamer();
        Host.idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !start.hasExtra(localStreamer.Root)) start = shadowOf(app).getNextStartedService();
        service.onStartCommand(start, 0, 1);
        return base;
    }

    @After
    public void stop() throws InterruptedException {
        localStreamer.maxidle = localStreamer.defaultidle;
        if (service != null) service.stopStreamer();
        // The idle monitor is one for the process: the next test's service starts its own.
        if (localStreamer.monitor != null) localStreamer.monitor.join(5000);
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void streamerServesTheDownloadFolderWithTypesAndRanges() throws Exception {
        byte[] clip = new byte[100];
        // Byte i holds value i, so a range is easy to check: bytes=10-19 must return the values 10
        // to 19.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        startStreamer(clip);
        assertTrue(service.isRunning());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Streaming", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Downloads", shown.extras.getString(Notification.EXTRA_TEXT));

        HttpURLConnection whole = get(service.getUrl() + "clip.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(clip, body(whole));

        HttpURLConnection part = get(service.getUrl() + "clip.mp4", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 10-19/100", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 10, 20), body(part));

        assertEquals(404, get(service.getUrl() + "missing.mp4", null).getResponseCode());
    }

    @Test
    public void streamerStopsWhenIdleAndWhenTheActivityStopsIt() throws Exception {
        baseActivity activity = startStreamer(new byte[1]);
        // A zero idle limit lets the monitor stop the streamer on its next check; await then waits
        // until the service is down and its URL is cleared.
        localStreamer.maxidle = 0;
        Host.await(() -> !service.isRunning() && service.getUrl().isEmpty());

        activity.stopStreamer();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(localStreamer.class.getName(), stopped.getComponent().getClassName());
        assertFalse(activity.streamerStarted);
        assertEquals("", activity.streamerURL);
    }

    @Test
    public void contentTypeFollowsTheExtensionBeforeAnyQuery() {
        assertEquals("video/mp4", contentType.getType("/v/a.mp4"));
        // The query after the extension is ignored, and an unknown extension falls back to
        // text/html.
        assertEquals("application/x-mpegURL", contentType.getType("/v/index.m3u8?token=1"));
        assertEquals("text/html", contentType.getType("/v/page.xyz"));
    }
}
