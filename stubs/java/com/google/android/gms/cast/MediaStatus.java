// Stand-in for Google Play services' MediaStatus: what the TV's player is doing, kept by RemoteMediaPlayer.
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;

    final MediaInfo mMediaInfo;
    int mPlayerState = PLAYER_STATE_IDLE;
    int mIdleReason = IDLE_REASON_NONE;
    /** Position in ms at the last state change. */
    long mStreamPosition;
    long[] mActiveTrackIds = new long[0];

    MediaStatus(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public long[] getActiveTrackIds() {
        // When no track is active this gives an empty copy, where Play services may give null.
        return mActiveTrackIds.clone();
    }
}
