package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Cast's SessionManager (not served): keeps the session listeners and the current cast session.
 * A session starts when the route button's one stand-in device is chosen, and ends on request; each change is
 * told to the listeners, then to the cast context's state listeners.
 */
public class SessionManager {

    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private final Runnable castStateChanged;
    private CastSession currentCastSession;
    private int sessionCount;

    SessionManager(Runnable castStateChanged) {
        this.castStateChanged = castStateChanged;
    }

    /**
     * sessionClass is ignored here; the library filters by it.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    /** Starts a session on the stand-in device, unless one is running. */
    public void startSession() {
        if (currentCastSession != null) {
            return;
        }
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentCastSession = session;
        castStateChanged.run();
        String sessionId = "session-" + ++sessionCount;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /**
     * stopCasting is ignored; the library stops the receiver app when true.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentCastSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentCastSession = null;
        castStateChanged.run();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
