/*
 * Caches decoded posters by URL in a concurrent map, each entry holding the full bitmap and a
 * 128-pixel square copy. fetch answers a cached URL at once; otherwise it downloads on a
 * ThreadManager worker, decodes, stores the pair and posts the result to the main looper, so
 * listeners run on the main thread on both paths.
 */
package com.meltemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches posters on ThreadManager's workers and keeps each, with a small icon made from it, by
 * its URL; listeners hear on the main thread.
 */
public class AlbumArtCache {
    private static final String TAG = "AlbumArtCache";
    private static final int ICON_SIZE = 128;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * Index 0 is the decoded poster and index 1 its icon; an entry is put only after both exist,
     * so a reader never sees half an array.
     */
    private final Map<String, Bitmap[]> kept = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * A URL fetched before is answered from what is kept; a failed fetch is logged and calls
     * nothing.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        final Bitmap[] art = kept.get(artUrl);
        if (art != null) {
            main.post(() -> listener.onFetched(artUrl, art[0], art[1]));
            return;
        }
        ThreadManager.getInstance().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(artUrl).openConnection();
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) throw new IOException("Not an image");
                // The icon is scaled to 128 by 128 without filtering and ignores the aspect ratio,
                // so a 300 by 450 poster also becomes a square 128 by 128 icon.
                final Bitmap[] fetched = {bitmap, Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, false)};
                kept.put(artUrl, fetched);
                main.post(() -> listener.onFetched(artUrl, fetched[0], fetched[1]));
            } catch (IOException e) {
                Log.e(TAG, "Cannot fetch " + artUrl, e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
