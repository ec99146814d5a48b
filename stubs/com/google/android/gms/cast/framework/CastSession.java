package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Stand-in for Google Cast's CastSession: a connection to a Chromecast and its media client.
 */
public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    boolean connecting = true;
    boolean connected;

    CastSession() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
