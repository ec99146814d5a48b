/*
 * Tests the download helper against a local HTTP server under Robolectric. Small files land in the
 * download folder at once; larger ones are queued in the shadowed DownloadManager, which writes a
 * ".cache" file beside a hidden ".info" file, and the monitor later moves finished caches into
 * place. The @Before method clears the helper's static caches and lowers its size threshold, and
 * @After restores the threshold, because those statics outlive each test. finish() does the
 * device's part by writing a cache file and setting a request status; tests then call
 * DownloadMonitor.downloadMonitor() so the monitor reacts. Further tests cover retries, data:
 * links, HLS playlists, the monitor service, the connection probe, video posters and
 * rename/localExists.
 */
package com.meltemex.shortcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.DownloadListener;

import com.meltemex.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A two-segment HLS playlist with an AES key URI; the playlist test expects the key and both
     * segments to be rewritten and queued, three downloads in all.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nseg2.ts\n";
    private FullscreenActivity activity;
    private HttpServer server;
    private File folder;

    @Before
    public void app() throws Exception {
        // These static collections persist across test instances, so they are emptied to stop
        // state from an earlier test leaking into this one.
        DownloadHelper.incache.clear();
        DownloadHelper.incacheFile.clear();
        // 64 bytes splits the server's answers: the 5-byte "/small" body falls under it and is
        // saved directly, while the 1000-byte body exceeds it and goes through the
        // DownloadManager.
        DownloadHelper.threshold = 64;
        activity = Host.start("home", "http://localhost/", "downloaddir", "Downloads").get();
        // The "downloaddir" extra passed to Host.start decides this folder, which every file check
        // below is made against.
        folder = DownloadHelper.DownloadInfo.sDownloadDir;
        // ".m3u8" paths get the playlist; "/probe" echoes the User-Agent after a non-ASCII prefix
        // encoded as ISO-8859-1, so the probe test can check charset decoding; any other path gets
        // zero bytes, 5 under "/small" and 1000 otherwise.
        server = Host.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".m3u8")) {
                Host.reply(exchange, 200, "application/vnd.apple.mpegurl", PLAYLIST.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/probe")) {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                Host.reply(exchange, 200, "text/plain; charset=ISO-8859-1", ("h\u00e9 " + agent).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                Host.reply(exchange, 200, "application/octet-stream", new byte[path.startsWith("/small") ? 5 : 1000]);
            }
        });
    }

    @After
    public void stop() {
        // The threshold is static and outlives this instance, so it is set back to 1048576 bytes
        // (1 MiB) for tests that come later.
        DownloadHelper.threshold = 1048576;
        server.stop(0);
    }

    private static DownloadManager downloads() {
        return DownloadHelper.DownloadInfo.downloader;
    }

    /**
     * Reads the id of every request in the shadowed DownloadManager; tests poll its size because
     * requests are queued asynchronously.
     */
    private static List<Long> queued() {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = downloads().query(new DownloadManager.Query())) {
            while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndex("_id")));
        }
        return ids;
    }

    /**
     * The phone's DownloadManager ends a download, with the cache file it wrote when it succeeded.
     */
    private void finish(long id, int status) throws Exception {
        // The shadow keeps each submitted Request, so its destination and status can be read and
        // changed here.
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        // Only a successful download gets a 1000-byte cache file, the file the monitor is expected
        // to move into place; a failed one leaves nothing behind.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), new byte[1000]);
        }
        // The status is set after the file is written, so the monitor never sees success without
        // the file.
        shadowOf(request).setStatus(status);
    }

    @Test
    public void linksAreSavedSmallAtOnceLargeThroughTheDownloadManager() throws Exception {
        DownloadListener listener = shadowOf(activity.mWebView).getDownloadListener();
        listener.onDownloadStart(Host.url(server, "/small.txt"), "agent", null, "text/plain", 5);
        // Starting any download is expected to start the DownloadMonitor service as well.
        Intent monitor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadMonitor.class.getName(), monitor.getComponent().getClassName());
        // 5 bytes is under the 64-byte threshold, so small.txt appears in the folder without
        // anything being queued.
        Host.await(() -> new File(folder, "small.txt").length() == 5);

        listener.onDownloadStart(Host.url(server, "/big.bin"), "agent", null, "application/octet-stream", 1000);
        // 1000 bytes exceeds the threshold, so one request is queued and a hidden ".big.bin.info"
        // file is written alongside it.
        Host.await(() -> queued().size() == 1 && new File(folder, ".big.bin.info").exists());
        long id = queued().get(0);
        // The DownloadManager writes to "big.bin.cache", never directly to the final name.
        assertTrue(shadowOf(shadowOf(downloads()).getRequest(id)).getDestination().getPath().endsWith("big.bin.cache"));
        // Asking again for a URL that is still queued is refused with this message instead of
        // being queued twice.
        assertEquals("The same URL is in downloading",
                DownloadHelper.Download(downloads(), "big.bin", Host.url(server, "/big.bin")).message);
        assertFalse(DownloadHelper.localExists("big.bin"));
        // A 999-byte file is one byte short of the 1000 expected, so localExists reports it
        // absent; the leading "/" in the name is accepted too.
        Files.write(new File(folder, "big.bin").toPath(), new byte[999]);
        assertFalse("shorter than its download", DownloadHelper.localExists("/big.bin"));
        // Deleted so the monitor can place the real download under that name.
        new File(folder, "big.bin").delete();

        // After success and one monitor pass, the cache becomes big.bin at 1000 bytes, the info
        // file is removed and the queue is empty.
        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        DownloadMonitor.downloadMonitor();
        assertEquals(1000, new File(folder, "big.bin").length());
        assertFalse(new File(folder, "big.bin.cache").exists());
        assertFalse(new File(folder, ".big.bin.info").exists());
        assertTrue(queued().isEmpty());
    }

    @Test
    public void failedDownloadIsRetriedUntilTheAttemptsRunOut() throws Exception {
        DownloadHelper.Download(downloads(), "bad.bin", Host.url(server, "/bad.bin"));
        // Counts DownloadManager submissions, starting at 1 for the request queued by Download().
        int requests = 1;
        Host.await(() -> queued().size() == 1);
        // The cap of 10 stops the loop if retries never end.
        while (!queued().isEmpty() && requests < 10) {
            finish(queued().get(0), DownloadManager.STATUS_FAILED);
            DownloadMonitor.downloadMonitor();
            // Gives the monitor time to hand the retry to the foreground pool, so the idle check
            // below cannot pass before that work is submitted.
            Thread.sleep(300);
            Host.await(() -> DownloadHelper.localSaver.forgroundPool.getActiveCount() == 0
                    && DownloadHelper.localSaver.forgroundPool.getQueue().isEmpty());
            // A non-empty queue after the pool settles means the failure was queued again, one
            // more request.
            if (!queued().isEmpty()) requests++;
        }
        // One original request plus one per retry; for example attempts = 3 gives 4 requests
        // before the queue stays empty.
        assertEquals(1 + DownloadHelper.attempts, requests);
    }

    @Test
    public void dataLinkIsSavedDecodedUnderAShortNameWithItsExtension() throws Exception {
        byte[] image = new byte[123];
        image[0] = image[1] = image[2] = (byte) 0xff; // base64 "////", then 160 characters without "/"
        String data = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);
        // The data: URL is handed to the WebView's listener just as a page link would be.
        shadowOf(activity.mWebView).getDownloadListener().onDownloadStart(data, "agent", null, "image/png", data.length());
        File[] saved = new File[1];
        Host.await(() -> {
            File[] png = folder.listFiles((dir, name) -> name.endsWith(".png"));
            // The one-element array lets the lambda hand back the file it found, since lambdas
            // capture only effectively final locals.
            return png != null && png.length == 1 && (saved[0] = png[0]).length() == image.length;
        });
        // The name is generated, ending in ".png" from the MIME type, and must stay under 20
        // characters instead of following the long URL.
        assertTrue(saved[0].getName(), saved[0].getName().length() < 20);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void playlistIsSavedWithItsSegmentsQueuedUnderTheVideosFolder() throws Exception {
        // The requested name "movie.m3u8" becomes the local playlist; its key and segments go into
        // a hidden ".movie" folder.
        DownloadHelper.Download(downloads(), "movie.m3u8", Host.url(server, "/v/index.m3u8"));
        File playlist = new File(folder, "movie.m3u8");
        Host.await(() -> playlist.exists() && queued().size() == 3);
        // The key URI and segment lines now point into ".movie/", segments are renumbered
        // s00001.ts, s00002.ts, and "#EXT-X-ENDLIST" is appended after a blank line.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\".movie/key.bin\"\n#EXTINF:10,\n.movie/s00001.ts\n"
                + "#EXTINF:10,\n.movie/s00002.ts\n\n#EXT-X-ENDLIST\n", new String(Files.readAllBytes(playlist.toPath())));
        List<String> segments = new ArrayList<>();
        // Each queued request is paired with its description, which holds the local target;
        // sorting removes any dependence on queue order.
        for (long id : queued()) {
            DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
            segments.add(shadowOf(request).getUri().getPath() + " " + shadowOf(request).getDescription());
        }
        segments.sort(null);
        assertEquals(List.of("/v/key.bin /.movie/key.bin", "/v/seg1.ts /.movie/s00001.ts", "/v/seg2.ts /.movie/s00002.ts"), segments);

        // parse returns tag text and URI lines in turn: tags before "a.ts" form one chunk, "a.ts"
        // itself another, and the final tag gains a newline.
        assertEquals(List.of("#EXTM3U\n#EXTINF:10,\n", "a.ts", "#EXT-X-ENDLIST\n"),
                m3uDownloader.parse("#EXTM3U\n#EXTINF:10,\na.ts\n#EXT-X-ENDLIST"));
        // CRLF line ends give the same chunks as LF.
        assertEquals(List.of("#EXTM3U\n#EXTINF:10,\n", "a.ts", "#EXT-X-ENDLIST\n"),
                m3uDownloader.parse("#EXTM3U\r\n#EXTINF:10,\r\na.ts\r\n#EXT-X-ENDLIST\r\n"));
        // A playlist that ends on a tag with no URI yields only its tag chunk.
        assertEquals(List.of("#EXTM3U\n#EXTINF:10,\n"), m3uDownloader.parse("#EXTM3U\n#EXTINF:10,"));
        // Text with no tag lines yields a single empty string.
        assertEquals(List.of(""), m3uDownloader.parse("a.ts\nb.ts"));
        // getRealName drops a leading "/." and everything from the first "/" after the name, or
        // the extension when there is no folder part.
        assertEquals("movie", DownloadMonitor.getRealName("/.movie/s00001.ts"));
        assertEquals("movie", DownloadMonitor.getRealName("movie/s00001.ts"));
        assertEquals("clip", DownloadMonitor.getRealName("clip.mp4"));
    }

    @Test
    public void monitorShowsProgressAndStopsWhenNothingIsLeft() throws Exception {
        // Creating the service alone must already post a foreground "Caching" notification.
        ServiceController<DownloadMonitor> monitor = Robolectric.buildService(DownloadMonitor.class,
                new Intent(activity, DownloadMonitor.class)).create();
        Notification caching = shadowOf(monitor.get()).getLastForegroundNotification();
        assertEquals("Caching", caching.extras.getString(Notification.EXTRA_TITLE));
        monitor.startCommand(0, 1);
        // With nothing queued, one start command should end foreground mode; the wait allows up to
        // 30 seconds.
        Host.await(() -> shadowOf(monitor.get()).isForegroundStopped(), 30000);
        // The completion toast carries a trailing space after "Completed".
        assertEquals("Completed ", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadMonitor.isRunning);
        monitor.destroy();
        // After destroy, no thread named for the IntentService worker may remain.
        Host.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("IntentService[DownloadMonitor]")));
    }

    @Test
    public void probeAnswersContentAndHeadersInTheGivenCharset() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Requests the URL with headers taken from a JSON string and passes a JSON answer to the
        // callback later, so the test waits for it to be set.
        DownloadHelper.testConnection(Host.url(server, "/probe"), "{\"X-Test\":\"1\"}", answer::set);
        Host.await(() -> answer.get() != null);
        JSONObject probe = new JSONObject(answer.get());
        // The body is decoded as ISO-8859-1 per the Content-Type, and the echoed agent shows the
        // helper sent DownloadInfo.sUA.
        assertEquals("h\u00e9 " + DownloadHelper.DownloadInfo.sUA, probe.getString("data"));
        // Request header names come back lowercased: "X-Test" is read as "x-test".
        assertEquals("1", probe.getJSONObject("requestHeader").getString("x-test"));
        assertTrue(probe.getJSONObject("resHeaders").getString("content-type").contains("ISO-8859-1"));

        answer.set(null);
        // Header text that is not valid JSON still leads to a request and an answer.
        DownloadHelper.testConnection(Host.url(server, "/probe"), "{not json", answer::set);
        Host.await(() -> answer.get() != null);
        assertTrue(new JSONObject(answer.get()).getString("data").startsWith("h\u00e9"));
    }

    @Test
    public void posterIsWrittenAsPngToAFileOrADataUrl() throws Exception {
        String video = "http://127.0.0.1/video.mp4";
        // The shadow retriever returns a 4×4 bitmap for this URL at time 2000, the same "skip"
        // used in every call below.
        ShadowMediaMetadataRetriever.addFrame(video, new HashMap<>(), 2000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File poster = new File(folder, "p.png");
        // With "poster" set, the PNG is written to that path and the path is echoed back.
        JSONObject toFile = new JSONObject(DownloadHelper.createVideoPoster(
                new JSONObject().put("url", video).put("skip", 2000).put("poster", poster.getPath()).toString()));
        assertEquals(poster.getPath(), toFile.getString("poster"));
        assertTrue(poster.length() > 0);
        // With "auto", the name is the URL with ":" and "/" runs turned to "_", plus ".png",
        // placed in the download folder and returned as a canonical path.
        JSONObject auto = new JSONObject(DownloadHelper.createVideoPoster(
                new JSONObject().put("url", video).put("skip", 2000).put("auto", true).toString()));
        assertEquals(new File(folder, "http_127.0.0.1_video.mp4.png").getCanonicalPath(), auto.getString("poster"));
        assertTrue(new File(auto.getString("poster")).exists());
        // With neither option, the PNG is returned inline as a base64 data URL.
        JSONObject inline = new JSONObject(DownloadHelper.createVideoPoster(
                new JSONObject().put("url", video).put("skip", 2000).toString()));
        assertTrue(inline.getString("poster").startsWith("data:image/png;base64,"));
        // Unparsable input gives a JSON object with an "error" key instead of throwing.
        assertTrue(new JSONObject(DownloadHelper.createVideoPoster("not json")).has("error"));
    }

    @Test
    public void renameKeepsExistingFilesAndLocalExistsNeedsTheMinimalSize() throws Exception {
        // 100 bytes counts as existing and 50 does not, so the minimal size is above 50 and at
        // most 100 bytes.
        Files.write(new File(folder, "a.txt").toPath(), new byte[100]);
        Files.write(new File(folder, "c.txt").toPath(), new byte[50]);
        assertTrue(DownloadHelper.localExists("a.txt"));
        assertFalse(DownloadHelper.localExists("c.txt"));
        // Renaming onto an existing file is refused and leaves both files as they were.
        assertFalse(DownloadHelper.rename("a.txt", "c.txt"));
        assertTrue(DownloadHelper.rename("a.txt", "b.txt"));
        assertTrue(new File(folder, "b.txt").exists());
        // Fails once the source is gone, as a.txt became b.txt above.
        assertFalse(DownloadHelper.rename("a.txt", "d.txt"));
    }
}
