package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Stand-in for the Connect SDK's LaunchSession: what a TV started, until it is closed.
 */
public class LaunchSession {
    private final Runnable closer;

    public LaunchSession(Runnable closer) {
        this.closer = closer;
    }

    public void close(ResponseListener<Object> listener) {
        closer.run();
        if (listener != null) listener.onSuccess(this);
    }
}
