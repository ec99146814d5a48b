package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Connect SDK's DiscoveryManager. The network is a list in memory that a run
 * puts TVs in (putDevice); once started, discovery finds those that pass the filters and tells
 * its listeners later, on the main thread, as a network scan would.
 */
public class DiscoveryManager {
    public enum PairingLevel {OFF, ON}

    private static final List<ConnectableDevice> network = new CopyOnWriteArrayList<>();
    private static DiscoveryManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, ConnectableDevice> compatible = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private List<CapabilityFilter> filters = new ArrayList<>();
    private boolean started;

    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.started = false;
        instance = null;
    }

    /**
     * Stand-in's own: a TV comes on the network.
     */
    public static void putDevice(ConnectableDevice device) {
        network.add(device);
        DiscoveryManager manager = instance;
        if (manager != null && manager.started) manager.main.post(() -> manager.found(device));
    }

    /**
     * Stand-in's own: a TV leaves the network.
     */
    public static void removeDevice(ConnectableDevice device) {
        network.remove(device);
        DiscoveryManager manager = instance;
        if (manager != null && manager.compatible.remove(device.getId()) != null) {
            manager.main.post(() -> {
                for (DiscoveryManagerListener l : manager.listeners) l.onDeviceRemoved(manager, device);
            });
        }
    }

    public void setCapabilityFilters(CapabilityFilter... filters) {
        this.filters = new ArrayList<>(Arrays.asList(filters));
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void registerDefaultDeviceTypes() {
        // The stand-in's network holds one kind of TV.
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        // The stand-in's TVs ask for the pairing they were put in with, whatever the level.
    }

    public void start() {
        started = true;
        main.post(() -> {
            for (ConnectableDevice device : network) found(device);
        });
    }

    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return compatible;
    }

    private void found(ConnectableDevice device) {
        if (!started || compatible.containsKey(device.getId()) || !passes(device)) return;
        compatible.put(device.getId(), device);
        for (DiscoveryManagerListener l : listeners) l.onDeviceAdded(this, device);
    }

    private boolean passes(ConnectableDevice device) {
        if (filters.isEmpty()) return true;
        for (CapabilityFilter f : filters) {
            if (f.passes(device)) return true;
        }
        return false;
    }
}
