/*
 * Lists the device's videos from the MediaStore as JSON records and resolves content and document
 * URIs to file paths. getAllLocalMedia queries the external video table and finds or schedules a
 * thumbnail for each row. It passes the records one by one to a MediaInfoCallback and, after a
 * full pass, ends with an empty object. A thumbnail comes from the system thumbnail tables when
 * one of their files exists. Otherwise it is a PNG path in the app's private files directory,
 * written through DownloadHelper.localSaver when that file is missing. getRealPathFromURI picks a
 * lookup by URI authority or scheme and reads the _data column through getDataColumn.
 */
package com.meltemex.shortcut;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class localMedia {
    static final String TAG = "localMedia";
    /**
     * Most constants are keys of the JSON records passed to the callback. VIDEOTYPE, IMAGETYPE and
     * AUDIOTYPE are instead the type names that getMediaUriFromType accepts.
     */
    static final String VIDEOTYPE = "video";
    static final String MEDIAPATH = "src";
    static final String IMAGETYPE = "image";
    static final String AUDIOTYPE = "audio";
    static final String THUMBPATH = "img";
    static final String MEDIATYPE = "mime";
    static final String MEDIAWIDTH = "width";
    static final String MEDIAHEIGHT = "height";
    static final String MEDIASIZE = "size";
    static final String MEDIANAME = "name";
    static final String MODIFIED = "date";

    /**
     * Callback order: an optional {"count": n} object first, then one record per readable row,
     * then an empty object as the end marker. selection and sortOrder go straight into the query.
     * A failure outside the row loop is logged and ends the call without the end marker.
     */
    static void getAllLocalMedia(final Context context, String selection, String sortOrder, boolean getTotalCount, final MediaInfoCallback callback) {
        try {
            // Projection for the thumbnail lookup: the thumbnail file path and the id of the video
            // it belongs to.
            String[] videoThumbColumns = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Thumbnails.VIDEO_ID
            };
            Uri uri = getMediaUriFromType(VIDEOTYPE);
            // A null cursor makes getCount throw, which the outer catch logs, so the callback is
            // never called.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, null, sortOrder);

            final int count = cursor.getCount();
            if (getTotalCount) {
                JSONObject obj = new JSONObject();
                obj.put("count", count);
                callback.onMediaInfo(obj);
            }
            Log.d(TAG, count + "");
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                try {
                    JSONObject media = new JSONObject();
                    String media_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    String media_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    long media_size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));

                    final String img_path;
                    boolean thumb_exist = false;
                    String thumb = "";
                    // The row's _ID is the key that the thumbnail tables store as VIDEO_ID.
                    int media_thumbId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

                    //第一步：判断媒体目录是否存在媒体缩略图
                    Uri[] uris = new Uri[]{MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI};
                    // Searches the internal table first. The first table that has a matching row
                    // ends the search, whether or not that row's file exists. If the file is
                    // missing, the private copy is used instead.
                    for (Uri tmp : uris) {
                        Cursor thumbCursor = context.getContentResolver().query(tmp, videoThumbColumns,
                                MediaStore.Video.Thumbnails.VIDEO_ID + " = " + media_thumbId, null, null);
                        if (thumbCursor.moveToFirst()) {
                            thumb = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            thumbCursor.close();
                            thumb_exist = new File(thumb).exists();
                            break;
                        }
                        thumbCursor.close();
                    }
                    //第二步：判断私有目录是否存在媒体缩略图
                    if (!thumb_exist) {
                        // Keeps the base name with its dot and replaces the extension to make a
                        // hidden png name. For example, "/sdcard/DCIM/clip.mp4" becomes
                        // ".clip.png". A base name that holds a dot, such as "clip.v2.mp4", does
                        // not match, and the whole path is kept.
                        String thumb_name = media_path.replaceAll("^(.*?/)([^./]+\\.)(\\w+)$", ".$2png");
                        img_path = new File(context.getFilesDir(), thumb_name).getAbsolutePath();
                        File file = new File(img_path);
                        if (!file.exists()) {
                            //第三步：保存图片到私有目录下
                            DownloadHelper.localSaver.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Bitmap thumb_btp;
                                        thumb_btp = ThumbnailUtils.createVideoThumbnail(media_path, MediaStore.Video.Thumbnails.MINI_KIND);
                                        // No file is written without a thumbnail, so a later run tries again.
                                        if (thumb_btp != null) {
                                            FileOutputStream fos = new FileOutputStream(img_path);
                                            // PNG is lossless, so the quality value 100 does not
                                            // change the output.
                                            thumb_btp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, "Cannot create thumbnail:" + img_path, e);
                                    }
                                }
                            }, false);
                        }
                        // The private path is reported even when the file has not been written
                        // yet, or never will be because no thumbnail could be made.
                        thumb = img_path;
                    }

                    if (!TextUtils.isEmpty(thumb)) {
                        media.put(THUMBPATH, thumb);
                    }

                    // DURATION is in milliseconds. Integer division gives whole seconds, so 95500
                    // becomes 95.
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)) / 1000;
                    // DATE_MODIFIED is in seconds since the epoch. It is read as an int and
                    // widened to long.
                    long date = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));
                    String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                    long width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                    long height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));

                    media.put(MODIFIED, date);
                    media.put(MEDIANAME, media_name);
                    media.put(MEDIAPATH, media_path);
                    media.put(MEDIASIZE, media_size);
                    media.put(MEDIAHEIGHT, height);
                    media.put(MEDIAWIDTH, width);
                    media.put(MEDIATYPE, type);
                    media.put("duration", duration);

                    callback.onMediaInfo(media);
                } catch (Exception e1) {
                    // A row that throws is logged and left out, and the loop goes on with the next
                    // position.
                    Log.e(TAG, "Cannot get media from index:" + i, e1);
                }
            }

            cursor.close();
            // An empty object tells the callback that the list is complete.
            callback.onMediaInfo(new JSONObject());
        } catch (Exception e) {
            Log.d(TAG, "Cannot locate media", e);
        }
    }

    /**
     * Maps the three type names to external content URIs. Any other value, null included, gives
     * null. The MediaProvider document branch relies on the same "image", "video" and "audio"
     * prefixes in its ids.
     */
    static Uri getMediaUriFromType(String mediaType) {
        if (IMAGETYPE.equals(mediaType)) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (VIDEOTYPE.equals(mediaType)) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (AUDIOTYPE.equals(mediaType)) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    /**
     * Receives each JSON object on the thread that called getAllLocalMedia.
     */
    interface MediaInfoCallback {
        void onMediaInfo(JSONObject jo);
    }

    //----------------helper start-------------
    public static String getRealPathFromURI(Context context, Uri uri) {
        // Below KitKat no branch runs and null is returned. A URI that matches no branch also
        // returns null.
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // DocumentProvider
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if (isExternalStorageDocument(uri)) {
                    // An id such as "primary:DCIM/a.jpg" yields the external storage directory
                    // plus "/DCIM/a.jpg". Ids from other volumes leave result null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        result = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
                // DownloadsProvider
                else if (isDownloadsDocument(uri)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // Only a numeric document id names a download row; others, such as
                    // "msf:12", leave result null.
                    if (TextUtils.isDigitsOnly(id)) {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        result = getDataColumn(context, contentUri, null, null);
                    }
                }
                // MediaProvider
                else if (isMediaDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // An id such as "video:42" selects the video table and row _id 42. Types other
                    // than image, video or audio give a null content URI and leave result null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    Uri contentUri = getMediaUriFromType(type);
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    if (contentUri != null)
                        result = getDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
            // MediaStore (and general)
            else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // A plain content URI is queried directly for its _data column.
                result = getDataColumn(context, uri, null, null);
            }
            // File
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
                result = uri.getPath();
            }
        }
        return result;
    }

    /**
     * Reads the _data column of the first matching row. It returns null when the query gives no
     * cursor or no rows. The cursor is closed in every case, including when getColumnIndexOrThrow
     * throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the URI authority. An empty or null authority argument never
     * matches.
     */
    public static boolean isType(Uri uri, String authority) {
        return !TextUtils.isEmpty(authority) && authority.equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return isType(uri, "com.android.externalstorage.documents");
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return isType(uri, "com.android.providers.downloads.documents");
    }

    public static boolean isMediaDocument(Uri uri) {
        return isType(uri, "com.android.providers.media.documents");
    }
    //----------------helper end-------------
}
