package com.google.android.gms.cast.framework;

import android.app.AlertDialog;
import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

/**
 * Stand-in for Cast's CastButtonFactory (not served): a click on the route button offers the one stand-in cast
 * device; choosing it starts a session through the shared session manager. While casting, the click offers to
 * stop casting, which ends the session.
 */
public class CastButtonFactory {

    private static final String DEVICE_NAME = "Stand-in cast device";

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        // Replaces the click listener; the library sets a route selector.
        mediaRouteButton.setOnClickListener(view -> {
            boolean casting = sessionManager.getCurrentCastSession() != null;
            new AlertDialog.Builder(view.getContext())
                    .setTitle(casting ? DEVICE_NAME : "Cast to")
                    .setItems(new String[]{casting ? "Stop casting" : DEVICE_NAME}, (dialog, which) -> {
                        if (casting) {
                            sessionManager.endCurrentSession(true);
                        } else {
                            sessionManager.startSession();
                        }
                    })
                    .show();
        });
    }
}
