/*
 * Tests localMedia against a content provider registered under the "media" and "downloads"
 * authorities, plus resolve entries that make three document authorities count as document
 * providers, so video listing and URI-to-path conversion run without a device. The provider
 * records every thumbnail cursor it returns in a shared static list, letting the test check that
 * each one was closed.
 */
package com.meltemex.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * Thumbnail path returned for video 1; the file is created in the cache directory before each
     * test.
     */
    static File thumbnail;
    /**
     * Every thumbnail cursor the provider hands out, kept so the test can check each was closed.
     */
    static final List<Cursor> thumbnailQueries = new ArrayList<>();

    /**
     * The phone's MediaStore and downloads: three videos, the first over 2 GiB, the third without
     * a path, and a thumbnail for the first.
     */
    public static class Phone extends ContentProvider {
        static final String[] COLUMNS = {"_id", "_display_name", "_data", "_size", "duration", "date_modified",
                "mime_type", "width", "height"};
        static final Object[][] VIDEOS = {
                {1, "clip.mp4", "/storage/Movies/clip.mp4", 3221225472L, 90500, 1700000000, "video/mp4", 640, 360},
                {2, "other.mp4", "/storage/Movies/other.mp4", 2000, 1000, 1700000001, "video/mp4", 320, 240},
                {3, "broken.mp4", null, 0, 0, 0, "video/mp4", 0, 0}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only a query on the external volume with a selection ending in "= 1" gets a row, so
            // video 1 alone has a stored thumbnail.
            if (uri.getPath().endsWith("/video/thumbnails")) {
                MatrixCursor thumbs = new MatrixCursor(new String[]{"_data", "video_id"});
                thumbnailQueries.add(thumbs);
                if (uri.getPath().startsWith("/external") && selection.endsWith("= 1")) thumbs.addRow(new Object[]{thumbnail.getPath(), 1});
                return thumbs;
            }
            // The id comes from the first selection argument, else from a numeric last path
            // segment, else null returns every row; for ".../media/2" the id is "2" and only
            // other.mp4 is returned.
            String id = args != null ? args[0] : uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
            MatrixCursor videos = new MatrixCursor(COLUMNS);
            for (Object[] video : VIDEOS) {
                if (id == null || id.equals(String.valueOf(video[0]))) videos.addRow(video);
            }
            return videos;
        }

        public boolean onCreate() { return true; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same provider class serves both authorities, so MediaStore and downloads lookups see
        // the same three videos.
        Robolectric.buildContentProvider(Phone.class).create("media");
        Robolectric.buildContentProvider(Phone.class).create("downloads");
        thumbnail = new File(app.getCacheDir(), "thumb1.png");
        thumbnail.createNewFile();
        // An entry that answers DocumentsContract.PROVIDER_INTERFACE makes the platform treat URIs
        // of that authority as document URIs.
        for (String authority : new String[]{"com.android.externalstorage.documents",
                "com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ResolveInfo documents = new ResolveInfo();
            documents.providerInfo = new ProviderInfo();
            documents.providerInfo.authority = authority;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        }
    }

    @Test
    public void everyVideoIsReportedThenTheEndMarker() throws Exception {
        List<JSONObject> reported = new ArrayList<>();
        // The callback gets a count object first, then one object per video, then an empty object
        // as the end marker.
        localMedia.getAllLocalMedia(RuntimeEnvironment.getApplication(), null, null, true, reported::add);
        // The count is 3, yet only two videos are reported: broken.mp4 has no path and is skipped,
        // giving 1 + 2 + 1 = 4 objects.
        assertEquals(4, reported.size());
        assertEquals(3, reported.get(0).getInt("count"));
        JSONObject clip = reported.get(1);
        assertEquals("clip.mp4", clip.getString("name"));
        assertEquals("/storage/Movies/clip.mp4", clip.getString("src"));
        // 3221225472 exceeds the int maximum of 2147483647, so the size must be carried as a long.
        assertEquals(3221225472L, clip.getLong("size"));
        assertEquals("video/mp4", clip.getString("mime"));
        assertEquals(640, clip.getLong("width"));
        assertEquals(360, clip.getLong("height"));
        // 90500 ms is reported as 90 whole seconds.
        assertEquals(90, clip.getInt("duration"));
        assertEquals(1700000000, clip.getLong("date"));
        assertEquals(thumbnail.getPath(), clip.getString("img"));
        // Video 2 has no stored thumbnail, so its image path is ".other.png" in the files
        // directory, named after the display name without its extension.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".other.png").getPath(),
                reported.get(2).getString("img"));
        assertEquals(0, reported.get(3).length());
        // Every thumbnail cursor opened during the listing must have been closed.
        for (Cursor thumbs : thumbnailQueries) assertTrue(thumbs.isClosed());
    }

    @Test
    public void documentContentAndFileUrisBecomePaths() {
        Application app = RuntimeEnvironment.getApplication();
        // A "primary:" document id resolves against the external storage root plus the relative
        // path.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", localMedia.getRealPathFromURI(app,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg")));
        // A downloads document id of "2" is looked up through the downloads provider.
        assertEquals("/storage/Movies/other.mp4", localMedia.getRealPathFromURI(app,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "2")));
        // "video:1" is split into the media type and the id 1.
        assertEquals("/storage/Movies/clip.mp4", localMedia.getRealPathFromURI(app,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:1")));
        // A plain MediaStore content URI is resolved by its trailing id.
        assertEquals("/storage/Movies/other.mp4", localMedia.getRealPathFromURI(app,
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2")));
        // A file URI yields its path directly, and an http URI gives null.
        assertEquals("/sdcard/x.mp4", localMedia.getRealPathFromURI(app, Uri.parse("file:///sdcard/x.mp4")));
        assertTrue(localMedia.getRealPathFromURI(app, Uri.parse("http://127.0.0.1/x.mp4")) == null);
        // A downloads id that is not numeric, such as "msf:2", gives null.
        assertNull(localMedia.getRealPathFromURI(app,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:2")));
    }
}
