/*
 * Gives Robolectric tests a ready phone and app: phone sets an android_id, mounted external
 * storage and, optionally, storage permissions; launch and start build the FullscreenActivity
 * intent on top of that and run it to resumed with the main looper drained. await polls a
 * condition while draining the looper, serve runs a loopback HTTP server on a free port, and
 * forgetTV clears the TV player's and connector's static state between tests.
 */
package com.meltemex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.meltemex.shortcut.FullscreenActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's part in the tests: what a phone has, the app's start, a server on loopback.
 */
public final class Host {
    private Host() {}

    /**
     * An android_id, external storage mounted and, when asked, the storage permission.
     */
    public static Application phone(boolean storagePermission) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the general state and the state of the storage directory itself are set, so checks
        // made either way see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        if (storagePermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /**
     * Launch extras as key, value pairs; noappletv stays true unless given.
     */
    public static Intent launch(String... extras) {
        Intent intent = new Intent(phone(true), FullscreenActivity.class).putExtra("noappletv", "true");
        // Extras are read as key, value pairs, so their count must be even; a pair keyed noappletv
        // replaces the default set above.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    public static ActivityController<FullscreenActivity> start(String... extras) {
        // setup takes the activity through create, start and resume; the idle after it runs what
        // those steps posted to the main looper.
        ActivityController<FullscreenActivity> app = Robolectric.buildActivity(FullscreenActivity.class, launch(extras)).setup();
        idle();
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for what comes from other threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10000);
    }

    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass sleeps 20 ms and then drains the main looper so callbacks posted by worker
        // threads are delivered; the default 10000 ms allows at most about 500 passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(20);
            idle();
        }
    }

    public static List<Object> plugins(baseActivity activity) {
        return activity.innerObjects;
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    public static HttpServer serve(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; the second 0 takes the
        // default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        // An empty body passes 0 here, which HttpServer treats as a chunked response of unknown
        // length rather than a zero Content-Length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The TV player's statics outlive a test; each test starts with no TV and no video.
     */
    public static void forgetTV() throws ReflectiveOperationException {
        // The fields are set through reflection with setAccessible, so their access level does not
        // matter; this first group is static and set on null, the second belongs to the singleton
        // instance.
        for (String name : new String[]{"launchSession", "mediaControl", "lastVideo", "availableMedia", "currentTV"}) {
            Field f = TVMediaPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : new String[]{"mTV", "mediaPlayer"}) {
            Field f = TVMediaPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(TVMediaPlayer.getInstance(), null);
        }
        Field tv = AllConnectPlugins.class.getDeclaredField("currentTV");
        tv.setAccessible(true);
        tv.set(null, null);
        Field clients = AllConnectPlugins.class.getDeclaredField("clients");
        clients.setAccessible(true);
        ((List<?>) clients.get(null)).clear();
    }
}
