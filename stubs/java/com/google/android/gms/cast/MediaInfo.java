// Stand-in for Google Play services' MediaInfo: what is loaded onto the TV.
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    /** The TV fetches nothing, so it never learns a stream's length. */
    public static final long UNKNOWN_DURATION = -1;

    private final String mContentId;
    private int mStreamType = STREAM_TYPE_NONE;
    private String mContentType;
    private MediaMetadata mMetadata;
    private List<MediaTrack> mMediaTracks;
    private JSONObject mCustomData;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public List<MediaTrack> getMediaTracks() {
        return mMediaTracks;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public long getStreamDuration() {
        return UNKNOWN_DURATION;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("contentId cannot be null");
            }
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            mInfo.mMediaTracks = mediaTracks;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mInfo.mCustomData = customData;
            return this;
        }

        public MediaInfo build() {
            // Nothing is checked here, so a missing content type or STREAM_TYPE_NONE builds fine,
            // while Play services' build throws IllegalArgumentException for either.
            return mInfo;
        }
    }
}
