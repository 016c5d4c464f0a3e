// Stand-in for Google Play services' RemoteMediaClient: a session's control of the TV's media player.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    private final GoogleApiClient mClient;
    private final RemoteMediaPlayer mPlayer;
    private final List<Listener> mListeners = new ArrayList<>();

    public RemoteMediaClient(GoogleApiClient client, RemoteMediaPlayer player) {
        mClient = client;
        mPlayer = player;
        mPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
        // Only status and metadata updates are forwarded, so onQueueStatusUpdated and
        // onPreloadStatusUpdated never fire, unlike Google Play services.
        mPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onMetadataUpdated();
                }
            }
        });
    }

    public void addListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Requests go out only while the session's connection is up; otherwise they are dropped. */
    private boolean sendRequest() {
        if (!mClient.isConnected()) {
            return false;
        }
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onSendingRemoteMediaRequest();
        }
        return true;
    }

    /**
     * Returns nothing, so a dropped or failed load cannot be seen by the caller, unlike Google
     * Play services, which returns a PendingResult.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        if (sendRequest()) {
            mPlayer.load(mClient, mediaInfo, autoplay, playPosition);
        }
    }

    public void play() {
        if (sendRequest()) {
            mPlayer.play(mClient);
        }
    }

    public void pause() {
        if (sendRequest()) {
            mPlayer.pause(mClient);
        }
    }

    public void seek(long position) {
        if (sendRequest()) {
            mPlayer.seek(mClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED);
        }
    }

    public void stop() {
        if (sendRequest()) {
            mPlayer.stop(mClient);
        }
    }

    public void setActiveMediaTracks(long[] trackIds) {
        if (sendRequest()) {
            mPlayer.setActiveMediaTracks(mClient, trackIds);
        }
    }

    public MediaStatus getMediaStatus() {
        return mPlayer.getMediaStatus();
    }

    public MediaInfo getMediaInfo() {
        MediaStatus status = mPlayer.getMediaStatus();
        return status == null ? null : status.getMediaInfo();
    }

    public long getApproximateStreamPosition() {
        return mPlayer.getApproximateStreamPosition();
    }

    public long getStreamDuration() {
        return mPlayer.getStreamDuration();
    }

    public int getPlayerState() {
        MediaStatus status = mPlayer.getMediaStatus();
        return status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
    }

    public int getIdleReason() {
        MediaStatus status = mPlayer.getMediaStatus();
        return status == null ? MediaStatus.IDLE_REASON_NONE : status.getIdleReason();
    }

    public boolean isPlaying() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }
}
