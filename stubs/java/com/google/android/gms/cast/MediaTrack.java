// Stand-in for Google Play services' MediaTrack: a text track of cast media.
package com.google.android.gms.cast;

public final class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_CAPTIONS = 2;

    private final long mId;
    private final int mType;
    private String mName;
    private int mSubtype;
    private String mContentId;
    private String mContentType;
    private String mLanguage;

    private MediaTrack(long id, int type) {
        mId = id;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public static class Builder {
        private final MediaTrack mTrack;

        public Builder(long trackId, int trackType) {
            mTrack = new MediaTrack(trackId, trackType);
        }

        public Builder setName(String name) {
            mTrack.mName = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            // Any track type takes a subtype here, while Play services' setSubtype throws
            // IllegalArgumentException unless the track is a text track.
            mTrack.mSubtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            mTrack.mContentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            mTrack.mContentType = contentType;
            return this;
        }

        public Builder setLanguage(String language) {
            mTrack.mLanguage = language;
            return this;
        }

        public MediaTrack build() {
            return mTrack;
        }
    }
}
