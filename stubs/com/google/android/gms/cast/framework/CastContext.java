package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Cast's CastContext, which on a phone is a client of Google Play services.
 * It is built from the OptionsProvider that the manifest names, and a run says what the
 * Chromecasts on the network do (setCastState, and the SessionManager's sessions).
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MenuItem> routeButtons = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            try {
                Bundle meta = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String provider = meta == null ? null : meta.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (provider == null) throw new IllegalStateException("No " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
                OptionsProvider options = (OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
                instance = new CastContext(options.getCastOptions(app));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to load the options provider", e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Volume keys go to the Chromecast while a session is connected.
     */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        int key = event.getKeyCode();
        return session != null && session.isConnected()
                && (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    void addRouteButton(MenuItem item) {
        if (item == null) return;
        routeButtons.add(item);
        item.setVisible(castState != CastState.NO_DEVICES_AVAILABLE);
    }

    /**
     * Stand-in's own: Chromecasts appear, go, or connect; the Cast buttons follow, then the
     * listeners hear it.
     */
    public void setCastState(int state) {
        castState = state;
        for (MenuItem item : routeButtons) item.setVisible(state != CastState.NO_DEVICES_AVAILABLE);
        for (CastStateListener l : listeners) l.onCastStateChanged(state);
    }
}
