package com.meltemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

/**
 * Foreground service that runs one Streamer, keeps a Wi-Fi lock held while it serves, and stops
 * the Streamer once no access happens for maxidle milliseconds. Most state is static, so it is
 * shared by every instance of this service.
 */
public class localStreamer extends Service {

    private static final String TAG = "Streamer";
    private final IBinder mBinder = new LocalBinder();

    static String CHANNEL_ID = "shortcut_streamer";

    static long defaultidle = 300000;
    static long maxidle = defaultidle;

    private static String defaultTitle = "Cast Helper";
    private static String defaultContext = "Media Helper";

    static boolean started = false;

    Streamer mStreamer = null;

    private static WifiManager.WifiLock mWifiLock;
    static Thread monitor;

    static int iPort  = 1013;
    static String URL = "";


    public static void setTitle(String title, String context){
        if(!TextUtils.isEmpty(title))
            defaultTitle = title;
        if(!TextUtils.isEmpty(context))
            defaultContext = context;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isRunning(){
        return( mStreamer != null && mStreamer.isRunning());
    }


    public String getUrl(){
        if(mStreamer != null)
            return mStreamer.getUrl();
        else
            return "";
    }

    public void stopStreamer(){

        if (mWifiLock != null && mWifiLock.isHeld()) { mWifiLock.release(); }

        if (mWifiLock != null && mWifiLock.isHeld()) { mWifiLock.release(); }

        if (mStreamer !=null) {
            mStreamer.stop();
            mStreamer = null;
        }
        started = false;
        URL = "";
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public localStreamer getServiceInstance()
        {
            return localStreamer.this;
        }
    }


    public static final String Address = "InetAddress";
    public static final String Port = "InetPort";
    public static final String CallerClass = "fromClass";
    public static final String Root = "Root";
    public static final String ContextText = "context";
    public static final String defaultIcon = "icon";
    public static final String Title = "title";

    /**
     * Only raises the limit. Values at or below defaultidle are ignored, so the idle timeout never
     * drops below 300000 ms (five minutes).
     */
    public static void setMaxidle(long max_idle) {
        if(max_idle > defaultidle)
            maxidle = max_idle;
    }

    private class monitorThread implements Runnable{
        @Override
        public void run() {

            // Polls every 500 ms and exits once stopStreamer clears mStreamer or the Streamer
            // reports it is not running. The field is read once per check, as stopStreamer may
            // clear it meanwhile.
            Streamer streamer;
            while((streamer = mStreamer) != null && streamer.isRunning())
            {
                Date now = new Date();
                Date lastaccess = Streamer.getLastaccess();

                // With the default, a last access at t and a current time of t + 300001 ms
                // triggers the stop.
                if( (now.getTime() - lastaccess.getTime()) > maxidle)
                {
                    Log.d(TAG, String.format("Idling too long %s %s %d", now, lastaccess, maxidle));

                    stopStreamer();

                    // From Android O on, only the foreground state and its notification are
                    // removed here. On older versions the service is stopped.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        stopForeground(true);
                    else
                        stopSelf();

                    monitor = null;

                    break;
                }else{
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e ) {
                        e.printStackTrace();
                        // An interrupt ends monitoring but leaves the Streamer running.
                        break;
                    }
                }

            }
        }
    }

    private void monitor(){

        // At most one live monitor thread at a time.
        if( monitor != null && monitor.isAlive() ) return;

        monitor = new Thread(new monitorThread());
        monitor.start();

    }



    /**
     * Does nothing if a Streamer already exists, so later start commands keep the first address,
     * port and root. The port falls back to iPort (1013) and the root to "/".
     */
    void enSureStreamer(Intent intent){

        String InetAddress = intent.getStringExtra(Address);
        int InetPort = intent.getIntExtra( Port, iPort);
        String root = intent.getStringExtra(Root);
        if(TextUtils.isEmpty(root))
            root = "/";

        if( mStreamer == null) {

            // An empty address is only logged; the Streamer still starts with it.
            if (TextUtils.isEmpty(InetAddress))
                Log.d(TAG, "Empty addr:" + intent);

            mStreamer = new Streamer(root);
            Context ctx = getApplicationContext();
            // The lock is static and created once, then reused for every later Streamer.
            if(mWifiLock == null){
                WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "sample_lock");
            }

            // Acquired before the Streamer starts and released in stopStreamer.
            mWifiLock.acquire();

            mStreamer.start(InetAddress, InetPort);
            monitor();//随着idle 自动退出
            URL = mStreamer.getUrl();
            started = true;
        }
    }

    private void createChannel(Context context, CharSequence name, String description){
        NotificationManager nm = (NotificationManager)   context. getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if(nm != null)
            nm.createNotificationChannel(channel);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "temp";
            String description = "temp";
            createChannel(this,name, description );
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID )
                .build();
        // iPort doubles as the notification id, so the notification built in onStartCommand
        // replaces this placeholder.
        startForeground( iPort, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no settings, so nothing is started.
        if(intent == null)
            return START_REDELIVER_INTENT;


        int icon = intent.getIntExtra( defaultIcon, 0 );
        enSureStreamer(intent);

        String title = intent.getStringExtra( Title );
        String ctxtxt = intent.getStringExtra( ContextText );

        if(TextUtils.isEmpty(title)) title = defaultTitle;
        if(TextUtils.isEmpty(ctxtxt)) ctxtxt = defaultContext;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel with the same CHANNEL_ID again updates its name and description
            // to the current title and text.
            createChannel(this, title, ctxtxt);
        }

        // Defaults to the class of the incoming intent. The CallerClass extra overrides it with a
        // class name inside this package.
        Intent notificationIntent = new Intent(this, intent.getClass()  );
        String FromClass = intent.getStringExtra(CallerClass);
        if(!TextUtils.isEmpty(FromClass))
            notificationIntent.setClassName(this, FromClass );
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID )
                .setContentTitle( title )
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContentText( ctxtxt )
                .build();
        startForeground( iPort, notification);

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "Streamer destroyed");
        stopStreamer();
    }

}
