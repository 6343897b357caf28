package com.google.android.gms.cast;

/**
 * Stand-in for Cast's MediaLoadRequestData (not served): the media of a load request.
 */
public class MediaLoadRequestData {

    private final MediaInfo mediaInfo;

    private MediaLoadRequestData(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public static class Builder {
        private MediaInfo mediaInfo;

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
            return this;
        }

        public MediaLoadRequestData build() {
            return new MediaLoadRequestData(mediaInfo);
        }
    }
}
