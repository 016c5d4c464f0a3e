/*
 * Wraps VideoView's pause, start and seekTo so each call also notifies up to two listeners, one of
 * each type. Setting a listener replaces the earlier one, and null removes it. Each notification
 * runs after the platform call, so listeners see the player in its new state.
 */
package net.elrorix.android.drm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its listeners when playback is paused, resumed or seeked.
 */
public class ObservableVideoView extends VideoView {

    public interface PlayPauseListener {
        /**
         * paused is true after pause() and false after start().
         */
        void playerPaused(boolean paused);
    }

    private PlayPauseListener playPauseListener;
    private IVideoViewActionListener videoViewListener;

    public ObservableVideoView(Context context) {
        super(context);
    }

    public ObservableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    public void setVideoViewListener(IVideoViewActionListener listener) {
        videoViewListener = listener;
    }

    @Override
    public void pause() {
        super.pause();
        // The action listener hears first, then the play/pause listener.
        if (videoViewListener != null) {
            videoViewListener.onPause();
        }
        if (playPauseListener != null) {
            playPauseListener.playerPaused(true);
        }
    }

    @Override
    public void start() {
        super.start();
        if (videoViewListener != null) {
            videoViewListener.onResume();
        }
        if (playPauseListener != null) {
            playPauseListener.playerPaused(false);
        }
    }

    /**
     * The listener gets the target position in ms, as given here.
     */
    @Override
    public void seekTo(int msec) {
        // Only the action listener hears about seeks; the play/pause listener is not told.
        super.seekTo(msec);
        if (videoViewListener != null) {
            videoViewListener.onTimeBarSeekChanged(msec);
        }
    }
}
