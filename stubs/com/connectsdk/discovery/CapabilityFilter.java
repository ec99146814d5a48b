package com.connectsdk.discovery;

import com.connectsdk.device.ConnectableDevice;

/**
 * Stand-in for the Connect SDK's CapabilityFilter: a device passes when it has every capability
 * named; "X.Any" stands for any capability of X.
 */
public class CapabilityFilter {
    private final String[] capabilities;

    public CapabilityFilter(String... capabilities) {
        this.capabilities = capabilities;
    }

    boolean passes(ConnectableDevice device) {
        for (String wanted : capabilities) {
            boolean found = false;
            for (String c : device.getCapabilities()) {
                found |= wanted.endsWith(".Any") ? c.startsWith(wanted.substring(0, wanted.length() - 3)) : c.equals(wanted);
            }
            if (!found) return false;
        }
        return true;
    }
}
