package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

/**
 * Stand-in for Cast's CastSession (not served): a session on the stand-in device, with one remote media client and the
 * receiver's volume.
 */
public class CastSession {

    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1.0;

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void setVolume(double volume) throws IOException {
        // Stored only; the library sends it.
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
