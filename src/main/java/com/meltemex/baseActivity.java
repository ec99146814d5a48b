/*
 * Base activity that forwards its lifecycle and permission callbacks to plugin objects by method
 * name through reflection. It also manages a local streaming service and a TV player service,
 * which it both binds and starts. It can take resources, the content resolver, the application
 * context and the AppCompat delegate from another activity. Plugins registered with addPlugins are
 * called in order by callAll through call, and a plugin lacking the method is skipped with a log
 * entry. For the streamer, startStreamer binds; the connection callback stores the service and
 * starts it with address, port, root folder and icon extras; stopStreamer unbinds and stops it.
 * onCreate sets debug_mode for debuggable apps on KitKat or later.
 */
package com.meltemex;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.meltemex.cast.player.R;
import com.meltemex.cast.player.utils.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class baseActivity extends AppCompatActivity {

    /**
     * Becomes true only in onCreate, and only for a debuggable app on KitKat or later.
     */
    public boolean debug_mode = false;


    public boolean appPaused=false;

    /**
     * Must be set before the streamer service starts, because its absolute path is passed as the
     * "Root" extra.
     */
    public static File sDownloaddir;
    static final String TAG="BaseActivity";
    /**
     * True between the streamer's onServiceConnected and the next unbind or disconnect. It decides
     * whether startStreamer, stopStreamer and onStop touch the binding.
     */
    boolean bStreamerConnected=false;
    private localStreamer streamerService;
    int streamerPort=11013;
    boolean bPlayerConnected=false;
    private TVPlayerService tvPlayerService;
    protected int launcherIcon=0;
    /**
     * Plugins in the order they were added. callAll walks this order, or its reverse.
     */
    protected List<Object> innerObjects = new ArrayList<>();
    /**
     * 0.5625 is 9/16, the height-to-width ratio of the fullscreen view.
     */
    private final float mAspectRatio = 0.5625F;
    /**
     * Non-positive ports are ignored, so setStreamerPort(0) just returns the current port.
     */
    public int setStreamerPort(int port){
        if(port>0){
            this.streamerPort= port;
        }
        return this.streamerPort;
    }
    /**
     * Returns the text "NULL" when there is no connectivity manager or no active network.
     */
    public String getNetType(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return "NULL";
        }

        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return activeNetworkInfo!=null?activeNetworkInfo.getTypeName():"NULL";
    }
    /**
     * When not fullscreen, the view is display width by display height plus the action bar height,
     * centred. When fullscreen, the height is 0.5625 times the width, so 1920 wide gives 1080. A
     * null or GONE view is left unchanged.
     */
    private void updateMetadata(boolean fullscreen, View view) {
        RelativeLayout.LayoutParams layoutParams;
        if (!fullscreen) {
            Point displaySize = Utils.getDisplaySize(this);
            layoutParams =
                    new RelativeLayout.LayoutParams(displaySize.x,
                            displaySize.y + getSupportActionBar().getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            Point displaySize = Utils.getDisplaySize(this);
            layoutParams =
                    new RelativeLayout.LayoutParams(displaySize.x,
                            (int) (mAspectRatio * displaySize.x));
        }
        if ((view != null) && (view.getVisibility() != View.GONE)) {
            view.setLayoutParams(layoutParams);
            view.invalidate();
        }
    }
    public boolean isConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public  String streamerURL = "";
    protected String getStreamerURL(){

        streamerURL = String.format("http://%s:%s/",getDeviceIP(),this.streamerPort);
        return streamerURL;
    }
    public boolean streamerStarted = false;
    /**
     * An exception from unbinding is logged and the flag is still cleared. stopService runs even
     * if no binding existed, and the started flag and URL are reset.
     */
    protected  void stopStreamer(){
        if(bStreamerConnected){
            try {
                unbindService(mConnection);
            }catch(Exception e) {
                Log.e(TAG,"Unexpected exception happened",e);
            }
            bStreamerConnected=false;

        }
        stopService(new Intent(this,localStreamer.class));
        streamerStarted = false;
        streamerURL = "";
    }
    protected  void stopTVPlayer(){
        if(bPlayerConnected){
            unbindService(mTConnection);
            bPlayerConnected=false;
        }
        stopService(new Intent(this, TVPlayerService.class));
    }

    public void Tips(String message) {
        Toast tips = Toast.makeText(this, message, Toast.LENGTH_LONG);
        tips.setGravity(Gravity.LEFT | Gravity.BOTTOM, 0, 0);
        tips.show();
    }

    /**
     * The method binds only when not already connected, but it always starts the service. From
     * Android O on, it starts as a foreground service.
     */
    protected void startTVPlayer(){
        Intent tvs = new Intent(this, TVPlayerService.class);
        if(!bPlayerConnected) bindService(tvs,mTConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(tvs);
        } else {
            this.startService(tvs);
        }
    }
    protected  void startStreamer() {
        startStreamer("","");
    }
    String getDeviceIP(){
        String ip="127.0.0.1";

        boolean  isconnected = isConnected();
        if(isconnected) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED) {
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

                byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

                // the wifi address comes in little-endian order, reverse it
                for (int i = 0; i < ipByteArray.length / 2; i++) {
                    byte temp = ipByteArray[i];
                    ipByteArray[i] = ipByteArray[ipByteArray.length - i - 1];
                    ipByteArray[ipByteArray.length - i - 1] = temp;
                }

                try {
                    InetAddress ipAddress1 = InetAddress.getByAddress(ipByteArray);
                    ip =ipAddress1.getHostAddress();

                    Log.d(TAG,"WIFI:"+ip);
                } catch (UnknownHostException e) {
                    Log.e(TAG, String.format("Werid address found in %s", ipByteArray),e);
                }
            }else{
                Log.d(TAG,"In data mode?");
            }
        }else{
                Log.d(TAG, "In local mode");
        }
        return ip;
    }
    private void startStreamerService(){
        String ip=getDeviceIP();
        Intent localIntent = new Intent(this, localStreamer.class);
        localIntent.putExtra("InetAddress", ip)
                .putExtra("InetPort", streamerPort)
                .putExtra("Root", sDownloaddir.getAbsolutePath())
                .putExtra("fromClass",getClass().getCanonicalName());
        // The icon is reassigned to the launcher icon on every start, before the positivity check.
        this.launcherIcon =R.mipmap.ic_launcher;

        if (this.launcherIcon > 0) {
            localIntent.putExtra("icon", this.launcherIcon);
        }
        // The flag is set before the service start request is issued.
        streamerStarted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(localIntent);
        } else {
            this.startService(localIntent);
        }
        Log.d("Streamer", "Service started");
    }
    /**
     * The title and back URL are stored first. If the service is bound and already running,
     * nothing else happens. Otherwise the method binds, and the connection callback starts the
     * service with its extras.
     */
    protected  void startStreamer(String title,String backURL)
    {

        localStreamer.setTitle(title,backURL);
        if(bStreamerConnected) {
            if (!streamerService.isRunning()) {
                startStreamerService();
            }else{
                Log.d(TAG,"Streamer has already running");
                return ;
            }
        }
        bindService(new Intent(this,localStreamer.class),mConnection, Context.BIND_AUTO_CREATE);

    }


    /**
     * The method toggles the window's fullscreen flags and, on Ice Cream Sandwich or later, the
     * low-profile system UI. It then resizes parentView to match.
     */
    public void setFullScreen(boolean fullscreen,View parentView) {
        if (fullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        updateMetadata(fullscreen,parentView);
    }

    /**
     * When set, resources, the content resolver, the application context and the AppCompat
     * delegate all come from this activity instead of this one.
     */
    public AppCompatActivity delegator;


    public Resources getResources()
    {
        if (delegator != null)
        {
            return delegator.getResources();
        }

        return super.getResources();
    }

    public ContentResolver getContentResolver()
    {
        if (delegator != null)
        {
            return delegator.getContentResolver();
        }

        return super.getContentResolver();
    }

    /**
     * Falls back to this activity's own delegate if the delegator returns none.
     */
    public AppCompatDelegate getDelegate()
    {
        AppCompatDelegate delegate = null;
        if (delegator != null)
        {
            delegate = delegator.getDelegate();
        }

        if (delegate == null)
        {
            delegate = super.getDelegate();
        }

        return delegate;
    }

    public Context getApplicationContext()
    {
        if (delegator != null)
        {
            return delegator.getApplicationContext();
        }

        return super.getApplicationContext();
    }

    public baseActivity(){
        this(null);
    }

    /**
     * A null argument leaves delegator null, so every override uses this activity's own objects.
     */
    public baseActivity(AppCompatActivity _delegator){
        if(_delegator!=null){
            this.delegator = _delegator;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationInfo info = getApplicationInfo();
        // Only debuggable apps enable WebView remote debugging and debug_mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);

            this.debug_mode = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag changes before the plugins hear onPause, so plugins can read it.
        appPaused= true;
        this.callAll("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        appPaused = false;
        this.callAll("onResume");
    }
    /**
     * Null and duplicate plugins, compared by equals, are ignored.
     */
    public void addPlugins(Object plugin) {
        if ((plugin != null) && !this.innerObjects.contains(plugin)) {
            this.innerObjects.add(plugin);
        }
    }
    @Override
    protected void onDestroy() {
        // Plugins are torn down before the activity's own onDestroy runs.
        this.callAll("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.callAll("onStop");
        // This only unbinds. The started streamer service keeps running until stopStreamer is
        // called.
        if(bStreamerConnected){
            unbindService(mConnection);
            bStreamerConnected=false;
        }
    }
    /**
     * The list is copied so reversing it never reorders innerObjects. With a Bundle, the method is
     * looked up with getDeclaredMethod(fn, Bundle), so it must be declared in the plugin's own
     * class. Without one, getMethod finds public methods, including inherited ones. Only the first
     * Bundle is passed. Exceptions the plugin throws arrive wrapped in InvocationTargetException
     * and are logged, not rethrown.
     */
    protected void call(List<Object> plugins, String fn,boolean rev,Bundle... params) {
        Method methodToCall=null;
        String cname = "Unkownn";
        List<Object> ordered = new ArrayList<>(plugins);
        if (rev) Collections.reverse(ordered);
        for (Object plugin : ordered) {
            // Resetting per plugin keeps a failed lookup from reusing the previous plugin's
            // method.
            methodToCall = null;
            try {
                Class objClass = plugin.getClass();
                cname = objClass.getName();
                if (params.length > 0) {
                    methodToCall = objClass.getDeclaredMethod(fn, Bundle.class);
                } else {
                    methodToCall = objClass.getMethod(fn);
                }
            } catch (NoSuchMethodException | SecurityException e) {
                Log.d(TAG,"Unsupported Methd:"+String.format("Object:%s doesn't have method:%s, ignoring",cname,fn));
            }

            if (methodToCall != null) {
                try {
                    if (params.length > 0) methodToCall.invoke(plugin, params[0]);
                    else methodToCall.invoke(plugin);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                    Log.d(TAG,"Illegal call:"+ cname );
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null savedInstanceState still makes params one element long, so the Bundle overload is
        // looked up and called with null.
        this.callAll("onPostCreate", savedInstanceState);
    }

    protected void callAll(String fn, Bundle... params) {
        this.callAll(fn, false, params);
    }

    protected void callAll(String fn, boolean reverse, Bundle... params) {
        call(innerObjects, fn, reverse, params);
    }

    /**
     * Plugins hear each permission's answer as a Bundle with "permission", "code" and "result".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Two permissions in one answer produce two separate plugin calls, each carrying the
        // shared request code.
        for (int i = 0; i < permissions.length; i++) {
            Bundle answer = new Bundle();
            answer.putString("permission", permissions[i]);
            answer.putInt("code", requestCode);
            answer.putInt("result", grantResults[i]);
            this.callAll("onRequestPermissionsResult", answer);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Plugins restore their state before the activity's own restore runs.
        this.callAll("onRestoreInstanceState", savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * On connect, this stores the streamer service and then starts it. A disconnect only clears
     * the flag.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localStreamer.LocalBinder binder = (localStreamer.LocalBinder) service;
            streamerService = binder.getServiceInstance(); //Get instance of your service!
            bStreamerConnected = true;
            startStreamerService();
            Log.d("Streamer","Connected");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bStreamerConnected = false;
            Log.d("Streamer","Disconnected");
        }
    };
    /**
     * On connect, this stores the TV player service. A disconnect only clears the flag.
     */
    private ServiceConnection mTConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bPlayerConnected = true;
            TVPlayerService.LocalBinder binder = (TVPlayerService.LocalBinder) service;
            tvPlayerService = binder.getServiceInstance(); //Get instance of your service!

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bPlayerConnected = false;
        }
    };
}
