/*
 * Trailer activity built on ElrorixVideoPlayer. onCreate hides the action bar and reads the
 * trailer URL, movie id and release type from the launching intent. onResume sets the video URI
 * and opens a ConvivaHelper session, which onPause cleans up. Once the player is prepared, it
 * attaches InfoListener, reports play/pause changes, starts playback and hides the dialog. Errors
 * go through a Handler to a blocking alert, and both completion and the alert's OK finish the
 * activity.
 */
package net.elrorix.android.drm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public class TrailerPlayer extends ElrorixVideoPlayer implements ObservableVideoView.PlayPauseListener {
    private String trailerURL;
    private String flxMovieId;
    private String releaseType;

    @Override
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        ElrorixLogger.d("FlxDrm", "TrailerPlayer.onCreate");
        Intent intent = getIntent();
        trailerURL = intent.getStringExtra("trailer_url");
        flxMovieId = intent.getStringExtra("flx_movie_id");
        releaseType = intent.getStringExtra("release_type");
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();

        Uri uri = intent.getData();
        // The intent's data URI takes precedence, and trailer_url is used only when no data URI
        // was given. If both are absent, the URI passed is null.
        if (uri == null && !StringHelper.isEmpty(trailerURL)) {
            uri = Uri.parse(trailerURL);
        }
        videoView.setVideoURI(uri);
        ConvivaHelper.createSessionForTrailerPlayback(ElrorixApplication.getCurrentTrailerPlaybackContent(), trailerURL, videoView);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElrorixLogger.d("FlxDrm", "WidevinePlayer.onPause");

        ConvivaHelper.cleanupSession();
    }

    @Override
    protected MediaPlayer.OnErrorListener getOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ElrorixLogger.e("FlxDrm", "TrailerPlayer.onError: " + what + "," + extra);
                // The error is posted as a message, with what in msg.what and extra as the object,
                // so the alert is built in the handler rather than inside the callback.
                showErrorDialogHandler.sendMessage(Message.obtain(null, what, Integer.valueOf(extra)));

                // For what 7 and extra 3, the description is "7_3".
                String errorDescription = Integer.toString(what) + "_" + Integer.toString(extra);
                ConvivaHelper.sendInsightEvent("playback-error", ElrorixApplication.getCurrentContent(), errorDescription);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener, which would finish the activity before the alert shows.
                return true;
            }
        };
    }

    @Override
    protected MediaPlayer.OnPreparedListener getOnPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // InfoListener is attached here, after preparation, so that buffering events from
                // this MediaPlayer update the shared dialog.
                mp.setOnInfoListener(new InfoListener());

                videoView.setPlayPauseListener(TrailerPlayer.this);
                videoView.requestFocus();
                videoView.start();
                mDialog.hide();
            }
        };
    }

    @Override
    public void playerPaused(boolean paused) {
        ConvivaHelper.reportPlayerPaused(paused);
    }

    @Override
    protected MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!StringHelper.isEmpty(flxMovieId)) {
                    ElrorixLogger.d("FlxDrm", "TrailerPlayer.onCompletion: Flx_Movie_id=" + flxMovieId);
                }
                // The activity finishes on completion whether or not a movie id was supplied; the
                // id is only logged.
                finish();
            }
        };
    }

    private final Handler showErrorDialogHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Playback is stopped and the video hidden before the alert shows, so the video cannot
            // keep playing behind it.
            videoView.stopPlayback();
            videoView.setVideoURI(null);
            videoView.setVisibility(View.GONE);
            mDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(TrailerPlayer.this);
            // The alert is non-cancelable, so OK is the only way to dismiss it, and OK closes the
            // player.
            builder.setMessage(Localizer.get(KEYS.ANDROID_PLAYBACK_PROBLEM)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    TrailerPlayer.this.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

}
