// Stand-in for Google Play services' RemoteMediaPlayer: the TV's media player; it takes load, play, pause, seek, stop
// and track selection, keeps the resulting status and position, and plays nothing.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public static final class MediaChannelResult {
        private final Status mStatus;

        MediaChannelResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private MediaStatus mStatus;
    /** Clock time (elapsedRealtime) of the last state change. */
    private long mPositionTime;
    private OnStatusUpdatedListener mStatusListener;
    private OnMetadataUpdatedListener mMetadataListener;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        Cast.checkConnected(client);
        // The status changes and both listeners are called before this returns, and the result is
        // always SUCCESS; with Play services these come later, once the TV reports back.
        mStatus = new MediaStatus(mediaInfo);
        setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        if (mMetadataListener != null) {
            mMetadataListener.onMetadataUpdated();
        }
        notifyStatus();
        return success();
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        Cast.checkConnected(client);
        // Only the status kept here is announced again, at once, while Play services asks the TV
        // for its status.
        notifyStatus();
        return success();
    }

    public void play(GoogleApiClient client) {
        Cast.checkConnected(client);
        // Nothing is returned, and the call does nothing unless paused media is loaded; Play
        // services' play, pause, seek and stop each return a PendingResult whose status tells of
        // failure.
        if (hasMedia() && mStatus.mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, mStatus.mStreamPosition);
            notifyStatus();
        }
    }

    public void pause(GoogleApiClient client) {
        Cast.checkConnected(client);
        if (hasMedia() && mStatus.mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
            notifyStatus();
        }
    }

    public void seek(GoogleApiClient client, long position, int resumeState) {
        Cast.checkConnected(client);
        if (hasMedia()) {
            int state = mStatus.mPlayerState;
            if (resumeState == RESUME_STATE_PLAY) {
                state = MediaStatus.PLAYER_STATE_PLAYING;
            } else if (resumeState == RESUME_STATE_PAUSE) {
                state = MediaStatus.PLAYER_STATE_PAUSED;
            }
            setState(state, Math.max(0, position));
            notifyStatus();
        }
    }

    public void stop(GoogleApiClient client) {
        Cast.checkConnected(client);
        if (hasMedia()) {
            setState(MediaStatus.PLAYER_STATE_IDLE, getApproximateStreamPosition());
            mStatus.mIdleReason = MediaStatus.IDLE_REASON_CANCELED;
            notifyStatus();
        }
    }

    public void setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        Cast.checkConnected(client);
        if (mStatus != null) {
            mStatus.mActiveTrackIds = trackIds.clone();
            notifyStatus();
        }
    }

    /** The TV renders no captions, so it has no use for their style. */
    public void setTextTrackStyle(GoogleApiClient client, TextTrackStyle style) {
        Cast.checkConnected(client);
    }

    public MediaStatus getMediaStatus() {
        return mStatus;
    }

    public long getApproximateStreamPosition() {
        if (mStatus == null) {
            return 0;
        }
        long position = mStatus.mStreamPosition;
        if (mStatus.mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mPositionTime;
        }
        return position;
    }

    public long getStreamDuration() {
        return mStatus == null ? 0 : mStatus.mMediaInfo.getStreamDuration();
    }

    /** Media-channel messages would carry the TV's status; this player keeps that status itself. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private boolean hasMedia() {
        return mStatus != null && mStatus.mPlayerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    private void setState(int playerState, long position) {
        mStatus.mPlayerState = playerState;
        mStatus.mIdleReason = MediaStatus.IDLE_REASON_NONE;
        mStatus.mStreamPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
    }

    private void notifyStatus() {
        if (mStatusListener != null) {
            mStatusListener.onStatusUpdated();
        }
    }

    private static PendingResult<MediaChannelResult> success() {
        return new PendingResult<>(new MediaChannelResult(new Status(ConnectionResult.SUCCESS)));
    }
}
