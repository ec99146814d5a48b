package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Cast's SessionManager: holds the current Cast session and tells the
 * listeners of its start and end, which a run brings about (startSession, endSession).
 */
public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (type == CastSession.class && !listeners.contains(listener))
            listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /**
     * Stand-in's own: the user connects to a Chromecast.
     */
    public CastSession startSession(String sessionId) {
        CastSession session = new CastSession();
        current = session;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
        session.connecting = false;
        session.connected = true;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, sessionId);
        return session;
    }

    /**
     * Stand-in's own: the current session ends.
     */
    public void endSession() {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
        session.connected = false;
        current = null;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
    }
}
