package com.connectsdk.service;

import com.connectsdk.device.ConnectableDevice;

/**
 * Stand-in for the Connect SDK's DeviceService: the one connection a TV of the stand-in offers.
 */
public class DeviceService {
    public enum PairingType {NONE, FIRST_SCREEN, PIN_CODE, MIXED}

    public interface DeviceServiceListener {
    }

    private final ConnectableDevice device;

    public DeviceService(ConnectableDevice device) {
        this.device = device;
    }

    public boolean isConnected() {
        return device.isConnected();
    }

    public boolean isConnectable() {
        return true;
    }

    public void setListener(DeviceServiceListener listener) {
        // The connection's events reach the device's listeners; the service tells nothing of its own.
    }
}
