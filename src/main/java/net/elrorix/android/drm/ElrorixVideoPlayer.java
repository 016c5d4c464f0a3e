/*
 * Base captioned-player activity: it shows a video view with a media controller and a cancelable
 * progress dialog, and leaves error, prepared and completion handling to subclasses through three
 * abstract factory methods. The dialog is shared state. onResume shows it with a loading message,
 * InfoListener hides it or shows it again as rendering and buffering events arrive, and cancelling
 * it finishes the activity. Subclasses must attach InfoListener to the MediaPlayer themselves for
 * those dialog updates to happen.
 */
package net.elrorix.android.drm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.elrorix.android.captioning.CaptionedPlayer;
import com.elrorix.video.R;

import net.elrorix.android.analytics.ComScoreAnaytics;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.ElrorixMediaController;

public abstract class ElrorixVideoPlayer extends CaptionedPlayer implements DialogInterface.OnCancelListener {
    protected ObservableVideoView videoView;
    protected ElrorixMediaController mc;
    protected ProgressDialog mDialog;

    @Override
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ElrorixLogger.d("FlxDrm", "TrailerPlayer.onCreate");
        /*
         * prepare content layout and initiate the progress bar
         */
        setContentView(R.layout.videoview);
        // Cancelling the dialog, by the back key or by touching outside it, reaches onCancel
        // below, which finishes the activity, so leaving the loading screen closes the player.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(this);
        mDialog.setCanceledOnTouchOutside(true);

        videoView = (ObservableVideoView) findViewById(R.id.surface_view);

        mc = new ElrorixMediaController(this);
        videoView.setMediaController(mc);
        videoView.setOnErrorListener(getOnErrorListener());

        videoView.setOnPreparedListener(getOnPreparedListener());
        videoView.setOnCompletionListener(getOnCompletionListener());

        videoView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        this.mc.onDestroy();
        this.mc = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ComScoreAnaytics.onUxActive();
        // The prepared listener and the controller are replaced on every resume, so a player
        // coming back from the background gets new instances rather than the ones made in
        // onCreate.
        videoView.setOnPreparedListener(getOnPreparedListener());

        mc = new ElrorixMediaController(this);
        mc.hide();
        videoView.setMediaController(mc);
        // Touch-outside cancelling is switched off before the loading message shows. onResume runs
        // after onCreate, so the true set there lasts only until the first resume. The back key
        // can still cancel, because setCancelable stays true.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(Localizer.get(KEYS.HINT_FORM_LOADING));
        mDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        ComScoreAnaytics.onUxInactive();
    }

    // OnCancel implementation of ProgressDialog
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
        finish();
    }

    abstract protected MediaPlayer.OnErrorListener getOnErrorListener();
    abstract protected MediaPlayer.OnPreparedListener getOnPreparedListener();
    abstract protected MediaPlayer.OnCompletionListener getOnCompletionListener();

    /**
     * Keeps the progress dialog in step with playback: only buffering start shows it, with the
     * buffering text, and every other info code, including rendering start and buffering end,
     * hides it. Returning true reports the event as handled.
     */
    protected class InfoListener implements MediaPlayer.OnInfoListener {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            ElrorixLogger.d("FlxDrm", ElrorixVideoPlayer.this.getClass().getSimpleName() + ".onInfo: " + what);
            switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mDialog.hide();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                ElrorixLogger.d("FlxDrm", "WidevinePlayer.onInfo: MEDIA_INFO_BUFFERING_START");
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setMessage(Localizer.get(KEYS.ANDROID_BUFFERING));
                mDialog.show();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                ElrorixLogger.d("FlxDrm", "WidevinePlayer.onInfo: MEDIA_INFO_BUFFERING_END");
                mDialog.hide();
                break;
            default:
                mDialog.hide();
            }
            return true;
        }
    }

}
