/*
 * Tracks whether media can be played on a Cast receiver or on a LAN TV reached through
 * AllConnectPlugins, and keeps the options menu in step with that state. onResume adds the cast
 * state listener, the session listener and the TV callback, and onPause removes them again. Those
 * listeners update mCastSession, hasChromeCast and hasConnectable and then invalidate the menu, so
 * changeMenu reruns and sets the queue and TV items' visibility. When a session starts or resumes,
 * a RemoteMediaClient callback is registered that reports each media event by name through
 * updateEvent. In TV UI mode onCreate returns early, so none of the cast or TV wiring is built.
 */
package com.meltemex.cast.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.meltemex.AllConnectPlugins;
import com.meltemex.baseActivity;
import com.meltemex.cast.player.queue.ui.QueueListViewActivity;
import com.connectsdk.device.ConnectableDevice;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Locale;

public class CastBaseActivity extends baseActivity {

    /**
     * Set to this in onCreate so the Runnable in showIntroductoryOverlay can hand the activity to
     * the overlay builder.
     */
    private CastBaseActivity myself;
    private static final String TAG = "CastBaseActivity";

    private Toolbar mToolbar;

    private CastContext mCastContext;
    private CastStateListener mCastStateListener;


    /**
     * Created once per activity; the same instance that onResume adds is the one onPause removes,
     * which removal depends on.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();
    /**
     * Set when a session starts or resumes, and in onResume from the session manager; cleared on
     * session end only when the ended session is this one.
     */
    protected CastSession mCastSession;
    /**
     * Static, so it is shared by every instance; when empty, showIntroductoryOverlay falls back to
     * the introducing_cast string resource.
     */
    protected static String introduction = "";

    /**
     * Static and true by default, so onCreate skips enableAppleTV and the TV menu item stays
     * hidden unless the flag is cleared before the activity starts.
     */
    public static boolean noappletv=true;

    private IntroductoryOverlay mIntroductoryOverlay;
    protected MenuItem mediaRouteMenuItem;
    protected MenuItem mQueueMenuItem;
    protected MenuItem mTVMenuItem;

    /**
     * Forwards each RemoteMediaClient event to updateEvent as a short name, so a subclass handles
     * all media events in one place.
     */
    protected class MyRemoteMediaClientListener extends RemoteMediaClient.Callback {
        @Override
        public void onStatusUpdated() {
            updateEvent("statusUpdated");
        }

        @Override
        public void onMetadataUpdated() {
            updateEvent("metadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {
            updateEvent("queueStatusUpdated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            updateEvent("preloadStatusUpdated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            updateEvent("sendingRemoteMediaRequest");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            updateEvent("adBreakStatusUpdated");
        }
    }
    
    /**
     * Single sink for events from both the media client callback and the session listener; it only
     * logs here, and a subclass can override it to react.
     */
    public void updateEvent(String Event)
    {
        Log.d(TAG,"Received, Event:"+Event);
    }

    /**
     * One instance per activity, so the object unregistered in setMediaCallback(false) is the same
     * one that was registered.
     */
    protected MyRemoteMediaClientListener mediaClientListener = new MyRemoteMediaClientListener();

    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Unregisters from the held session's client before the field is cleared below.
            setMediaCallback(false);
            updateEvent("sessionEnded");
            // An end report for some other session leaves the held session in place.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // Rebuilds the menu so changeMenu can hide the queue item now that no session is held.
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // setMediaCallback(true) reads the session manager's current connected session, so the
            // registration does not depend on mCastSession being assigned first.
            setMediaCallback(true);
            updateEvent("sessionResumed");
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            updateEvent("sessionStarted");
            setMediaCallback(true);
            mCastSession = session;

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            updateEvent("sessionStarting");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            // Only logged; mCastSession and the menu are left unchanged.
            updateEvent("sessionStartedFailed");
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }

    //////////////////////////////////////////////////////////////////
    // Internal functions
    //////////////////////////////////////////////////////////////////

    private void refreshMenu()
    {
        // Posts the invalidation to the UI thread so callers on any thread can trigger a menu
        // rebuild.
        runOnUiThread(new Runnable() {
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    // determine whether there is a  playable device, via Chromecast or Lan AppleTV.

    protected boolean isDeviceConnected()
    {
        // A session that is still connecting already counts, so the queue item appears before the
        // connection completes; otherwise the plugin's connection state decides.
        if (mCastSession!=null && (mCastSession.isConnected()||mCastSession.isConnecting()))
        {
            return true;
        } else if (allConnectPlugins!= null && allConnectPlugins.isConnected())
        {
            return true;
        }
        return false;
    }

    // ChromeCast callback register
    private void setMediaCallback(Boolean set){
        // The callback leaves the client of the session it was registered with, even once that
        // session is no longer connected.
        RemoteMediaClient rc = set || mCastSession == null ? getRemoteMediaClient() : mCastSession.getRemoteMediaClient();
        // Null when no connected session exists, in which case nothing is registered or
        // unregistered.
        if (rc != null) {
            if (!set) {
                rc.unregisterCallback(mediaClientListener);
            } else {
                rc.registerCallback(mediaClientListener);
            }
        }
    }

    // get current Remote Media client
    protected RemoteMediaClient getRemoteMediaClient() {
        // Asks the shared CastContext instead of mCastSession, so the result follows the session
        // manager even if the field lags behind.
        SessionManager sm = CastContext.getSharedInstance(this).getSessionManager();
        CastSession session = sm.getCurrentCastSession();
        if (session != null && session.isConnected()) {
            return session.getRemoteMediaClient();
        } else {
            Log.w(TAG, "Trying to get a RemoteMediaClient when no CastSession is started.");
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////
    // the below line is for being inherited by other AppleTV plugin related class
    ///////////////////////////////////////////////////////////////////
    public AllConnectPlugins allConnectPlugins;

    /**
     * True once the plugin has found at least one device; set by enableAppleTV and onDevice, and
     * recomputed when the cast state reports no devices.
     */
    protected boolean hasConnectable=false;
    /**
     * True for every cast state other than NO_DEVICES_AVAILABLE, including not connected,
     * connecting and connected.
     */
    protected boolean hasChromeCast=false;
    /**
     * Set in onCreate; onResume and onPause skip all listener work when it is true.
     */
    protected boolean isAndroidTV=false;

    /**
     * Creates the plugin only once; a second call while it exists does nothing, and hasConnectable
     * reflects the devices available at creation.
     */
    public void enableAppleTV(){
       if (allConnectPlugins==null)
       {
           allConnectPlugins = new AllConnectPlugins(this, new Bundle());
           hasConnectable=allConnectPlugins.getAvailableDevices().size()>0;
           addPlugins(allConnectPlugins);
       }
    }
    /**
     * Stops the plugin and drops it so a later enableAppleTV builds a new one; while it is null
     * changeMenu leaves the TV item alone.
     */
    public void disableAppleTV(){
        if (allConnectPlugins!=null) {
            allConnectPlugins.stop();
            allConnectPlugins = null;
        }
    }

    /**
     * Built in onCreate outside TV mode, added to the plugin in onResume and removed in onPause.
     */
    protected AllConnectPlugins.device_connect_callback TVCallback;

    public class TVCallbackClass implements AllConnectPlugins.device_connect_callback {
        public void onDisconnect(Object deviceid){
            refreshMenu();
        }
        public void onDevice(Object dev) {
            // Check and set under the callback's lock, so only the first reported device triggers
            // a menu refresh and later devices do not.
            synchronized (this) {
                if (!hasConnectable) {
                    hasConnectable = true;
                    refreshMenu();
                }
            }
        }
        public void onVideoClosed(Object status){
        }
        public void onFail(Object error)
        {
            refreshMenu();
        }
        public void onSuccess(Object status){
            if (allConnectPlugins!=null){
                // After a TV connection succeeds, tells the plugin whether a Chromecast is
                // available, as the cast state listener does.
                allConnectPlugins.Disable(hasChromeCast);
            }
            refreshMenu();
        }
        public void onError(Object status){}
        public void onSeek(Object status){}
        public void onDuration(Object status){}
        public void onPosition(Object Status){}
        public void onMediaInfo(Object info){}
        public void onPlay(Object status){}
        public void onPaused(Object status){}
        public void onPlayState(Object status){}
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myself = this;

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Returning here leaves mCastContext, mCastStateListener and TVCallback null, which is why
        // the lifecycle methods test isAndroidTV.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running in TV mode");
            isAndroidTV=true;
            return;
        }

        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState)
            {
                // Example: state NO_DEVICES_AVAILABLE clears hasChromeCast and recounts plugin
                // devices; state NOT_CONNECTED sets hasChromeCast to true.
                if (newState == CastState.NO_DEVICES_AVAILABLE) {
                    hasChromeCast = false;
                    hasConnectable= allConnectPlugins!=null && allConnectPlugins.getAvailableDevices().size() > 0;
                }
                else {
                    hasChromeCast=true;
                }
                if (allConnectPlugins!=null){
                    allConnectPlugins.Disable(hasChromeCast);
                }
                refreshMenu();
            }
        };

        // Kept for listener registration in onResume and volume key handling in dispatchKeyEvent.
        mCastContext = CastContext.getSharedInstance(this);

        // AppleTV connector
        TVCallback = new TVCallbackClass();
        // TVCallback exists regardless of this flag, so onResume can add it if enableAppleTV is
        // called later.
        if (!noappletv) {
            enableAppleTV();
        }

    }

    /**
     * Subclasses can override this and getRouteId; onCreateOptionsMenu inflates this menu and
     * initMenu looks up the route item by getRouteId.
     */
    protected int getMenuId()
    {
        return R.menu.browse;
    }

    protected int getRouteId()
    {
        return R.id.media_route_menu_item;
    }

    void initMenu(Menu menu)
    {
        // The Cast framework wires the media route button to the menu item with the route id and
        // returns that item.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                        menu,
                        getRouteId());

        mQueueMenuItem = menu.findItem(R.id.action_show_queue);
        mTVMenuItem = menu.findItem(R.id.action_show_TV);
        // Initial visibility only; changeMenu narrows it further once the plugin exists.
        mTVMenuItem.setVisible(!CastBaseActivity.noappletv);
    }

    void changeMenu()
    {
        if (mQueueMenuItem != null) {
            // visible when any playable device is connected
            mQueueMenuItem.setVisible(isDeviceConnected());
        }

        // Without a plugin the TV item keeps the visibility initMenu gave it.
        if (mTVMenuItem != null && allConnectPlugins != null) {
            ConnectableDevice tv = allConnectPlugins.getTv();
            boolean connected = tv != null && tv.isConnected();
            int id = connected? R.drawable.mr_ic_media_route_on_holo_dark:R.drawable.ic_mr_button_connecting_02_dark;
            mTVMenuItem.setIcon(id);

            // The title stays empty unless a TV is connected.
            String name="";
            if (connected) {
                name = tv.getFriendlyName();
            }
            mTVMenuItem.setTitle(name);
            // Example: no Chromecast, cast button hidden, a TV device found and noappletv false
            // gives a visible TV item; any one failing hides it.
            mTVMenuItem.setVisible(! hasChromeCast
                                         && !mediaRouteMenuItem.isVisible()
                                         && hasConnectable
                                         && !CastBaseActivity.noappletv
            );
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflation must come first because initMenu finds the items by id in the inflated menu.
        getMenuInflater().inflate(getMenuId(), menu);
        initMenu(menu);
        changeMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu, so each listener's menu refresh lands here.
        changeMenu();
        return super.onPrepareOptionsMenu(menu);
    }

         /**
          * Acts only when a Chromecast is available; "cast" passes the route item through
          * onOptionsItemSelected, which hands it to super since it is neither the queue nor the TV
          * item.
          */
         public void castAction(String action)
        {
            if (hasChromeCast)
            {
                if ("queue".equals(action)) {
                    // show the queue activity
                    startQueue();
                } else if ("cast".equals(action)) {
                    onOptionsItemSelected(mediaRouteMenuItem);
                } else if ("expand".equals(action)) {
                    // nothing is done for expand
                }
            }
        }

        protected void startQueue(){
            final Intent i = new Intent(this, QueueListViewActivity.class);
            startActivity(i);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            // The queue item goes to startTVQueue, which prefers the TV over a Cast session.
            if (id == R.id.action_show_queue)
            {
                startTVQueue();
                return true;
            }
            // Items other than the queue and the TV go to super, home/up among them.
            if (id == mTVMenuItem.getItemId()) {
                if (allConnectPlugins!=null) {
                    // Toggles the TV connection; the outcome arrives through TVCallback, whose
                    // onSuccess and onFail refresh the menu.
                    allConnectPlugins.hConnectToggle();
                }
                return true;
            }
            return super.onOptionsItemSelected(item);

        }

        protected void startTVQueue(){
            // A TV held by the plugin wins; with neither a TV nor a connected session nothing
            // starts.
            if (allConnectPlugins!=null && allConnectPlugins.getTv()!=null ) {
                final Intent i = startBrowserForTV(this,allConnectPlugins.TMPlayer.getWhichMedia());
                startActivity(i);
            } else if (mCastSession!=null && mCastSession.isConnected())
            {
                startQueue();
            }
        }
        /**
         * The media cache value travels to VideoBrowserActivity as the "b_cache" extra.
         */
        public static Intent startBrowserForTV(Context context,int mediacache) {
            final Intent i = new Intent(context, VideoBrowserActivity.class);
            i.putExtra("b_cache", mediacache);
            return i;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent ev) {
            // Volume keys are offered to CastContext first; anything it does not consume goes
            // through normal dispatch.
            if ((mCastContext != null && mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(ev))
                    || super.dispatchKeyEvent(ev)) {
                return true;
            }
            return false;
        }

    /**
        Language Setting
         ----------------
         Returns the country
         @param lang - should be value pair in ISO format like zh, en...

    */

    public String setLocale(String lang) {
        // Updates both the process default locale and the base context's resources; with a
        // language-only tag such as "zh" the returned country is empty.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        return config.locale.getCountry();
    }

    @Override
    protected void onResume() {
        // In TV mode the cast context and listeners were never built, so all of this is skipped.
        if (!isAndroidTV) {
            if (mCastContext != null) {
                mCastContext.addCastStateListener(mCastStateListener);
                mCastContext.getSessionManager().addSessionManagerListener(
                        mSessionManagerListener, CastSession.class);
            }
            if (allConnectPlugins != null) {
                allConnectPlugins.addListener(TVCallback);
            }
            // Picks up a session that began while no session listener was registered, such as
            // before this activity resumed.
            if (mCastSession == null) {
                mCastSession = CastContext.getSharedInstance(this).getSessionManager()
                        .getCurrentCastSession();
            }
            // Applies the state at once rather than waiting for the next menu invalidation.
            changeMenu();
        }
        super.onResume();
    }

    /**
     * A session still connected keeps no callback into this finished activity.
     */
    @Override
    protected void onDestroy() {
        // With mCastSession set, setMediaCallback(false) unregisters from that session's own
        // client.
        if (mCastSession != null) setMediaCallback(false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume so no listener outlives the visible period; skipped in TV mode for the
        // same reason.
        if (!isAndroidTV) {
            if (mCastContext != null) {
                mCastContext.removeCastStateListener(mCastStateListener);
                mCastContext.getSessionManager().removeSessionManagerListener(
                        mSessionManagerListener, CastSession.class);
            }
            if (allConnectPlugins != null) {
                allConnectPlugins.removeListener(TVCallback);
            }
        }
        super.onPause();
    }

    //////////////////////////////////////////////////////////////////
    // End of lifecircle processing
    /////////////////////////////////////////////////////////////////

     public void showIntroductoryOverlay() {
        // Removes any overlay still shown before a new one is built.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        // The overlay is anchored to the cast button, so it is only built while that item is
        // visible.
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            final String intro = TextUtils.isEmpty(introduction) ? getString(R.string.introducing_cast) : introduction;
            // new Handler() binds to the calling thread's looper, so the overlay is built in a
            // later message pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            myself, mediaRouteMenuItem)
                            .setTitleText(intro)
                            .setOverlayColor(R.color.primary)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            // Cleared on dismissal so the next call does not try
                                            // to remove an overlay that is already gone.
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }


}
