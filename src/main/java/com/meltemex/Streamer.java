/*
 * Serves files under a root folder over HTTP through a NanoHTTPD subclass running on its own
 * thread. start builds and starts the server and, only on success, records it and the base URL;
 * stop shuts it down and drops the reference, and isRunning checks both. Each request updates the
 * process-wide last-access time, resolves the path under root, and answers with the whole file or
 * with the single byte range that the Range header asks for.
 */
package com.meltemex;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server, in its own thread, that serves the files under root by their request path, with
 * contentType's MIME types and the byte ranges that media players ask for.
 */
public class Streamer {
    private static final String TAG = "Streamer";
    /**
     * Only the first range of the header is read: group 1 is the start and group 2 the end, and
     * either may be empty, so bytes=500- and bytes=-500 both match.
     */
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d*)-(\\d*)");
    /**
     * Static, so one time is shared by every Streamer in the process.
     */
    private static Date lastaccess = new Date();

    private final File root;
    private Server server;
    private String url = "";

    public Streamer(String root) {
        this.root = new File(root);
    }

    /**
     * The time of the last request; the start counts as one.
     */
    public static Date getLastaccess() {
        return lastaccess;
    }

    /**
     * An empty address means every local address.
     */
    public void start(String address, int port) {
        lastaccess = new Date();
        Server s = new Server(TextUtils.isEmpty(address) ? null : address, port);
        try {
            // The true argument makes NanoHTTPD run its listener as a daemon thread, so it does
            // not keep the process alive.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            server = s;
            url = String.format("http://%s:%d/", address, port);
        } catch (IOException e) {
            Log.e(TAG, "Cannot serve on " + address + ":" + port, e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public boolean isRunning() {
        return server != null && server.isAlive();
    }

    public String getUrl() {
        return url;
    }

    private class Server extends NanoHTTPD {
        Server(String hostname, int port) {
            super(hostname, port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            lastaccess = new Date();
            String path = session.getUri();
            File file = new File(root, path);
            try {
                // Canonical paths collapse ../ segments, so a request that resolves outside root,
                // such as /../x, gets 404, as does a folder or a missing file.
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
                }
                String mime = contentType.getType(path);
                long length = file.length();
                String range = session.getHeaders().get("range");
                Matcher m = range == null ? null : RANGE.matcher(range);
                if (m == null || !m.find() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    Response whole = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), length);
                    whole.addHeader("Accept-Ranges", "bytes");
                    return whole;
                }
                long start, end;
                if (m.group(1).isEmpty()) {
                    // bytes=-N is the last N bytes
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                    end = length - 1;
                } else {
                    start = Long.parseLong(m.group(1));
                    // The end is clamped to the last byte: bytes=90-200 on a 100-byte file gives
                    // 90 to 99.
                    end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
                }
                // A start at or past the length, such as bytes=100- on 100 bytes, or a reversed
                // range gets 416 with the file length in Content-Range.
                if (start >= length || start > end) {
                    Response none = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    none.addHeader("Content-Range", "bytes */" + length);
                    return none;
                }
                InputStream in = new FileInputStream(file);
                long skipped = 0;
                while (skipped < start) skipped += in.skip(start - skipped);
                Response part = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
                part.addHeader("Accept-Ranges", "bytes");
                part.addHeader("Content-Range", String.format("bytes %d-%d/%d", start, end, length));
                return part;
            } catch (IOException e) {
                Log.e(TAG, "Cannot serve " + path, e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }
}
