/*
 * Keeps the app's configuration alive across activity restarts and process deaths by mirroring the
 * instance-state Bundle into the activity's private SharedPreferences. On save, settings.saveState
 * first copies every static setting into the outgoing Bundle. Each Bundle entry is then encoded as
 * a string and written to preferences. On create or restore, every stored preference is decoded
 * back into the Bundle and settings.loadState copies the values into the static fields. Empty ad
 * and cast IDs then fall back to string resources, and applySettings pushes them into the ad and
 * cast components. The static settings fields are process-wide state shared with the rest of the
 * app, and the lifecycle methods record the last callback name in settings.currentState.
 */
package com.meltemex.shortcut;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.meltemex.admob_rewarded;
import com.meltemex.cast.player.CastOptionsProvider;
import com.meltemex.localStreamer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class WebviewSaver {
    /**
     * Owning activity; supplies the preferences store, the string resources and the streamer
     * start.
     */
    FullscreenActivity ctx = null;
    /**
     * Private preferences of ctx, holding one string per saved Bundle key.
     */
    SharedPreferences states = null;

    public WebviewSaver(FullscreenActivity _ctx, Bundle savedInstanceState){
        ctx = _ctx;
        states = ctx.getPreferences(Context.MODE_PRIVATE);
        // Restores at once, so the static settings are loaded as soon as the saver is constructed.
        this.onCreate(savedInstanceState);
    }

    static final String TAG = "WebviewSaver";
    /**
     * Size limit for stored byte arrays: encode compares it with the raw byte length, decode with
     * the length of the stored text including the prefix.
     */
    static final int MAXLEN = 150000;
    /**
     * Matches Class.getSimpleName() of a byte array, and also serves as the marker prefix that
     * tells decode a stored string holds Base64 bytes.
     */
    final String bytearray = "byte[]";
    /**
     * Turns a Bundle value into the string kept in preferences: byte arrays become the marker plus
     * unwrapped Base64, for example {1,2,3} becomes "byte[]AQID"; anything else is stored as its
     * toString() text, so a Boolean true becomes "true" and is later read back as text.
     */
    String encode(Object obj){
        String ret = "";
        if(obj == null) return "";
        String classname = obj.getClass().getSimpleName();
        switch (classname){
            case bytearray:
                byte[] byt = (byte[])obj;
                // Arrays of MAXLEN bytes or more yield "", which decode turns into null, so
                // restoreState skips that key.
                if(byt.length < MAXLEN)
                    ret = bytearray + Base64.encodeToString(byt, Base64.NO_WRAP);
                break;
            default:
                ret = obj.toString();
                break;
        }

        return ret;
    }

    /**
     * Reverses encode: null or empty text gives null, marker-prefixed text is Base64-decoded to a
     * byte array, and other text is returned unchanged as a String.
     */
    Object decode(String str){
        Object ret = null;
        if(TextUtils.isEmpty(str)) return ret;
        if(str.startsWith(bytearray)){
            // The limit is on the stored text, and Base64 grows data by a third, so for example a
            // 120000-byte array (160000 characters plus the prefix) decodes to null.
            if(str.length() < MAXLEN)
                ret = Base64.decode(str.substring(bytearray.length()), Base64.NO_WRAP);
        }else if (!TextUtils.isEmpty(str))
            ret = str;
        return ret;
    }

    /**
     * Writes the settings into oldState first so they are persisted alongside whatever the
     * activity already put there, then stores each key as a string and commits the whole batch
     * with a single apply().
     */
    void saveState(Bundle oldState){
        if(oldState == null) return;
        settings.saveState(oldState);
        SharedPreferences.Editor editor = states.edit();
        Set<String> keys = oldState.keySet();
        for (String k : keys){
            // Nested Bundles, Parcelables and other objects are kept only as their toString()
            // text, so they come back as plain strings.
            Object obj = oldState.get(k);
            String val = encode(obj);
            if(val !=null)
                editor.putString(k, val);
        }
        editor.apply();
    }

    void Launch(){
        ctx.Launch(true);
        ctx.loadMenuPage("*");
    }

    /**
     * Rebuilds oldState from preferences: every stored entry is decoded and put back as a byte
     * array or a String, so booleans saved earlier arrive as "true" or "false" text that
     * settings.setBoolean parses. Keys already in oldState are overwritten by the stored values.
     */
    private void restoreState(Bundle oldState){
        if(oldState == null) return;
        Map<String,?> keys = states.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            // saveState stores every key with putString, so each entry is read back as text.
            Object ret = decode(states.getString(entry.getKey(),""));
            if(ret == null) continue;
            String classname = ret.getClass().getSimpleName();
            switch (classname){
                case bytearray:
                    oldState.putByteArray(entry.getKey(), (byte[]) ret);
                    break;
                default:
                    oldState.putString(entry.getKey(), ret.toString());
                    break;
            }
        }
        // Kept aside because loadState replaces sLastURL with the stored value, or "" when none is
        // stored; a non-empty in-memory URL is put back afterwards and wins over the stored one.
        String sLast = settings.sLastURL;
        settings.loadState(oldState);

        // Empty IDs, for example on a first launch with nothing stored, fall back to string
        // resources; this has to happen before applySettings so the components receive these IDs.
        if(TextUtils.isEmpty(settings.s_adid)) settings.s_adid = ctx.getString(R.string.admob_ad_app_id);
        if(TextUtils.isEmpty(settings.s_bannerid)) settings.s_bannerid = ctx.getString(R.string.banner_ad_unit_id);
        if(TextUtils.isEmpty(settings.s_videoid)) settings.s_videoid = ctx.getString(R.string.video_ad_unit_id);
        if(TextUtils.isEmpty(settings.s_castid)) settings.s_castid = ctx.getString(R.string.app_id);

        settings.applySettings();

        if(!TextUtils.isEmpty(sLast))
            settings.sLastURL = sLast;
    }

    /**
     * A null Bundle is swapped for an empty one because restoreState returns early on null; this
     * way a fresh start still loads everything from preferences.
     */
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        restore(savedInstanceState);

        // streamer holds the value just restored, so the local streamer restarts whenever the last
        // saved settings had it on.
        if(settings.streamer) ctx.startStreamer();
        settings.currentState = "onCreate";
    }

    private void restore(Bundle savedInstanceState){
        restoreState(savedInstanceState);
    }

    /**
     * Fills outState and persists it; the state label is only set when a Bundle was given.
     */
    protected void onSaveInstanceState(Bundle outState){
        if(outState != null) {
            saveState(outState);
            settings.currentState = "onSave";
        }
    }

    /**
     * These lifecycle hooks only record the callback name in settings.currentState, except
     * onResume, which also restarts the streamer when enabled, and onDestroy, which also logs.
     */
    protected void onStop() {
        settings.currentState = "onStop";
    }
    protected void onPause() {
        settings.currentState = "onPause";
    }

    /**
     * Reloads preferences into the given Bundle and the static settings; unlike onCreate, a null
     * Bundle loads nothing and only the label changes.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        restore(savedInstanceState);
        settings.currentState = "onRestore";
    }

    protected void onResume() {
        if(settings.streamer) ctx.startStreamer();
        settings.currentState = "onResume";
    }

    protected void onDestroy() {
        Log.d(TAG, "Destroying");
        settings.currentState = "onDestroy";
    }

    /**
     * Static, process-wide holder of the app's settings: the T_ constants are the Bundle and
     * preference keys, and the other fields are the live values read elsewhere.
     */
    static class settings{
        final static String T_ONLYHOME= "onlyhome";
        final static String T_HEADERPATTERN= "headerpattern";
        final static String T_DownloadDir= "downloaddir";
        static final String T_PREFIX= "prefix";
        static final String T_SAFESITE= "safesite";
        static final String T_HOME= "home";
        static final String T_REF= "Referer";
        static final String T_INTRO= "intro";
        static final String T_PLAYERPAGE= "playerpage";
        static final String T_POLICY= "policy";
        static final String T_DUMBCLASS= "cdumb";
        static final String T_AUTOHIDE= "autohide";
        static final String T_MENU= "menu";
        static final String T_NOREF= "noref";
        static final String T_CHANGEMENU = "changemenu";
        static final String T_ANDROIDID = "androidid";
        static final String T_USEZOOM = "usezoom";
        static final String T_lib = "lib";
        static final String T_MAXIDLE = "maxidle";
        static final String T_JSSITES = "jssites";
        static final String T_VIDEOADID = "vadid";
        static final String T_NOAPPLETV = "noappletv";
        static final String T_streamer = "stream";
        static final String T_noMenu = "noMenu";
        static final String T_ADID = "adid";
        static final String T_BANNERID = "bannerid";
        static final String T_CASTID = "castid";
        static final String T_VIDEOGAP = "videogap";
        static final String T_VIDEOSHOWN = "videoshown";
        static final String T_COOKIE = "cookie";
        static final String T_LASTURL = "LastURL";
        static final String T_enableTracking = "tracking";
        public static final String T_InstallReferer = "installReferer";
        static final String T_SITES = "sites";
        static final String T_FULLSCREEN = "fullscreen";
        public static String HOMEPAGE = "";
        public static String MENUPAGE = "";
        public static String sJSSites = "";
        public static String sPolicies = "";
        public static String sSafeSite;
        public static String sPlayerPage = "";
        public static String sPrefix;
        public static String autohide = "0";
        public static String sReferer = "";
        public static String defaultCookie = "";
        public static String androidId;
        public static String sfullscreen = "yes";
        public static String sMenuSchema = "";
        public static String maxidle = "";
        public static String sDownloadDir = "";
        public static String sDownloadSchema = "";
        public static String sDumb = "";
        public static String noMenu = "false";
        public static String intro = "";
        public static String s_adid = "";
        public static String s_bannerid = "";
        public static String s_castid = "";
        public static String s_videoid = "";
        public static boolean noappletv = true;
        public static boolean norefcheck = false;
        public static boolean onlyhome = false;
        public static boolean changemenu = true;
        public static boolean usezoom = false;
        public static boolean streamer = false;
        public static boolean tracking = true;
        public static String currentState = "";
        public static String keepua = "";
        public static boolean viewAction = false;
        public static boolean blockPopup = true;
        public static boolean intercept = true;
        public static boolean notitlebarinfullscreen = false;
        public static String pHeaderPattern= "";
        public static String installReferer = "";
        public static String sSites;
        public static String sLastURL;
        public static String library = "";
        /**
         * isAlwaysFull is true only when sfullscreen equals "always"; the default "yes" and any
         * other value give false.
         */
        private final static  String alwaysfull = "always";
        public static boolean isAlwaysFull(){
            return sfullscreen.equals(alwaysfull);
        }
        public static void setAlwaysFull(){
            sfullscreen = alwaysfull;
        }

        /**
         * Puts every field under its T_ key, but writes the video gap, last-shown value and
         * maxidle only when set, so a gap of 0 or an empty maxidle leaves no key at all.
         */
        static void saveState(Bundle oldState){
            if(oldState!=null) {
                oldState.putBoolean(T_USEZOOM, usezoom);
                oldState.putBoolean(T_ONLYHOME, onlyhome);
                oldState.putString(T_InstallReferer, installReferer);
                oldState.putString(T_noMenu, noMenu);
                oldState.putBoolean(T_NOAPPLETV, noappletv);
                oldState.putBoolean(T_CHANGEMENU, changemenu);
                oldState.putBoolean(T_NOREF, norefcheck);
                oldState.putBoolean(T_streamer, streamer);
                oldState.putBoolean(T_enableTracking, tracking);
                oldState.putString(T_AUTOHIDE, autohide);
                oldState.putString(T_ANDROIDID, androidId);
                oldState.putString(T_SAFESITE, sSafeSite);
                oldState.putString(T_SITES, sSites);
                oldState.putString(T_JSSITES, sJSSites);
                oldState.putString(T_LASTURL, sLastURL);
                oldState.putString(T_HEADERPATTERN, pHeaderPattern);
                oldState.putString(T_PLAYERPAGE, sPlayerPage);
                oldState.putString(T_COOKIE, defaultCookie);
                oldState.putString(T_HOME, HOMEPAGE);
                oldState.putString(T_MENU, MENUPAGE);
                oldState.putString(T_POLICY, sPolicies);
                oldState.putString(T_lib, library);
                oldState.putString(T_REF, sReferer);
                oldState.putString(T_FULLSCREEN, sfullscreen);
                oldState.putString(T_DownloadDir, sDownloadDir);
                oldState.putString(T_INTRO, intro);
                oldState.putString(T_VIDEOADID, s_videoid);
                oldState.putString(T_ADID, s_adid);
                oldState.putString(T_BANNERID, s_bannerid);
                oldState.putString(T_CASTID, s_castid);
                String vshown = admob_rewarded.lastshown;
                // Unboxed in the comparison below; a gap of 30, for example, is written as the
                // string "30".
                Long vgap = admob_rewarded.videogap;

                if(vgap > 0)
                    oldState.putString(T_VIDEOGAP, String.format("%d", vgap));
                if(!TextUtils.isEmpty(vshown))
                    oldState.putString(T_VIDEOSHOWN, vshown);
                if(!TextUtils.isEmpty(maxidle))
                    oldState.putString(T_MAXIDLE, maxidle);
            }
        }

        /**
         * Uses "" as the default.
         */
        private static String getString(Bundle savedInstanceState, String key){
            return getString(savedInstanceState, key, "");
        }

        /**
         * A missing key, a null value or a null bundle give dft.
         */
        private static String getString(Bundle savedInstanceState, String key, String dft){
            String ret = dft;
            if(savedInstanceState!=null){
                String tmp= savedInstanceState.getString(key, null);
                if(tmp!=null) ret = tmp;
            }
            return ret;
        }

        // Sets the named static boolean field from the bundle value, if present
        private static void setBoolean(Bundle savedInstanceState, String key, String name){
            try {
                // getField finds only public fields, and setBoolean needs a boolean field; a
                // misspelt name is printed as a NoSuchFieldException and the field keeps its
                // value.
                Field field = settings.class.getField(name);
                String tmp = getString(savedInstanceState, key);
                if (!TextUtils.isEmpty(tmp)) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // non-empty text, such as "yes", sets false.
                    field.setBoolean(null, Boolean.valueOf(tmp));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        /**
         * Booleans, noMenu, autohide and sfullscreen keep their current value when the key is
         * missing; every other string field is reset to "".
         */
        static void loadState(Bundle savedInstanceState){
            // Booleans are set by field name through reflection, so each name string must match a
            // field declared above exactly.
            setBoolean(savedInstanceState, T_USEZOOM, "usezoom");
            setBoolean(savedInstanceState, T_ONLYHOME, "onlyhome");
            setBoolean(savedInstanceState, T_NOREF, "norefcheck");
            setBoolean(savedInstanceState, T_streamer, "streamer");
            setBoolean(savedInstanceState, T_enableTracking, "tracking");
            setBoolean(savedInstanceState, T_CHANGEMENU, "changemenu");
            setBoolean(savedInstanceState, T_NOAPPLETV, "noappletv");

            installReferer = getString(savedInstanceState, T_InstallReferer);
            noMenu = getString(savedInstanceState, T_noMenu, noMenu);
            autohide = getString(savedInstanceState, T_AUTOHIDE, autohide);
            intro = getString(savedInstanceState, T_INTRO);
            androidId = getString(savedInstanceState, T_ANDROIDID);
            sSafeSite = getString(savedInstanceState, T_SAFESITE);
            sSites = getString(savedInstanceState, T_SITES);
            sJSSites = getString(savedInstanceState, T_JSSITES);
            sLastURL = getString(savedInstanceState, T_LASTURL);
            pHeaderPattern = getString(savedInstanceState, T_HEADERPATTERN);
            sPlayerPage = getString(savedInstanceState, T_PLAYERPAGE);
            defaultCookie = getString(savedInstanceState, T_COOKIE);
            HOMEPAGE = getString(savedInstanceState, T_HOME);
            MENUPAGE = getString(savedInstanceState, T_MENU);
            sPolicies = getString(savedInstanceState, T_POLICY);
            library = getString(savedInstanceState, T_lib);
            sReferer = getString(savedInstanceState, T_REF);
            sfullscreen = getString(savedInstanceState, T_FULLSCREEN, sfullscreen);
            sDownloadDir = getString(savedInstanceState, T_DownloadDir);
            sDumb = getString(savedInstanceState, T_DUMBCLASS);
            s_adid = getString(savedInstanceState, T_ADID);
            s_bannerid = getString(savedInstanceState, T_BANNERID);
            s_videoid = getString(savedInstanceState, T_VIDEOADID);
            s_castid = getString(savedInstanceState, T_CASTID);
            // Becomes "" when the key is missing.
            admob_rewarded.lastshown = getString(savedInstanceState, T_VIDEOSHOWN);
            String gap = getString(savedInstanceState, T_VIDEOGAP);

            // Mirrors the flag just loaded into the activity's own static copy.
            FullscreenActivity.noappletv = noappletv;
            try {
                // A missing gap arrives as "", which makes parseLong throw; the exception is
                // logged and videogap keeps its previous value.
                admob_rewarded.videogap = Long.parseLong(gap);
            }catch (NumberFormatException e){
                Log.e(TAG, "Format error ignored:"+ gap);
            }

            // maxidle reaches localStreamer only when non-empty and numeric: "600" sets 600, while
            // "abc" is logged and ignored.
            maxidle = getString(savedInstanceState, T_MAXIDLE);
            if(!TextUtils.isEmpty(maxidle)){
                try {
                    localStreamer.setMaxidle(Long.parseLong(maxidle));
                }catch (NumberFormatException e){
                    Log.d(TAG, "Wrong format of maxidle:"+ maxidle);
                }
            }
        }
        /**
         * True when either the device ID or the home page is non-empty.
         */
        static boolean isValid(){
            return !TextUtils.isEmpty(androidId) || !TextUtils.isEmpty(HOMEPAGE);
        }

        /**
         * Pushes only non-empty IDs, so an empty one leaves the component's current ID in place.
         */
        public static void applySettings(){
            if(!TextUtils.isEmpty(s_adid)) admob_rewarded.AppId = s_adid;
            if(!TextUtils.isEmpty(s_videoid)) admob_rewarded.VideoAdId = s_videoid;
            if(!TextUtils.isEmpty(s_castid)) CastOptionsProvider.setCastAppId(s_castid);
        }
    }
}
