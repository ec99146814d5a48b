/*
 * Runs as a foreground service that polls the system DownloadManager and an in-memory cache table
 * kept by DownloadHelper, and shows the combined progress in one notification until nothing is
 * left. onCreate posts the first notification, onStartCommand can replace its labels, and
 * onHandleIntent runs the polling loop on the service's worker thread. Each poll calls the static
 * downloadMonitor, which also moves finished files, re-queues failed ones and can set
 * fatalMessage; the loop reads fatalMessage on its next pass to stop early. dumpDownloads runs the
 * same scan on the DownloadHelper.localSaver pool and hands the result to a callback.
 */
package com.meltemex.shortcut;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadMonitor extends IntentService {
    static final String CONTEXT_TITLE = "title";
    static final String CONTEXT_TXT = "text";
    static final String TAG = "DownloadMonitor";
    /**
     * Set by downloadMonitor when storage runs out and cleared at the start of every scan; the
     * polling loop treats a non-empty value as a reason to stop.
     */
    static String fatalMessage = "";
    /**
     * True while the polling loop is active; reset when the loop ends or the service is destroyed.
     */
    static boolean isRunning = false;
    NotificationCompat.Builder mBuilder;
    /**
     * Notification labels; onStartCommand overwrites them from the intent extras, so the loop uses
     * them but onCreate still shows the defaults.
     */
    String finished = "Completed";
    String caching = "Caching";
    static String CHANNEL_ID="shortcut_monitor";

    public DownloadMonitor() {
        super("DownloadMonitor");
    }

    /**
     * Returns true only if the sleep was interrupted, which the loop uses as a signal to quit.
     */
    private boolean delay(long delaytime) {
        boolean aborted = false;
        try {
            Thread.sleep(delaytime);
        } catch (InterruptedException e) {
            aborted = true;
        }
        return aborted;
    }

    /**
     * From API 26 up this removes the foreground notification; below that it stops the service
     * itself.
     */
    private void stopservice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    private Runnable monitoring() {
        return new Runnable() {
            @Override
            public void run() {
                // count tracks consecutive polls that found nothing left, and samplefile is the
                // group name shown in the notification.
                int count = 0;
                boolean exit = false;
                String samplefile = "";
                // Starts with an indeterminate bar because no progress is known yet.
                postMessage(caching, "...", false, false, 0, 0, true);
                while (!exit) {
                    // A fatal message left by the previous scan ends the service at once, shown
                    // with top priority and sound.
                    if (!TextUtils.isEmpty(fatalMessage)) {
                        postMessage(fatalMessage, "...", true, true, 0, 0, false);
                        isRunning = false;
                        stopservice();
                        return;
                    }
                    isRunning = true;
                    // Each pass waits 5 seconds before the scan and 10 seconds after it, so polls
                    // are about 15 seconds apart.
                    exit = delay(5000);
                    if (exit) {
                        break;
                    }

                    HashMap<String, HashMap<String, Float>> percents = downloadMonitor();
                    HashMap<String, Float> stats = new HashMap<>();

                    int size = percents.size();
                    float avg;
                    // An empty scan result counts as complete without computing any progress.
                    boolean complete = size == 0;
                    if (!complete) {
                        int ind;
                        // A random group is picked on each pass, so the notification rotates
                        // between downloads rather than showing an overall total.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            ind = ThreadLocalRandom.current().nextInt(0, size);
                        } else {
                            ind = (int) (Math.random() * size);
                        }
                        int actind = 0;
                        for (String key : percents.keySet()) {
                            HashMap<String, Float> files = percents.get(key);
                            avg = 0;
                            // Never zero, because downloadMonitor puts at least one entry into
                            // every group it creates.
                            float count2 = files.size();
                            for (Float val : files.values()) {
                                avg += val;
                            }

                            // ind lies in 0..size-1 and every key is visited, so samplefile is
                            // always set before it is read below.
                            if (actind++ == ind) {
                                samplefile = key;
                            }

                            stats.put(key, avg / count2);
                        }
                        int activated = DownloadHelper.localSaver.forgroundPool.getActiveCount() + DownloadHelper.localSaver.mThreadPool.getActiveCount();
                        int qs = DownloadHelper.localSaver.forgroundPool.getQueue().size() + DownloadHelper.localSaver.mThreadPool.getQueue().size();
                        int max = activated + qs;
                        // Work still pending is the cache table plus threads running now; queued
                        // tasks only feed the logged maximum.
                        int caches = DownloadHelper.incache.size() + activated;
                        Log.d(TAG, String.format("Active:%d, Caches:%d, Max: %d", activated, caches, max));

                        String text;
                        // Example: a group whose two files stand at 0.5 and 1.0 averages 0.75,
                        // giving 75 and the text "Caching:75%".
                        int percent = (int) (100 * stats.get(samplefile));

                        boolean done = false;
                        text = caching + ":" + percent + "%";
                        // 99 and above is shown as finished, with top priority and sound, because
                        // an average can stop short of exactly 100.
                        if (percent > 98) {
                            text = finished;
                            done = true;
                        }
                        postMessage(text, samplefile, done, done, percent, 100, false);
                        // Even with rows still listed, the service is done once the cache table is
                        // empty and no pool thread is active.
                        complete = caches == 0;

                    }
                    if (complete) {
                        count++;
                    } else {
                        count = 0;
                    }
                    if (count > 10) {
                        exit = delay(10000);
                        if (exit) {
                            break;
                        }
                    }
                    // Ending the pass with complete stops the loop after the first poll that finds
                    // no pending work.
                    exit = delay(10000);
                    if (exit) {
                        break;
                    }
                    // Stop once nothing is left to download or cache
                    exit = complete;
                }

                // The closing notification plays sound and shows a toast before the foreground
                // notification is removed.
                postMessage(finished, samplefile, true, true, 0, 0, false);
                isRunning = false;
                stopservice();

            }
        };
    }

    @SuppressWarnings("unused")
    private NotificationCompat.Builder setTitleContext(String title, String context) {
        mBuilder.setContentTitle(title).setContentText(context);
        return mBuilder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @SuppressLint("NewApi")
    private void createChannel(Context context, CharSequence name, String description) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Low importance keeps the progress notification silent unless a message asks for sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    // Create a progressbar
    @SuppressLint("NewApi")
    private void postMessage(String title, String context, boolean noties, boolean sound, int cur, int max, boolean indeter) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is re-created on every post with the current title as its name and the
            // text as its description, under the same id.
            createChannel(this, title, context);
        }
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.arrow_down_white)
                .setContentTitle(title)
                .setContentText(context);
        int priority;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Important messages get maximum priority; otherwise the default is used from API 24
            // up and low priority below that.
            priority = noties ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;
        } else {
            priority = noties ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_LOW;
        }
        mBuilder.setPriority(priority);

        // With max 0 and indeter false no bar is drawn; with indeter true the bar is
        // indeterminate.
        mBuilder.setProgress(max, cur, indeter);
        // DEFAULT_ALL turns on the default sound, vibration and lights; the toast repeats the
        // message on screen.
        if (sound) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        if (sound) {
            Toast.makeText(this, title + " " + context, Toast.LENGTH_LONG).show();
        }
        // The fixed id means every call replaces the same notification instead of adding a new
        // one.
        startForeground(1013, mBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground immediately, before any intent is handled, using the default
        // caching label.
        postMessage(caching, "...", false, false, 0, 0, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String title;
        String text;
        // Missing or empty extras leave the current labels unchanged.
        title = intent.getStringExtra(CONTEXT_TITLE);
        text = intent.getStringExtra(CONTEXT_TXT);
        if (!TextUtils.isEmpty(text)) {
            finished = text;
        }
        if (!TextUtils.isEmpty(title)) {
            caching = title;
        }
        Log.d(TAG, "onStartCommand called");
        return super.onStartCommand(intent, flags, id);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service stopped");
        isRunning = false;
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.i(TAG, "Service started");
        Runnable monitor = monitoring();
        // Runs synchronously, so the worker thread stays busy until the loop ends.
        monitor.run();
    }

    /**
     * Reduces a stored path to a group name: a leading slash is dropped, then the first of three
     * patterns that matches decides the result, which is its first group. Example:
     * ".movie/part1.ts" matches the first pattern and becomes "movie"; a name the first two miss,
     * such as "clip.mp4", loses its extension and becomes "clip".
     */
    static String getRealName(String sname) {
        if (TextUtils.isEmpty(sname)) {
            return "";
        }
        String nname = sname;
        if (sname.substring(0, 1).equals("/")) {
            nname = sname.substring(1);
        }
        Pattern[] patterns = new Pattern[]{Pattern.compile("^(?:/)?\\.(.*?)/([^/]*)$"), DownloadMerger.DF.segments, Pattern.compile("^(.*?)\\.([^.]+)$")};
        for (Pattern pattern : patterns) {
            Matcher match = pattern.matcher(nname);
            boolean fine = match.find();
            if (fine) {
                // The pattern's own source is reapplied with replaceAll, so the whole anchored
                // match is replaced by group 1.
                nname = nname.replaceAll(pattern.pattern(), "$1");
                break;
            }
        }
        return nname;
    }

    /**
     * Full scan that also moves, removes and re-queues downloads.
     */
    public static synchronized HashMap<String, HashMap<String, Float>> downloadMonitor() {
        return downloadMonitor(false);
    }

    /**
     * Builds a map from group name (see getRealName) to a map of download uri to a completion
     * fraction between 0 and 1. When dumponly is true it only reports; otherwise it also removes
     * finished or failed rows and asks DownloadHelper to complete or retry them. Being
     * synchronized, a scan from dumpDownloads and one from the service never run at the same time.
     */
    public synchronized static HashMap<String, HashMap<String, Float>> downloadMonitor(boolean dumponly) {
        HashMap<String, HashMap<String, Float>> rets = new HashMap<>();
        fatalMessage = "";
        if (DownloadHelper.DownloadInfo.downloader != null) {
            DownloadManager downloader = DownloadHelper.DownloadInfo.downloader;
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor cursor = downloader.query(query);
            // An empty cursor skips straight to the cache pass below.
            boolean exit = !cursor.moveToFirst();
            while (!exit) {
                try {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    String pkg = cursor.getString(cursor.getColumnIndex("uri"));
                    String resource = cursor.getString(cursor.getColumnIndex("description"));
                    long total = cursor.getLong(cursor.getColumnIndex("total_size"));
                    long cur = cursor.getLong(cursor.getColumnIndex("bytes_so_far"));
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    boolean retry = false;
                    float percent = 0;
                    int statusReason = cursor.getInt(cursor.getColumnIndex("reason"));
                    // Unknown sizes leave the fraction at 0; example: 250 of 1000 bytes gives
                    // 0.25, and equal counts give exactly 1.
                    if (total > 0 && cur > 0) {
                        percent = total == cur ? 1 : ((float) cur) / total;
                    }
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            Log.d(TAG, "Download failed?" + title);

                            if (statusReason == DownloadManager.ERROR_DEVICE_NOT_FOUND || statusReason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) {
                                // Skip this entry
                                exit = !cursor.moveToNext();
                                // The cursor must advance before continue, or the loop would read
                                // the same row forever; these rows are left out of the result.
                                continue;
                            }
                            //存储空间不足
                            if (statusReason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                                // Returns only the rows read so far; the message is picked up by
                                // the polling loop on its next pass.
                                fatalMessage = "Out of Storage Space!!!";
                                Log.i(TAG, "Out of space");
                                cursor.close();
                                return rets;
                            }
                            retry = true;
                            // Other failures are reported, and outside dumponly the row is dropped
                            // and the download is requested again, so its fraction restarts at 0.
                            if (!dumponly) {
                                downloader.remove(new long[]{id});
                                percent = 0;
                                DownloadHelper.retry(pkg, resource);
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.d(TAG, title + " Download completed");
                            percent = 1;
                            retry = true;
                            if (!dumponly) {
                                // Moving to final place
                                boolean fine = DownloadHelper.complete(pkg, resource);
                                if (!fine) {
                                    fine = !DownloadHelper.cachingExist(resource);
                                }
                                retry = fine;
                                if (fine) {
                                    downloader.remove(new long[]{id});
                                }
                            }
                            break;
                        default:
                            Log.d(TAG, resource + " currently having:" + status);
                            retry = true;
                    }
                    String name = resource;
                    // A download that DownloadHelper still tracks always gets reported, and its
                    // stored state and size follow what DownloadManager reports.
                    DownloadHelper.DC refer = DownloadHelper.indownload(pkg, resource);

                    if (refer != null) {
                        synchronized (DownloadHelper.class) {
                            refer.setState(status);
                            if (total > 0 && refer.size != total) {
                                Log.d(TAG, "Mismatched size:" + refer + " total:" + total);
                                refer.size = total;
                                refer.saveInfo(pkg);
                            }
                            retry = true;
                        }
                    }
                    // Results are grouped by the cleaned resource name, so files of one resource
                    // share a bucket; a repeated uri in a group keeps the last value.
                    if (retry) {
                        name = getRealName(resource);
                        HashMap<String, Float> pkgends = rets.get(name);
                        if (pkgends == null) {
                            pkgends = new HashMap<>();
                            rets.put(name, pkgends);
                        }
                        pkgends.put(pkg, percent);
                    }

                    exit = !cursor.moveToNext();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error accessing download manager", e);
                    // The row that failed is passed over.
                    exit = !cursor.moveToNext();
                }
            }
            cursor.close();

            // The keys are copied first, so the loop works on the entries present now, and a
            // record removed meanwhile gives null and is skipped.
            String[] allpkgs = new String[DownloadHelper.incache.size()];
            DownloadHelper.incache.keySet().toArray(allpkgs);
            for (String pkg : allpkgs) {
                DownloadHelper.DC record = DownloadHelper.incache.get(pkg);
                if (record != null) {
                    String name = getRealName(record.name);
                    File tmpfile = DownloadHelper.localFile(record.name);
                    HashMap<String, Float> pkgends = rets.get(name);
                    if (pkgends == null) {
                        pkgends = new HashMap<>();
                        rets.put(name, pkgends);
                    }
                    // Only entries already reported from DownloadManager are checked against their
                    // local file.
                    if (pkgends.containsKey(pkg)) {
                        if (tmpfile.exists()) {
                            long fsize = tmpfile.length();
                            // A failed download with a partial file of the wrong size is reset to
                            // 0 and retried outside dumponly.
                            if (record.state == DownloadManager.STATUS_FAILED && fsize > 0 && fsize != record.size) {
                                Log.d(TAG, "Failed download:" + record.name + " with size:" + fsize + " but should be:" + record.size);
                                pkgends.put(pkg, 0f);
                                if (!dumponly) {
                                    DownloadHelper.retry(pkg, record.name);
                                }
                            } else if ((record.state == -1 || record.state == DownloadManager.STATUS_SUCCESSFUL) && fsize == record.size) {
                                pkgends.put(pkg, 1f);
                                if (!dumponly) {
                                    DownloadHelper.complete(pkg, record.name);
                                }
                            }
                        }
                    } else {
                        // A cached entry with no DownloadManager row is reported at 0, which also
                        // keeps every group non-empty.
                        Log.d(TAG, record.name + ":" + pkg + " is still in waiting?");
                        pkgends.put(pkg, 0f);
                    }
                }
            }
        }
        // The cache table is logged in full only while it holds fewer than 5 entries.
        if (DownloadHelper.incache.size() < 5) {
            Log.d(TAG, "In cache:" + DownloadHelper.incache);
        }
        return rets;
    }

    //region Cache Monitor
    interface Connection_callback {
        void onResponse(HashMap dat);
    }

    /**
     * Runs one scan on the DownloadHelper.localSaver pool and passes the raw result map to the
     * callback from that task, not from the caller's thread.
     */
    public static void dumpDownloads(final boolean dumponly, final Connection_callback callback) {
        DownloadHelper.localSaver.execute(new Runnable() {
            @Override
            public void run() {
                HashMap ret = downloadMonitor(dumponly);
                callback.onResponse(ret);
            }
        }, false);
    }
    //endregion
}
