package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for Cast's CastContext (play-services-cast-framework is not served): one shared context whose
 * session manager has no cast devices, so no session starts unless a run starts one.
 */
public class CastContext {

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
