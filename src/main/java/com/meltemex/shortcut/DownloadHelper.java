/*
 * Fetches remote URLs or stores inline data strings into a download directory, and pulls a poster
 * frame out of a video. Download first probes a URL with getContentHeader to learn its status and
 * length, retrying with ProxyPrefix on an I/O failure. It then picks one path: data strings are
 * written on a worker thread, playlists are fetched and expanded into per-entry downloads, small
 * non-deletable files are copied with saveURLtoFile, and the rest go to Android's DownloadManager
 * as a ".cache" file. DownloadManager jobs are tracked in incache (URL to DC record), incacheFile
 * (relative path to URL) and a hidden ".name.info" JSON file. complete and retry later read these
 * to move the cache file into place or queue the URL again.
 */
package com.meltemex.shortcut;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.meltemex.ThreadManager;
import com.meltemex.loadbalance;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    /**
     * Shared executor: all background writes, fetches and enqueues in this class go through it.
     */
    static ThreadManager localSaver = ThreadManager.getInstance();
    private static final String TAG = DownloadHelper.class.getSimpleName();
    private static final String M3U8 = ".m3u8";
    /**
     * 1048576 bytes (1 MiB). Non-deletable files below this size skip DownloadManager, and
     * getContentHeader and getLength report it as the length of a redirect.
     */
    static int threshold = 1048576;

    /**
     * Only static members are used, so no instance is made.
     */
    private DownloadHelper() {}

    /**
     * Process-wide settings read by Download. downloader is overwritten whenever Download is given
     * a non-null DownloadManager, so later calls that pass null reuse it.
     */
    public static class DownloadInfo {
        static boolean autocache = true;
        static File sDownloadDir;
        static DownloadManager downloader;
        static CookieManager mCookie;
        static String sUA = "";
        static String slastURL = "";
        /**
         * Put in front of the whole URL when the first header probe throws IOException; the
         * download then uses the prefixed URL.
         */
        static String ProxyPrefix = "";
    }

    /**
     * Receives the JSON text built by testConnection, on the worker thread that ran the request.
     */
    interface Connection_callback {
        void onResponse(String content);
    }

    /**
     * Resolves against sDownloadDir; while it is unset, a relative name resolves against the
     * process working directory.
     */
    public static File localFile(String filename) {
        if (DownloadInfo.sDownloadDir == null) return new File(filename);
        return new File(DownloadInfo.sDownloadDir, filename);
    }
    /**
     * Both names resolve inside the download directory. Returns false when the directory is unset,
     * the source is missing, the target already exists, or renameTo fails or throws
     * SecurityException.
     */
    public static boolean rename(String old, String neww) {
        if(DownloadInfo.sDownloadDir==null) return false;
        File file = new File(DownloadInfo.sDownloadDir,old);
        File newfile = new File(DownloadInfo.sDownloadDir ,neww);
        boolean rt = false;
        if(file.exists()){
            if(newfile.exists()) {
                Log.d(TAG, newfile.getAbsolutePath()+ "exists cannot rename "+old);
                return false;
            }
            try {
                rt = file.renameTo(newfile);
            } catch (SecurityException e) {
                Log.d(TAG, String.format("Cannot rename %s to %s", old, neww),e);
            }
        }
        return rt;
    }

    /**
     * A file tracked in incacheFile whose URL is still in incache counts only once its length
     * reaches the DC's expected size. Any other file counts when its length is at least minimal;
     * minimal 0 or less accepts any length. Example: an untracked 50-byte file with minimal 100
     * gives false.
     */
    public static boolean localExists(File dir, String filename, int minimal) {
        if(dir == null || TextUtils.isEmpty(filename)) {
            return false;
        }
        File file = new File(dir, filename);
        boolean rt = file.exists();
        if(rt && incacheFile.containsKey(filename)) {
            String cache = incacheFile.get(filename);
            if(incache.containsKey(cache))
                rt=incache.get(cache).size <= file.length();
        } else if(minimal > 0 && rt) {
            rt = (file.length() >= minimal);
        }
        return rt;
    }
    public static boolean localExists(String filename) {
        // Defaults to a 100-byte minimum, so stubs below that are reported as absent.
        return localExists(filename, 100);
    }
    public static boolean localExists(String filename,int minimal) {
        // The parent directory and the unchanged filename are passed on, and the three-argument
        // form joins them again.
        File fp = localFile(filename);
        return localExists(fp.getParentFile(), filename, minimal);
    }

    public static void execute(Runnable task) {
        localSaver.execute(task);
    }

    /**
     * deletable false lets files under threshold bypass DownloadManager.
     */
    public static Error Download(DownloadManager downloader, String filename, String urlordata) {
        return Download(downloader, filename, urlordata, false);
    }

    /**
     * Splits on the separator: the last piece becomes the file name, and the earlier pieces are
     * appended to sDownloadDir with ".." pieces skipped. Example: "../x/y.ts" gives
     * {downloadDir/x, "y.ts"}. The result is always an absolute directory path.
     */
    public static String[] getDownloadDir(String file) {
        File cur = DownloadInfo.sDownloadDir;
        String[] dirs= file.split(File.separator);
        if(dirs.length>0) {
            file=dirs[dirs.length-1];
            for(int i=0;i<dirs.length-1;i++) {
                if("..".equals(dirs[i])) continue;
                cur = new File(cur,dirs[i]);
            }
        }
        return new String[] { cur.getAbsolutePath(), file };
    }


    public static Error Download(DownloadManager downloader, String filename, String urlordata, boolean deletable) {
        // Uses the user agent set in DownloadInfo for every call made through this overload.
        String userAgent = DownloadInfo.sUA;
        String[] dirs = getDownloadDir(filename);
        return Download(downloader, new File(dirs[0]), dirs[1], urlordata, userAgent, deletable);
    }

    /**
     * Copies the map into a JSONObject so both overloads share one request path.
     */
    static JSONObject getURLContent(String sURL, HashMap<String,String> header) throws IOException, ArrayIndexOutOfBoundsException {
        JSONObject rt= new JSONObject();
        for (String key : header.keySet()) {
            try {
                rt.put(key,header.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return getURLContent(sURL,rt);
    }

    // Keeps credentials such as cookies out of the log
    private static String loggableHeaderValue(String headerName, String value) {
        // Matches by substring ignoring case, so "Set-Cookie" and "Proxy-Authorization" are masked
        // too.
        if (headerName != null) {
            String lower = headerName.toLowerCase();
            if (lower.contains("cookie") || lower.contains("authorization")) return "***";
        }
        return value;
    }

    /**
     * Returns JSON with "start" and "end" times in ms, "requestHeader", "resHeaders" and "data".
     * Three header keys steer the call: "nofollow" turns off redirects, "method" sets the request
     * method and skips reading the body, and "charset" sets the default decoding. Only "method" is
     * left out of the headers sent.
     */
    static JSONObject getURLContent(String sURL, JSONObject header) throws IOException, ArrayIndexOutOfBoundsException {
        HttpURLConnection urlConnection=null;
        JSONObject rt= new JSONObject();
        if(sURL!=null) {
            try {
                rt.put("start", new Date().getTime());
                URL url = new URL(sURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                if(header.has("nofollow")) urlConnection.setInstanceFollowRedirects(false);
                boolean post=false;
                Iterator<String> iterator = header.keys();
                while (iterator.hasNext()) {
                    String key= iterator.next();
                    String value=header.getString(key);
                    // Any request method, even GET, marks the call so that no body is read.
                    if("method".equalsIgnoreCase(key)) {
                        urlConnection.setRequestMethod(value);
                        post=true;
                        continue;
                    }
                    urlConnection.addRequestProperty(key, value);
                }
                JSONObject resheader = new JSONObject();
                JSONObject requestheader= new JSONObject();
                // Header names are lowercased. When a name has several values, each put replaces
                // the last, so only the final value is kept.
                for (Map.Entry<String, List<String>> entries : urlConnection.getRequestProperties().entrySet()) {
                    String headerName = entries.getKey();
                    Log.d(TAG, "Header Name:" + headerName);
                    for (String value : entries.getValue()) {
                        Log.d(TAG, "Header value:" + loggableHeaderValue(headerName, value));
                        if (headerName == null) headerName = "";
                        requestheader.put(headerName.toLowerCase(),value );
                    }
                }
                rt.put("requestHeader",requestheader);
                // getInputStream sends the request. An error status makes HttpURLConnection throw
                // here, and that IOException reaches the caller.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                for (Map.Entry<String, List<String>> entries : urlConnection.getHeaderFields().entrySet()) {
                    String headerName = entries.getKey();
                    Log.d(TAG, "Header Name:"+headerName);
                    for (String value : entries.getValue()) {
                        Log.d(TAG, "Header value:"+loggableHeaderValue(headerName, value));
                        // HttpURLConnection reports the status line under a null name, which is
                        // stored here under "".
                        if(headerName==null) headerName="";
                        resheader.put(headerName.toLowerCase(),value );
                    }
                }
                // After redirects are followed, this is the final URL, not sURL.
                resheader.put("url",urlConnection.getURL().toString());
                rt.put("resHeaders",resheader);
                String data = "";
                // Calls with a method never read the body, so their "data" is "".
                if(!post) {
                    String charset = "UTF-8";
                    if(header.has("charset")) charset=header.getString("charset");
                    String contentype = urlConnection.getHeaderField("Content-Type");
                    if (contentype != null) {
                        // Example: "text/html; charset=ISO-8859-1" becomes ISO-8859-1. A value
                        // with a comma such as "charset=a,b" leaves the default in place.
                        String[] values = contentype.replace(" ", "").split(";");
                        for (String value : values) {
                            if (value.startsWith("charset=")) {
                                String arr=value.split("=", 2)[1];
                                if(arr.contains(",")) break;
                                charset= arr;
                                break;
                            }
                        }
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,charset));
                    data=loadbalance.read(reader);
                    reader.close();
                    in.close();
                }
                rt.put("data", data);
                rt.put("end", new Date().getTime());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }
        }
        return rt;
    }
    /**
     * Streams the body to filename in 4096-byte chunks. The result is true only when the server
     * declared a positive Content-Length, whatever number of bytes was actually written.
     */
    static boolean saveURLtoFile(String url, HashMap<String,String> header, String filename) throws IOException {
        HttpURLConnection urlConnection=null;
        int total=0;
        if(url!=null) {
            try {
                URL sURL = new URL(url);
                urlConnection = (HttpURLConnection) sURL.openConnection();
                Iterator<String> iterator = header.keySet().iterator();
                while (iterator.hasNext()) {
                    String key= iterator.next();
                    urlConnection.addRequestProperty(key, header.get(key));
                }
                total=urlConnection.getContentLength();
                // Opening the stream creates or truncates the target before any byte arrives.
                FileOutputStream out= new FileOutputStream(filename);
                byte[] buffer=new byte[4096];

                try {
                    while (true) {
                        int len = urlConnection.getInputStream().read(buffer);
                        if (len == -1) {
                            break;
                        }
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } finally {
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }
        }
        return total>0;
    }
    /**
     * Runs on localSaver. It parses reqheader as JSON and adds the configured User-Agent when
     * absent. callback always runs, with "{}" when the request threw IOException.
     */
    public static void testConnection(String url, String reqheader, final Connection_callback callback) {
        localSaver.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject rt=new JSONObject();
                try {
                    JSONObject header = new JSONObject();
                    try {
                        // If reqheader is not valid JSON, header stays the empty object from
                        // above, so no User-Agent is added.
                        header = new JSONObject(reqheader);
                        if(!header.has("User-Agent")) {
                            header.put("User-Agent",DownloadInfo.sUA);
                        }
                    }catch (JSONException e) {
                        Log.e(TAG,"Wrong request header:"+reqheader, e);
                    }
                    rt=getURLContent(url,header);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                callback.onResponse(rt.toString());
            }
        });
    }

    public static Map<String,List<String>> getContentHeader(String url, HashMap<String, String> header) throws IOException{
        return getContentHeader(url, header, true);
    }

    /**
     * Synthetic keys that getContentHeader places next to the real header names and that getLength
     * reads.
     */
    static final String statusCode="_status";
    static final String contentlength="_length";

    public static long getContentLength(String url, HashMap<String,String> header) throws IOException{
        return getContentLength(url, header,true);
    }

    /**
     * Gives the "_length" value, or threshold when only "Location" exists, or -1 otherwise. An
     * empty map, as from a malformed URL, gives -1. Examples: a 404 probe stores "0" and gives 0;
     * a 302 stores "1048576".
     */
    private static long getLength(Map<String, List<String>> header) {
        long rt = -1;
        if(header.containsKey(contentlength)) {
            String _length=header.get(contentlength).get(0);
            try {
                rt=Long.parseLong(_length);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid integer format:"+_length, e);
            }
        } else if(header.containsKey("Location")) {
            rt=threshold;
        }

        return rt;
    }
    /**
     * useProxy true opens the connection with Proxy.NO_PROXY; false leaves proxy choice to the
     * system.
     */
    public static long getContentLength(String url, HashMap<String,String> header, boolean useProxy) throws IOException{
        Map<String, List<String>> Content = getContentHeader(url, header, useProxy);
        return getLength(Content);
    }

    /**
     * Sends a plain request with the given headers and returns every response header plus
     * "_status" and "_length". Length is Content-Length for 200 (0 when unknown), threshold for
     * 301 to 303, and 0 for other codes. A 30x is only seen when HttpURLConnection does not follow
     * it itself.
     */
    public static Map<String,List<String>> getContentHeader(String url, HashMap<String, String> header, boolean useProxy) throws IOException {
        Map<String, List<String>> content = new HashMap<String, List<String>>();
        if(url!=null) {
            HttpURLConnection urlConnection = null;
            try {
                URL sURL = new URL(url);
                urlConnection = useProxy ? (HttpURLConnection) sURL.openConnection(Proxy.NO_PROXY) : (HttpURLConnection) sURL.openConnection();
                for (String key : header.keySet()) {
                    urlConnection.addRequestProperty(key, header.get(key));
                }
                // getResponseCode sends the request and does not throw for 4xx or 5xx, so those
                // become length 0.
                int code = urlConnection.getResponseCode();
                Map<String, List<String>> uContent =  urlConnection.getHeaderFields();
                int total=0;
                switch (code) {
                    case 200:
                        total = urlConnection.getContentLength();
                        // -1 (unknown length) becomes 0, so getLength returns 0 rather than -1 and
                        // Download goes on.
                        total=total==-1?0:total;
                        break;
                    case 301:
                    case 302:
                    case 303:
                        //Redirect: the real length is not known here
                        total=threshold;
                        break;
                    default:
                        break;
                }
                // The null status-line key is copied too, which HashMap allows.
                for (String key :uContent.keySet() ) {
                    content.put(key, uContent.get(key));
                }
                content.put(statusCode, Arrays.asList(new String[]{String.format("%d",code)}));
                content.put(contentlength, Arrays.asList(new String[]{String.format("%d",total)}));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } finally {
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }
        }
        return content;
    }

    /**
     * Appended to the target path to form the DownloadManager destination; DC.caching builds the
     * same name.
     */
    static final String caching=".cache";
    /**
     * A DC whose retry count goes above this is treated as finished with failures.
     */
    static final int attempts=3;
    /**
     * Keeps incacheFile in step: removing a URL's record also drops the entry keyed by that
     * record's path.
     */
    private static void removeInCache(Object value) {
        try {
            DC record=(DC)value;
            incacheFile.remove(record.name);
        } catch (ClassCastException e) {
            Log.d(TAG, String.format("%s is not the DC type?",value),e);
        }
    }

    /**
     * Concurrent map whose remove also clears the matching incacheFile entry through
     * removeInCache. Only remove is overridden, so other removal methods skip that step.
     */
    static class myMap<K,V> extends ConcurrentHashMap<K,V> {
        @Override
        public V remove(Object key) {
            final V v=super.remove(key);
            if(v!=null) {
                removeInCache(v);
            }
            return v;
        }
    }


    /**
     * Relative target path to source URL, written in Download next to each incache entry.
     */
    static HashMap<String,String> incacheFile=new LinkedHashMap<>();

    /**
     * Source URL to its DownloadManager record; complete removes entries, and Download replaces
     * them.
     */
    static myMap<String,DC> incache= new myMap<>();

    /**
     * One DownloadManager job. name is the target path with the download directory prefix removed,
     * size is the expected byte count from the probe, retry counts attempts and when is the queue
     * time.
     */
    static class DC{
        String name;
        String url;
        int retry=0;
        Date when;
        long size;
        int state=-1;
        public DC(Date when,String filename, long size) {
            this.name=filename;
            this.size=size;
            this.when=when==null?new Date():when;
        }
        /**
         * Same ".cache" suffix Download uses for the DownloadManager destination, so complete and
         * attempt find the file it writes.
         */
        String caching() {
            return name+".cache";
        }
        File cachingFile() {
            return localFile(caching());
        }
        File realFile() {
            return localFile(name);
        }
        /**
         * Rebuilds a record from the hidden info file of name. Returns null when the file is
         * missing, unreadable or lacks "size"; "url" is optional.
         */
        static DC fromName(String name) {
            File file=localFile(getInfo(name));
            DC rt=null;
            if(file.exists()) {
                try {
                    BufferedReader reader= new BufferedReader(new FileReader(file));
                    String json=loadbalance.read(reader);
                    reader.close();
                    JSONObject obj= new JSONObject(json);
                    long size=obj.getLong("size");
                    rt= new DC(null,name,size);
                    try {
                        rt.url=obj.getString("url");
                    } catch (JSONException e) {
                        // the url entry is optional
                    }
                } catch (FileNotFoundException e) {
                    Log.d(TAG,"Cannot read from:"+file);
                }catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return rt;
        }
        /**
         * A cache file whose length differs from size is deleted. One of equal length replaces the
         * real file, which is deleted first. Returns true only when the rename succeeds, and then
         * drops the info file. Example: size 5000 and a 4000-byte cache file gives false and no
         * cache file.
         */
        boolean complete() {
            File cache=cachingFile();
            File real=realFile();
            boolean rt=false;
            if(cache.exists()) {
                if(cache.length()!=size) {
                    Log.d(TAG,"Removing unsuccessful download:"+name);
                    cache.delete();
                } else {
                    Log.d(TAG,"File exists with the same length:"+name+"->"+size);
                    // If an existing real file cannot be deleted, the rename is skipped and the
                    // result stays false.
                    if(real.exists()) rt=real.delete();
                    if(!real.exists()) rt=cache.renameTo(real);
                }
            }
           if(rt) removeInfo();
            return rt;
        }

        public int setState(int state) {
            this.state=state;
            return this.state;
        }

        /**
         * Counts one attempt and leaves a marker file ".name.rN". A cache or real file of wrong
         * length is deleted. One of full length sets retry to attempts+1, which ends retrying.
         * Example: the first call with a short cache file returns 1 and leaves no cache file.
         */
        public int attempt(){
            retry++;
            File retryFile=localFile(DownloadHelper.HiddenSuffix(name, String.format("r%d", retry)));
            if(!retryFile.exists()) {
                try {
                    retryFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File cache=cachingFile();
            File real=realFile();
            if(cache.exists()) {
                if (cache.length() != size) {
                    Log.d(TAG, "Removing unsuccessful download:" + name);
                    cache.delete();
                } else {
                    Log.d(TAG, "File exists with the same length:" + name + "->" + size);
                    if (!real.exists()) cache.renameTo(real);
                    retry=attempts+1;
                }
            }
            if(real.exists()) {
                if(real.length()!=size) {
                    Log.d(TAG,"Removing unsuccessful download:"+name);
                    real.delete();
                } else {
                    Log.d(TAG, "File exists with the same length:" + name + "->" + size);
                    retry=attempts+1;
                }
            }
            return retry;
        }
        /**
         * retry starts at 0, so this turns true on the fourth attempt call, or at once when
         * attempt found a complete file.
         */
        public boolean toomanyfailure() {
            return retry>attempts;
        }
        /**
         * Uses the DownloadManager remembered in DownloadInfo.
         */
        void saveInfo(String url) {
            saveInfo(DownloadInfo.downloader,url);
        }
        /**
         * Writes the record as JSON through Download. The JSON text does not start with "http", so
         * it is stored as a data string on a worker thread. Download refuses targets that already
         * exist, so an existing info file is left as it is.
         */
        void saveInfo(final DownloadManager downloader,final String url) {
            final String infoName=getInfo();
            JSONObject info= new JSONObject();
            try {
                info.put("name",name);
                info.put("size",size);
                info.put("url",url);
                if(when==null) when=new Date();
                info.put("when",when.toString());
                final String infoContent=info.toString();
                localSaver.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(infoName)) Download(downloader,infoName,infoContent);
                    }
                },true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * Resolves the hidden info path against sDownloadDir and deletes it if present.
         */
        boolean removeInfo() {
            File infoFile=new File(DownloadInfo.sDownloadDir, getInfo());
            boolean rt=false;
            if(infoFile.exists()) {
                rt=infoFile.delete();
            }
            return rt;
        }
        /**
         * Example: "/v/a.mp4" gives "/v/.a.mp4.info".
         */
        static String getInfo(String filename) {
            return HiddenSuffix(filename,"info");
        }
        String getInfo() {
            return getInfo(name);
        }
        String getRetry() {
            return HiddenSuffix(name,"retry");
        }

    }
    /**
     * Passes no fallback, so only incache is consulted.
     */
    static synchronized DC indownload(String name) {
        return indownload(name,null);
    }
    /**
     * Locks the class, the same lock complete takes. When the URL is untracked, it falls back to
     * the info file named by urlordata and still logs the miss.
     */
    static synchronized DC indownload(String url, String urlordata) {
        DC rt=null;
        if(incache.containsKey(url)) {
            rt=incache.get(url);
        } else {
            if(!TextUtils.isEmpty(urlordata)) {
                rt=DC.fromName(urlordata);
            }
            Log.d(TAG,"Strange:"+url+" doesn't exist at all");
        }
        return  rt;
    }

    /**
     * Gives true only when a record is found and its cache file is renamed into place. Removing
     * the URL then also drops the incacheFile entry through myMap.remove.
     */
    public static boolean complete(String url, String urlordata) {
        DC rt=indownload(url,urlordata);
        boolean ans=false;
        if(rt!=null) {
            synchronized (DownloadHelper.class) {
                if(rt.complete()){
                    incache.remove(url);
                    ans=true;
                }
            }
        }
        return ans;
    }

    /**
     * True only when an info file can be read and its ".cache" file exists.
     */
    public static boolean cachingExist(String infoname) {
        DC rt=DC.fromName(infoname);
        return rt!=null && rt.cachingFile().exists();
    }

    /**
     * Gives true when retrying stops, because of too many failures or a complete file found by
     * attempt. Gives false when the download was queued again or no record exists.
     */
    public static boolean retry(String url, String urlordata) {
        DC rt=indownload(url,urlordata);
        boolean ans=false;
        if(rt!=null) {
            rt.attempt();
            ans = rt.toomanyfailure();
            if (!ans) {
                Log.d(TAG, "Redowloading:" + url);
                // The stored URL is used only when no URL was given.
                String download=TextUtils.isEmpty(url)&&!TextUtils.isEmpty(rt.url)?rt.url:url;
                // rt.name starts from the download directory, so getDownloadDir rebuilds the same
                // target.
                Download(DownloadInfo.downloader, rt.name, download);
            }
        }
        return ans;
    }

    /**
     * Turns "dir/a.ts" with "info" into the absolute path of "dir/.a.ts.info"; a relative dir
     * resolves against the working directory.
     */
    static String HiddenSuffix(String filename, String suffix) {
        File file=new File(filename);
        String dir=file.getParent();
        filename=file.getName();
        filename=String.format(".%s.%s",filename,suffix);
        file= new File(dir, filename);
        filename=file.getAbsolutePath();
        return !TextUtils.isEmpty(filename)?filename:"";
    }

    /**
     * success is not the same as a written file: an unreachable URL, an existing target and empty
     * input all report true, and message carries the detail.
     */
    static class Error{
        public boolean success;
        public String message;

        public Error(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
    /**
     * Sends the input down one of four paths after checks on name, size, storage and existing
     * files. Those paths are a direct write for data, playlist expansion, saveURLtoFile for small
     * files, or DownloadManager. Most paths hand the work to localSaver and return before it ends.
     */
    private static Error Download(DownloadManager downloader, File _localDir, String filename, String urlordata, String userAgent,boolean deletable){
        boolean isData=false;
        if(downloader!=null) {
            DownloadHelper.DownloadInfo.downloader = downloader;
        } else {
            downloader=DownloadHelper.DownloadInfo.downloader;
        }
        if(downloader ==null) return new Error(false, "No downloader defined");
        // Both inputs must be non-empty, and urlordata must have at least five characters;
        // otherwise "Empty entities" comes back with success true.
        if(!TextUtils.isEmpty(urlordata) && !TextUtils.isEmpty(filename) && urlordata.length()>=5) {
            // A first four characters of "http", in any case, mark a URL and URL-decode the name.
            // Anything else, such as data URIs or JSON text, is treated as data.
            String header=urlordata.substring(0,4);
            if(header.toLowerCase().equals("http")) {
                try {
                    filename =URLDecoder.decode(filename, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                isData=true;
            }
            HashMap<String,String> headers = new HashMap<>();
            // Example: "a:b?.ts" becomes "a_b_.ts". Only the last path part reaches here, so
            // separators inside it are replaced too.
            filename=filename.replaceAll("[:\\\\/*\"?|<>']", "_");
            // The limit applies after decoding and replacement.
            if(filename.length()>128) {
                return new Error(false, "Filename to long");
            }
            long file_size=-1;
            Map<String,List<String>> head=new HashMap<>();
            if(isData) {
                // For data, the size is the string's character count, not its decoded byte count.
                file_size=urlordata.length();
            } else {
                String cookie=DownloadInfo.mCookie!=null?DownloadInfo.mCookie.getCookie(urlordata):"";
                if(!TextUtils.isEmpty(cookie)) {
                    headers.put("Cookie",cookie);
                }
                if(!TextUtils.isEmpty(userAgent)) {
                    headers.put("User-agent",userAgent);
                }
                // The probe result, headers included, is used below for size, Content-Type and
                // Location.
                try {
                    head=getContentHeader(urlordata,headers);
                } catch (IOException e) {
                    if(!TextUtils.isEmpty(DownloadInfo.ProxyPrefix)) {
                        String proxy=DownloadInfo.ProxyPrefix+urlordata;
                        urlordata=proxy;
                        try {
                            head=getContentHeader(proxy,headers);
                        } catch (IOException ie) {
                            Log.d(TAG,"Failed to use Prefix:"+DownloadInfo.ProxyPrefix, e);
                        }
                    }
                }
                file_size=getLength(head);
            }
            // Only an unusable probe (empty map) gives -1; an error status gives 0 and goes on.
            if(file_size<0) {
                String message="Cannot download URL:"+urlordata;
                return new Error(true, message);
            }

            // Environment.getExternalStorageState(File) exists from API 21, so older systems skip
            // the mount check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(_localDir))) {
                    return new Error(false, String.format("%s is not mounted",_localDir));
                }
            }
            byte[] content = null;
            if(isData) {
                // Only image data URIs are base64-decoded; other data is written as the raw
                // string's bytes. Example: "data:image/jpeg;base64,…" saved as "pic" becomes
                // "pic.jpg".
                String pattern="^(data:)(image/.*?)(;base64,)(.*)$";
                Pattern datap= Pattern.compile(pattern);
                Matcher matcher=datap.matcher(urlordata);
                if(matcher.matches()) {
                    String type= matcher.group(2);
                    String[] typep=matcher.group(2).split("/");
                    if(typep.length>1) {
                        type=typep[1].toLowerCase();
                        type=type.equals("jpeg")?"jpg":type;
                        if(!filename.toLowerCase().endsWith(type)) {
                            filename+="."+type;
                        }
                    }
                    String data=matcher.group(4);
                    try{
                        content= Base64.decode(data.replaceAll("[^A-Za-z0-9+/]",""), Base64.DEFAULT);
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to decode base64 content", e);
                    }
                }
            }
            final File save = new File(_localDir, filename);
            // An existing target is never replaced. Example: a local 2000-byte file and a remote
            // size of 1500 gives "Smaller remote" with success false; a remote of 3000 gives
            // success true with "not downloadable".
            if(save.exists()){
                int local_size=(int)save.length();
                String message=String.format("Local %s exists and with %d and remote:%d", filename, local_size,file_size);
                if(file_size< local_size) {
                    return new Error(false, "Smaller remote:" + message);
                }
                Log.d(TAG,message);
                return new Error(true, String.format("%s is not downloadable",urlordata));
            } else {
                try {
                    // Refuses data whose text is the path of the target itself.
                    if(!urlordata.startsWith("http") && save.getCanonicalPath().equals(new File(urlordata).getCanonicalPath())) {
                        //send the local file back to the same directory
                        return new Error(false, String.format("%s exists",filename));
                    }
                } catch (IOException e) {
                }
            }
            if(!_localDir.exists()) {
                boolean rt=false;
                try {
                    // a playlist's segments run at once: another may have made it meanwhile
                    rt=_localDir.mkdirs() || _localDir.isDirectory();
                } catch (IllegalStateException e) {
                }
                if(!rt)
                    return new Error(rt, "Cannot make dir:"+_localDir.getName());
            }
            Log.d("Save:",String.format("%s -> %s",filename,urlordata));
            // Checked again after the directory step, because parallel work may have created the
            // file meanwhile.
            if(save.exists()) {
                return new Error(false,save+" Exists");
            }
            final HashMap<String, String> finalheaders = headers;

            String mimeType="";
            boolean redirected=false;
            // Headers come from the probe; for data, head stays empty, and neither key is set.
            if(!head.isEmpty()) {
                if(head.containsKey("Content-Type")) {
                    mimeType=head.get("Content-Type").get(0);
                }
                if(head.containsKey("Location")) {
                    redirected=true;
                }
            }
            // A playlist is assumed when the file name contains ".m3u8". Also when the URL text
            // contains m3u8 after at least one character, unless the probe saw a Location or an
            // MP2T Content-Type.
            final boolean m3u8=(!redirected && !mimeType.toUpperCase().contains("MP2T") && urlordata.toLowerCase().matches("^.*?.m3u8.*$")) || filename.contains(M3U8);

            // Returns success at once; the bytes are written later on localSaver.
            if(isData) {
                if (content== null) content=urlordata.getBytes();
                final byte[] finalContent = content;
                localSaver.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileOutputStream out = new FileOutputStream(save);
                            try {
                                out.write(finalContent);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },true);
                return new Error(true, "");
            }else if(m3u8 || (!deletable && file_size < threshold)) {
                // Matches names like "s00012", the form given to playlist entries below; such
                // names mark a download that belongs to an expanded playlist.
                String subdir=String.format("^%s\\d+$","s");
                // Leading dots and the last extension are removed. Example: ".video.m3u8" gives
                // "video" and "s00003.ts" gives "s00003".
                int ext_pos=filename.lastIndexOf('.');
                int dot_pos=0;
                while (filename.charAt(dot_pos)=='.') dot_pos++;
                String subfile=ext_pos>dot_pos?filename.substring(dot_pos,ext_pos):filename;
                String m3u8name=subfile+M3U8;
                final boolean singlem3u8Download = subfile.matches(subdir);
                // A worker fetches the playlist and rewrites each line. It queues a download for
                // every referenced file and then saves the rewritten text as a data string. The
                // call returns success before any of this runs.
                if(m3u8) {
                    final String finalfilename = subfile;
                    final String m3u8filename = m3u8name;
                    final String finalUrl=urlordata;
                    final DownloadManager finalDownloader=downloader;
                    localSaver.execute(new Runnable() {
                        @Override
                        public void run() {
                            String content="";
                            try {
                                JSONObject rt= getURLContent(finalUrl, finalheaders);
                                if (rt != null) content = rt.getString("data");
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(TextUtils.isEmpty(content)) {
                                return;
                            }
                            ArrayList<String> parsed = m3uDownloader.parse(content);
                            StringBuilder SBcontent=new StringBuilder();
                            try {
                                String line="";
                                URI m3u8url = new URI(finalUrl);
                                int index=0;
                                // Entries go to a folder named after the playlist. In a playlist
                                // that is itself an entry, they go to the folder holding it, named
                                // relative to the download directory.
                                String savedir=finalfilename;
                                if(singlem3u8Download) savedir=_localDir.getName();
                                for(String s:parsed) {
                                    line=s.trim();
                                    if(TextUtils.isEmpty(line)) continue;
                                    // The leading dot puts entries in a hidden folder such as
                                    // ".video/". For nested playlists, URI files and ".ts" entries
                                    // drop it.
                                    String dot= String.valueOf('.');
                                    if(line.startsWith("#")) {
                                        //renumber #EXT-X-MEDIA-SEQUENCE
                                        line=line.replaceAll("(?i)(.*?#EXT-X-MEDIA-SEQUENCE:\\s*)(\\d+)(.*$)",String.format("$1%d$3",index));
                                        // Group 2 is the quoted URI value. Example: a key line
                                        // with URI="key.bin" queues key.bin under ".video/key.bin"
                                        // and rewrites the URI to that path.
                                        String urlpattern="(^[\\s\\S]*?(?i)"+"URI="+"['\"])([^'\"]+)(['\"][\\s\\S]*$)";
                                        if(line.toUpperCase().contains("URI=")) {
                                            String uri= line.replaceAll(urlpattern,"$2");
                                            // Relative URIs resolve against the playlist URL.
                                            String urlstring=uri.toLowerCase().startsWith("http")?uri:m3u8url.resolve(uri).toString();
                                            if(singlem3u8Download) dot="";
                                            final String fwrite=String.format("%s%s%s%s",dot,savedir,"/",new File(m3u8url.resolve(uri).getPath()).getName());
                                            final String finalurl=urlstring;
                                            localSaver.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DownloadHelper.Download(finalDownloader, fwrite, finalurl);
                                                }
                                            });
                                            // Nested playlists sit beside their entries, so only
                                            // the bare file name is written.
                                            line=line.replaceAll(urlpattern,"$1"+(singlem3u8Download?new File(fwrite).getName():fwrite)+"$3");
                                        }
                                        SBcontent.append(line+"\n");
                                    } else {
                                        // Example: "seg1.ts?x=1" yields ".ts" as ext. Anything but
                                        // ".m3u8" is saved as ".ts", while a nested ".m3u8" keeps
                                        // its name and its dot.
                                        String urlstring=line.toLowerCase().startsWith("http")?line:m3u8url.resolve(line).toString();
                                        String ext=urlstring.replaceAll("(^.*?)(\\.\\w+)($|\\?.*$)","$2");
                                        // Counted before naming, so the first entry is s00001. For
                                        // playlist "video", the third entry becomes
                                        // ".video/s00003.ts".
                                        index++;
                                        if(!ext.toLowerCase().equals(M3U8)) {
                                            ext=".ts";
                                            if(singlem3u8Download) dot="";
                                        }
                                        String finalurl=urlstring;
                                        final String fwrite=String.format("%s%s%s%s%05d%s",dot,savedir,"/","s",index,ext);
                                        SBcontent.append((singlem3u8Download?new File(fwrite).getName():fwrite)+"\n");
                                        localSaver.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                DownloadHelper.Download(finalDownloader, fwrite, finalurl);
                                            }
                                        });
                                    }
                                };
                                // Looks only at the last line processed, so an end tag followed by
                                // blank lines gets a second one.
                                if(!line.toUpperCase().contains("#EXT-X-ENDLIST")) {
                                    SBcontent.append("\n" + "#EXT-X-ENDLIST" + "\n");
                                }
                                final String finalm3u8content = SBcontent.toString();
                                final String m3u8d = savedir;
                                // The rewritten playlist is saved as "video.m3u8" in the download
                                // directory, or inside savedir for a nested playlist.
                                localSaver.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String m3u8fname= m3u8filename;
                                        if(singlem3u8Download) {
                                            m3u8fname = String.format("%s/%s", m3u8d, m3u8filename);
                                        }
                                        Download(finalDownloader, m3u8fname, finalm3u8content);
                                    }
                                },true);

                            } catch (URISyntaxException e) {
                                Log.d(TAG,"Unkonwn URL:"+e);
                            }
                        };
                    });
                    return new Error(true, "");
                } else if(!singlem3u8Download){
                    final String finalUrl=urlordata;
                    localSaver.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveURLtoFile(finalUrl, finalheaders, save.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        };
                    },true);
                    return new Error(true, "");
                }
            }
            // DownloadManager writes to the target plus ".cache" as a file URI; complete later
            // renames it.
            String cachefile=new File(save.getAbsolutePath()+caching).toURI().toString();
            Uri downloadUri=Uri.parse(urlordata);
            Uri saveUri=Uri.parse(cachefile);
            DownloadManager.Request request=new DownloadManager.Request(downloadUri);
            for(String key:finalheaders.keySet()) {
                request.addRequestHeader(key, finalheaders.get(key));
            }
            // abs is the target path with the download directory prefix removed. It serves as the
            // DC name, the incacheFile key and the request description, and sDownloadDir must be
            // set by this point.
            final String dm=DownloadInfo.sDownloadDir.getAbsolutePath();
            int show=deletable?DownloadManager.Request.VISIBILITY_VISIBLE:DownloadManager.Request.VISIBILITY_HIDDEN;
            String abs=save.getAbsolutePath();
            abs=abs.replace(dm,"");
            DC currently=incache.get(urlordata);
            Date now= new Date();
            // a URL in download is queued again only to retry it, until it failed too often, or
            // when enough time has passed; the new record keeps the count of attempts
            boolean start=currently==null || (currently.retry>0 && !currently.toomanyfailure()) || now.getTime()-currently.when.getTime()>1000000;
            // 1000000 ms is about 16.7 minutes. Example: a URL queued 20 minutes ago with retry 0
            // is queued again, while one queued 5 minutes ago is refused.
            if(start) {
                // The record is stored before enqueueing, and its info file lets fromName recover
                // it later.
                DC incache0 = new DC(now,abs,file_size);
                if(currently!=null) incache0.retry=currently.retry;
                incache.put(urlordata,incache0);
                incacheFile.put(abs,urlordata);

                incache0.saveInfo(downloader,urlordata);
            } else {
                return new Error(false, "The same URL is in downloading");
            }
            // Metered networks are allowed and roaming is not. Notifications show only for
            // deletable downloads.
            request.setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setTitle(filename)
                    .setVisibleInDownloadsUi(true)
                    .setDescription(abs)
                    .setNotificationVisibility(show)
                    .setDestinationUri(saveUri);

            final DownloadManager queueManager=downloader;
            // The enqueue runs later on localSaver; the filename is returned before it happens.
            localSaver.execute(new Runnable() {
                @Override
                public void run() {
                    queueManager.enqueue(request);
                }
            },true);
        } else {
            Log.d(TAG, String.format("Empty %s %s",urlordata, filename));
            return new Error(true, "Empty entities");
        }
        return new Error(true, filename);
    }

    /**
     * Takes JSON with "url", optional "skip" in microseconds, "poster" and "auto". Returns JSON
     * holding "poster" (a file path or a PNG data URI) and/or "error".
     */
    public static String createVideoPoster(String content) {
        MediaMetadataRetriever retriever = null;
        JSONObject rt=new JSONObject();
        String error="";
        try {
            JSONObject obj = new JSONObject(content);
            String mediaurl=obj.getString("url");
            long skip=0;
            if(obj.has("skip")) {
                skip= obj.getLong("skip");
            }
            String output="";
            if(obj.has("poster")) {
                output = obj.getString("poster");
            }
            if(TextUtils.isEmpty(output) && obj.has("auto")) {

                File dir=DownloadInfo.sDownloadDir;
                if(dir != null) {
                    String filename = String.format("%s.png", mediaurl.replaceAll("[/:]+", "_"));
                    output = new File(dir, filename).getCanonicalPath();
                }
            }
            retriever = new MediaMetadataRetriever();
            // The header-map form, needed for remote URLs, exists from API 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                retriever.setDataSource(mediaurl, new HashMap<String, String>());
            else
                retriever.setDataSource(mediaurl);
            // A missing frame makes compress throw below, which ends up as "error".
            Bitmap bitmap= retriever.getFrameAtTime(skip);
            // With no output path, the image is returned inline as base64 PNG.
            if(!TextUtils.isEmpty(output)) {
                FileOutputStream out=new FileOutputStream(output);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } else {
                ByteArrayOutputStream out= new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                output=String.format("data:image/png;base64,%s", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
            }
            rt.put("poster",output);
        } catch (JSONException e) {
            Log.e(TAG, "Wrong input from:"+content, e);
            error=e.getLocalizedMessage();
        } catch (Exception e) {
            error=e.getLocalizedMessage();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.d(TAG, "Cannot release the retriever", e);
                }
            }
        }
        // An error is added next to whatever "poster" was already set.
        if(!TextUtils.isEmpty(error)) {
            try {
                rt.put("error", error);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return rt.toString();
    }
}
