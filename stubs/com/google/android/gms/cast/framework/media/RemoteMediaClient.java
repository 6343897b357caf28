package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;

/**
 * Stand-in for Cast's RemoteMediaClient (not served): remembers the media loaded on the receiver and whether it
 * plays.
 */
public class RemoteMediaClient {

    private MediaLoadRequestData loaded;
    private boolean playing;

    public void load(MediaLoadRequestData request) {
        loaded = request;
        // Playing at once; the library's load is asynchronous.
        playing = true;
    }

    public void play() {
        playing = loaded != null;
    }

    public void pause() {
        playing = false;
    }

    public MediaInfo getMediaInfo() {
        return loaded == null ? null : loaded.getMediaInfo();
    }

    public boolean isPlaying() {
        return playing;
    }
}
