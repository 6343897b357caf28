package com.google.android.gms.cast.framework;

/**
 * Stand-in for Cast's CastStateListener (not served): told the cast state (1 no devices, 2 not connected,
 * 3 connecting, 4 connected) each time it changes.
 */
public interface CastStateListener {
    void onCastStateChanged(int newState);
}
