package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Cast's CastContext (play-services-cast-framework is not served): one shared context whose
 * session manager offers one stand-in cast device; its cast state listeners hear each session start and end.
 */
public class CastContext {

    private static final int NOT_CONNECTED = 2;
    private static final int CONNECTED = 4;

    private static CastContext sharedInstance;

    private final Context applicationContext;
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private final SessionManager sessionManager = new SessionManager(this::notifyCastState);

    private CastContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** One context for each application: a new application (a new run) gets a new one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        // Replaced on a new application context; the library keeps one per process.
        if (sharedInstance == null || sharedInstance.applicationContext != context.getApplicationContext()) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CONNECTED : NOT_CONNECTED;
    }

    private void notifyCastState() {
        int state = getCastState();
        for (CastStateListener listener : castStateListeners) {
            listener.onCastStateChanged(state);
        }
    }
}
