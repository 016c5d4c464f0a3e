/*
 * Plays a protected title in a video view and keeps its bookmark, play state, captions and stream
 * session in step with the activity lifecycle. onCreate registers the activity with Drm.manager()
 * and the cast session manager, and onStart reads the intent extras and picks the start time.
 * onResume picks the URI and hands it to the view, and PreparedListener then seeks to mStartTime,
 * starts playback and rolls captions. onPause saves the position in seconds through
 * PlaybackManager and stops the stream. On a playback error, ErrorListener posts to
 * showErrorDialogHandler, which either finishes so that onDestroy retries with a fallback or shows
 * a blocking alert.
 */
package net.elrorix.android.drm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrorix.android.captioning.CaptionPreferences;
import com.elrorix.android.captioning.CaptionView;
import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Arrays;
import java.util.HashMap;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.ComScoreAnaytics;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.ElrorixMediaController;

/**
 * The play/pause callback lets the view report pauses so the position is saved, and the selection
 * interface supplies the audio and subtitle lists and acts on the chosen index.
 */
public class WidevinePlayer extends ElrorixVideoPlayer implements ObservableVideoView.PlayPauseListener,
        ElrorixMediaController.ElrorixMediaAudioSubtitleSelectionInterface {

    /**
     * Matches the four caption views (caption1 to caption4) looked up in onStart; prepareCaptions
     * and the hide loop in setSubtitleOn use this array.
     */
    private static final int CAPTION_REGIONS = 4;
    private static final int UPDATE_BOOKMARK_INTERVAL_MS = 30000;

    /**
     * Sentinel value for the KEY_PLAY_POSITION extra: instead of a position, it means resume from
     * the locally saved bookmark, which is loaded in seconds and scaled to milliseconds.
     */
    public static final int LOCAL_PLAYBACK_STARTTIME = -1;
    private Uri videoURI;

    private String rightId;
    /**
     * Set only in onCompletion; once true, savePlayPosition stores 0 whatever position it is
     * given, so the next start begins at the top.
     */
    private boolean mPlaybackCompleted;
    /**
     * Milliseconds passed to seekTo in onPrepared; values from loadPlayPosition are seconds and
     * are multiplied by 1000 before landing here.
     */
    private int mStartTime;
    /**
     * Starts true so the first onResume plays the intent's URI. onPause clears it, so a later
     * resume asks wvResume for the URI unless the native path is in use.
     */
    private boolean mPlaybackActive = true;
    /**
     * Passed to streamStop in onPause as the bookmark flag; the fallback error path clears it.
     */
    private boolean bUpdateBookmark = true;
    /**
     * False until the first onPause. After that, onStart treats the activity as coming back from
     * the background: it restores the stream and the saved bookmark instead of re-reading
     * KEY_PLAY_POSITION.
     */
    private boolean bPlayAtResumeActivityState = false;
    private String licenseAssetUri;
    private String captionsUri;
    private String activeLasp;
    /**
     * SD until onStart parses KEY_DEFINITION; reused when audio or subtitle choices are written
     * back to the right and when the title is relaunched.
     */
    private PhysicalAsset.Definition activeDef = PhysicalAsset.Definition.SD;
    private CaptionView captionViews[];
    /**
     * True only after onPrepared. onResume resets it right after setVideoURI, and it gates reading
     * the position in onPause and resuming in place in setVideoURI.
     */
    private boolean mPlaybackPrepared;
    private MediaPlayer mPlayer;
    private TextView assetInfoTextView;
    /**
     * Set by the error handler when a fallback exists; read in onDestroy, after the activity has
     * finished.
     */
    private boolean shouldRetryWithFallback = false;
    /**
     * Once set by the fallback error path, savePlayPosition becomes a no-op and onPause asks
     * streamStop not to bookmark.
     */
    private boolean bErrorOut = false;
    boolean playbackActive = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElrorixLogger.d("FlxDrm", "WidevinePlayer.onCreate");
        // The activity Manages the Drm instance through out the activity lifecycle
        Drm.manager().setPlayer(this);
        assetInfoTextView = (TextView) findViewById(R.id.asset_info_text);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The listener added here is removed in onDestroy.
        mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
        mSessionManager.addCastStateListener(castStateListener);
    }

    public PhysicalAsset.Definition getActiveDefinition() {
        return activeDef;
    }

    @Override
    protected MediaPlayer.OnErrorListener getOnErrorListener() {
        return new ErrorListener();
    }

    @Override
    protected MediaPlayer.OnPreparedListener getOnPreparedListener() {
        return new PreparedListener();
    }

    @Override
    protected MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new CompletionListener();
    }

    public boolean hasSubtitle() {
        return !StringHelper.isEmpty(captionsUri);
    }

    public void setSubtitleOn(Boolean bOn) {
        // Acts only on a real change, and turning captions on also needs a caption URI. For
        // example, bOn true with a null captionsUri changes nothing, while bOn false always passes
        // the second test.
        if (isSubtitleOn() != bOn && (!bOn || captionsUri != null)) {
            subtitleOn = bOn;
            // Persists the choice through CaptionPreferences as well as the field.
            CaptionPreferences.instance().setCaptionsEnabled(subtitleOn);
            if (bOn) {
                rollCaptions();
            } else {
                stopCaptions();
                // The caption regions are hidden by hand as well as stopped.
                for (CaptionView captionView : captionViews) {
                    captionView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public boolean isSubtitleOn() {
        // The on/off state comes from the base class's shouldRollCaption, not from the field
        // written in setSubtitleOn.
        return shouldRollCaption();
    }

    @Override
    public String[] getSubtitleList() {
        return Drm.manager().getCurrentRight().getSubtitleList();
    }

    @Override
    public String[] getAudioList() {
        return Drm.manager().getCurrentRight().getAudioList(false);
    }

    @Override
    public int getSelectedAudioIndex() {
        // Position of the right's selected audio within getAudioList(), or -1 when it is not in
        // the list.
        return Arrays.asList(getAudioList()).indexOf(Drm.manager().getCurrentRight().getSelectedAudio(false));
    }

    @Override
    public int getSelectedSubtitleIndex() {
        ContentLocker.ContentSubtitle selected = Drm.manager().getCurrentRight().getSelectedSubtitle();
        // -1 when the right has no selected subtitle or its locale is not listed.
        return selected == null ? -1 : Arrays.asList(getSubtitleList()).indexOf(selected.getLocale());
    }

    /** Captions switch to the chosen language's file; a negative index turns them off. */
    @Override
    public void setSubtitleTrack(int which) {
        ContentLocker right = Drm.manager().getCurrentRight();
        // A negative index stores a null subtitle, which the right then reports as a null subtitle
        // URL.
        right.setCurrentSelectedPreferences(activeDef, right.getSelectedAudio(false), which < 0 ? null : getSubtitleList()[which]);
        captionsUri = right.getSelectedSubtitleURL();
        // Captions are reloaded before the switch so the new file is in place when rolling starts;
        // a null URL then turns captions off.
        prepareCaptions(videoView, captionViews, captionsUri);
        setSubtitleOn(captionsUri != null);
    }

    /** The audio language is chosen at stream start, so the title plays again with the chosen one. */
    @Override
    public void setAudioTrack(int which) {
        ContentLocker right = Drm.manager().getCurrentRight();
        String audio = getAudioList()[which];
        // An empty string, not null, stands for no subtitle when the preferences are written back.
        String subtitle = getSelectedSubtitleIndex() < 0 ? "" : getSubtitleList()[getSelectedSubtitleIndex()];
        right.setCurrentSelectedPreferences(activeDef, audio, subtitle);
        // The current activity finishes first and Drm.playMovie starts playback again with the
        // same definition and the new audio.
        finish();
        Drm.playMovie(this, right, activeDef, audio, subtitle);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onStart() {
        super.onStart();

        // Hiding the Full screen again
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // Full screen is forced again on every start, and DESIRE_VISIBILITY is OR-ed into the
        // current system UI flags so existing flags are kept.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | DESIRE_VISIBILITY);

        Intent intent = getIntent();
        // These extras are re-read on each onStart, including a restart after pause.
        licenseAssetUri = intent.getStringExtra("KEY_LICENSE_ASSET_URI");
        captionsUri = intent.getStringExtra("KEY_CAPTIONS_URI");
        boolean bSubOn = intent.getBooleanExtra("KEY_SUBTITLE_ONOFF", false);
        setSubtitleOn(bSubOn);
        activeLasp = intent.getStringExtra("KEY_PLAYBACK_LASP");
        activeDef = PhysicalAsset.Definition.parse(intent.getStringExtra("KEY_DEFINITION"));

        // The controller stays hidden and anchored to the video view until the user brings it up.
        mc.hide();
        mc.setAnchorView(videoView);
        // Captions are prepared with whatever captionsUri the intent gave; setSubtitleOn above ran
        // before these views existed.
        captionViews = new CaptionView[CAPTION_REGIONS];
        captionViews[0] = (CaptionView) findViewById(R.id.caption1);
        captionViews[1] = (CaptionView) findViewById(R.id.caption2);
        captionViews[2] = (CaptionView) findViewById(R.id.caption3);
        captionViews[3] = (CaptionView) findViewById(R.id.caption4);
        prepareCaptions(videoView, captionViews, captionsUri);

        rightId = intent.getStringExtra("KEY_RIGHT_ID");
        // On the first start, KEY_PLAY_POSITION is taken as milliseconds: 90000 starts at 90 s. A
        // value of -1 instead loads the bookmark, so a saved 42 becomes 42000.
        if (!bPlayAtResumeActivityState) {
            mStartTime = intent.getIntExtra("KEY_PLAY_POSITION", 0);
            if (mStartTime == LOCAL_PLAYBACK_STARTTIME) {
                mStartTime = loadPlayPosition() * 1000;
            }
        } else {
            // we are resuming from the activity finish, probably because the
            // app got pushed to the background (because of home button or phone
            // call)
            // Let the Drm plugin restore the state - in case we are streaming
            // this will take care of the rights plugin state (however this is
            // not pausing the server)
            Drm.manager().streamResume();
            // On a restart, the saved bookmark in seconds always wins over the intent.
            mStartTime = loadPlayPosition() * 1000;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the bookmark in seconds for rightId, or 0 when there is no right id.
     */
    private int loadPlayPosition() {
        int startTime = 0;
        if (!StringHelper.isEmpty(rightId)) {
            startTime = PlaybackManager.loadPlayPosition(rightId);
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.loadPlayPosition: rightId=" + rightId + " at " + startTime);
        }

        return startTime;
    }

    /**
     * Takes seconds. Nothing is written without a right id or after the fallback error; after
     * completion 0 is written instead of the given position.
     */
    private void savePlayPosition(int position) {
        if (!StringHelper.isEmpty(rightId) && !bErrorOut) {
            // Reset the play position to 0, if the playback was complete
            mStartTime = mPlaybackCompleted ? 0 : position;
            PlaybackManager.savePlayPosition(rightId, mStartTime);
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.savePlayPosition: rightId=" + rightId + ", saving seek time " + mStartTime);
        }
    }

    /**
     * Defaults to true for a right with no saved state, and is false when there is no right id at
     * all.
     */
    private boolean wasPlaying() {
        boolean bWasPlaying = false;
        if (!StringHelper.isEmpty(rightId)) {
            SharedPreferences _pref = getSharedPreferences("PlayState", 0);
            bWasPlaying = _pref.getBoolean("KEY_PLAY_STATE" + rightId, true);
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.wasPlaying: rightId=" + rightId + " " + bWasPlaying);
        }
        return bWasPlaying;
    }

    /**
     * Keyed per right id in the "PlayState" preferences and written synchronously with commit.
     */
    private void savePlayState(boolean bIsPlaying) {
        if (!StringHelper.isEmpty(rightId)) {
            SharedPreferences _pref = getSharedPreferences("PlayState", 0);
            SharedPreferences.Editor _editor = _pref.edit();
            _editor.putBoolean("KEY_PLAY_STATE" + rightId, bIsPlaying);
            _editor.commit();
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.savePlayState: rightId=" + rightId + ", state " + bIsPlaying);
        }
    }

    /**
     * Issues requests against the different Drm based playback systems
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restores the last play/pause state saved by the view listener for this right.
        isPlaying = wasPlaying();

        trackPlaybackEvent("playback_init_", 0);

        Uri uri;
        // The intent's URI is used on the first resume or on the native path. Otherwise wvResume
        // supplies it, and a null answer finishes the activity.
        if (mPlaybackActive || Drm.logic().isNativeWv()) {
            uri = getIntent().getData();
        } else {
            uri = Drm.manager().wvResume();
            if (uri == null) {
                finish();
            }
        }
        if (Drm.manager().isStreamingMode()) {
            // Any exception from session or tag setup is caught here, so onResume still goes on to
            // set the URI.
            try {
                ConvivaHelper.createSession(ElrorixApplication.getCurrentContent(), licenseAssetUri, videoView, activeLasp);
                if (comScoreStreamingTag == null) {
                    comScoreStreamingTag = new ComScoreAnaytics.ElrorixComScoreStreamingTag();
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("ns_st_ci", "137849");
                    labels.put("c3", "MyChannel");
                    labels.put("c4", "*null");
                    labels.put("c6", "*null");
                }
            } catch (Exception e) {
            }
        } else if (StringHelper.isEmpty(rightId)) {
        }
        mPlaybackActive = true;
        ElrorixLogger.d("FlxDrm", "WidevinePlayer.onResume: start playing: " + uri + " play position: " + mStartTime);

        videoView.setVisibility(View.VISIBLE);
        // setVideoURI runs before mPlaybackPrepared is reset, so it still sees the previous
        // prepare: the same URI with a prepared player resumes in place rather than reloading.
        setVideoURI(uri);
        mPlaybackPrepared = false;

        // The text of the last stream start response is shown only when the application flag asks
        // for it; otherwise the view is removed from layout.
        if (assetInfoTextView != null && ElrorixApplication.getShowPlaybackAssetInfo()) {
            assetInfoTextView.setText(StreamDAO.getLastStreamingStartResponse());
            assetInfoTextView.setVisibility(View.VISIBLE);
        }
        else if (assetInfoTextView != null) {
            assetInfoTextView.setVisibility(View.GONE);
        }
        GAnalytics.trackPageViewByClassName("Video Player");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the next onStart as a return from the background.
        bPlayAtResumeActivityState = true;
        isPlaying = false;

        if (comScoreStreamingTag != null) {
            comScoreStreamingTag.stop();
        }

        ElrorixLogger.d("FlxDrm", "WidevinePlayer.onPause");

        if (Drm.manager().isStreamingMode()) {
            ConvivaHelper.cleanupSession();
        }
        int currentViewingLength = 0;
        // The position is read only from a prepared player, converted from milliseconds to whole
        // seconds (for example 125400 becomes 125), and saved. An IllegalStateException from the
        // player is logged and the length stays 0.
        if (mPlaybackPrepared) {
            try {
                int currentPosition = mPlayer.getCurrentPosition() / 1000;
                currentViewingLength = currentPosition;
                savePlayPosition(currentViewingLength);
            } catch (IllegalStateException ex) {
                ElrorixLogger.e("FlxDrm", "IllegalStateException at savePlayPosition()" + ex.getMessage());
            }
        }
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // The next onResume will take its URI from wvResume unless the native path is in use.
        mPlaybackActive = false;

        stopCaptions();

        if (Drm.manager().isStreamingMode()) {
            // Reports the viewing length in seconds, and asks for a bookmark only if bookmarking
            // is still on and no fallback error happened.
            Drm.manager().streamStop(currentViewingLength, (bUpdateBookmark && !bErrorOut));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ElrorixLogger.d("FlxDrm", "WidevinePlayer.onDestroy");
        // The manager's reference to this activity is dropped first, and wvStop then runs
        // unconditionally.
        Drm.manager().setPlayer(null);
        // destroy tokens no matter what
        Drm.manager().wvStop();
        playbackActive = false;
        ElrorixApplication.setCurrentPlayableContent(null);

        // Need to guard against android reported leak:
        // "Activity has leaked window ...that was originally added here ..."
        try {
            // Clean up the dialog that could have still been showing
            mDialog.dismiss();
        } catch (Exception e) {
            ElrorixLogger.e("FlxDrm", "WidevinePlayer.onDestroy", e);
        }

        // Retry playback on error
        if (shouldRetryWithFallback) {
            // The fallback retry starts only here, after this player is torn down, so the two
            // players never overlap.
            Drm.manager().retryPlaybackWithFallbackLasp(null);
        }

        // Undoes the listener registration made in onCreate.
        if (mSessionManager != null && castStateListener != null) {
            mSessionManager.removeCastStateListener(castStateListener);
        }
    }

    private void trackPlaybackEvent(String label, int value) {
        // The event is filed under "Player" with the current playback title as the action and the
        // given label.
        GAnalytics.trackEvent("Player", Drm.manager().getPlaybackTitle(), label);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform levels below 5, the first back key press is sent to onBackPressed; the key
        // is then passed on to the base class either way.
        if (Integer.parseInt(Build.VERSION.SDK) < 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Clearing the URI stops the view before the rating check and finish.
        setVideoURI(null);
        playbackActive = false;
        mDialog.dismiss();
        try {
            // Request ratings
            // at +85% watch time
            int percentWatched = (videoView.getCurrentPosition() * 100) / videoView.getDuration();
            if (percentWatched > 85) {
                ElrorixApplication.showStarRateDialog();
            }
        }
        catch(Exception ex) {
            ElrorixLogger.e("FlxDrm", ex.getLocalizedMessage());
        }
        finish();
    }

    @Override
    public void playerPaused(boolean paused) {
        try {
            // Saves the position in seconds on every pause or play toggle; an
            // IllegalStateException means the video has already stopped.
            savePlayPosition(videoView.getCurrentPosition() / 1000);
        } catch (IllegalStateException e) {
            // video is already stopped
        }
        if (Drm.manager().isStreamingMode()) {
            ConvivaHelper.reportPlayerPaused(paused);
        }
    }

    /**
     * Set the video view with the given uri if the uri is different than the
     * current one.
     */
    private void setVideoURI(Uri uri) {
        // For the same URI with a prepared but paused player, the view resumes instead of
        // reloading. Any other URI, including null after a real one, is set on the view and
        // remembered.
        if (videoURI != null && videoURI.equals(uri)) {
            if (!videoView.isPlaying() && mPlaybackPrepared) {
                // resume the paused stream for faster startup
                videoView.resume();
            }
        } else {
            videoView.setVideoURI(uri);
            videoURI = uri;
        }
    }

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            trackPlaybackEvent("playback_complete", 0);
            // got to end of movie reset seek time to start
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.onCompletion: rightId="
                    + rightId + ", resetting seek time");
            // Setting the flag first makes the save below store 0.
            mPlaybackCompleted = true;
            savePlayPosition(0);
            ElrorixApplication.showStarRateDialog();
            // After the rating prompt the activity finishes, so onPause runs with the completed
            // flag set.
            finish();
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ElrorixLogger.e("FlxDrm", "WidevinePlayer.onError: " + what + "," + extra);

            String connectionType = ElrorixApplication.getConnectionType();
            String rootState = Drm.manager().isRooted() ? "Rooted" : "Valid";
            // The label joins the root state, connection type, what and extra, so each failure
            // kind is counted separately.
            trackPlaybackEvent("playback_error_" + rootState + "_" + connectionType + "_" + Integer.toString(what) + "_"
                    + Integer.toString(extra), 0);
            stopCaptions();

            // toggle a dialog
            showErrorDialogHandler.sendMessage(Message.obtain(null, what, extra));

            String errorDescription = Integer.toString(what) + "_" + Integer.toString(extra);
            if (Drm.manager().isStreamingMode()) {
                ConvivaHelper.sendInsightEvent("playback-error", ElrorixApplication.getCurrentContent(), errorDescription);
            }

            return true;
        }
    }

    /**
     * A dialog that shows a user-friendly error message in response to onError
     * broadcasts.
     */
    private final Handler showErrorDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            int extra;
            // An error arriving while the activity finishes is only logged.
            if (isFinishing()) {
                ElrorixLogger.d("FlxDrm", "WidevinePlayer.showErrorDialogHandler activity finished");
            } else {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                setVideoURI(null);
                videoView.setVisibility(View.GONE);

                mDialog.hide();
                // The switch below only logs the error's detail; every branch goes on to the same
                // alert handling.
                extra = (Integer) msg.obj;
                // In case we dont have extra info just handle the
                // MEDIA_ERROR_UNKNOWN case
                switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                        ElrorixLogger.e("FlxDrm", "WidevinePlayer MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO");
                    } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                        ElrorixLogger.e("FlxDrm", "WidevinePlayer MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_TIMED_OUT");
                    } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                        ElrorixLogger.e("FlxDrm", "WidevinePlayer MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_MALFORMED");
                    } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                        ElrorixLogger.e("FlxDrm", "WidevinePlayer MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED");
                    } else {
                        ElrorixLogger.e("FlxDrm", "WidevinePlayer MEDIA_ERROR_UNKNOWN, " + extra);
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    break;
                default:
                    break;
                }

                String alertMessage = Localizer.get(KEYS.ANDROID_PLAYBACK_PROBLEM);
                // With no localized message, neither the retry nor the alert happens and the
                // activity stays open with the video hidden.
                if (alertMessage != null) {
                    // With a fallback available, no alert is shown. The activity finishes with
                    // bookmarking off and the error flag set, and onDestroy then retries if the
                    // device allows fallback.
                    if (Drm.manager().hasFallBackLasp()) {
                        shouldRetryWithFallback = ElrorixApplication.getDeviceFallback();
                        // turn off bookmarking
                        bUpdateBookmark = false;
                        // error was triggered from the some of the above
                        bErrorOut = true;
                        finish();
                    } else {
                        // The alert cannot be cancelled; only OK, which finishes the activity,
                        // closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(WidevinePlayer.this);
                        builder.setMessage(alertMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    };

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            // A prepare that completes while finishing, or after the manager reports a failed
            // playback, leaves the player unstarted.
            if (isFinishing()) {
                ElrorixLogger.d("FlxDrm", "WidevinePlayer.onPrepared activity finished");
                return;
            }

            if (Drm.manager().getPlaybackFailedState()){
                return;
            }

            mDialog.hide();
            mp.setOnInfoListener(new InfoListener());

            // Start from the beginning if the bookmark lies beyond the asset length
            if (!Properties.instance().isGoogleTv()
                    && mStartTime >= videoView.getDuration()) {
                mStartTime = 0;
            }

            videoView.requestFocus();

            // Optional delays around starting the stream
            if (ElrorixApplication.shouldDelayForV1Playback()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }

            videoView.start();

            if (ElrorixApplication.shouldDelayForV1Playback()) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }

            // The seek comes after start, so playback begins and then jumps to the bookmark.
            videoView.seekTo(mStartTime);
            videoView.setVideoViewListener(new IVideoViewActionListener() {
                @Override
                public void onTimeBarSeekChanged(int currentTime) {
                    // Seek bar moves save the new position, converted from milliseconds to
                    // seconds.
                    savePlayPosition(currentTime / 1000);
                }
                @Override
                public void onResume() {
                    // Play and pause from the view are persisted per right, so wasPlaying can
                    // restore them on the next resume.
                    isPlaying = true;
                    savePlayState(isPlaying);
                }
                @Override
                public void onPause() {
                    isPlaying = false;
                    savePlayState(isPlaying);
                }
            });
            videoView.setPlayPauseListener(WidevinePlayer.this);

            // Marks the player ready for onPause and setVideoURI, and keeps the MediaPlayer that
            // onPause reads the position from.
            mPlaybackPrepared = true;
            mPlayer = mp;

            rollCaptions();
            ElrorixLogger.d("FlxDrm", "WidevinePlayer.onPrepared: rightId " + rightId + ", seeking to " + mStartTime);
        }
    }

    /**
     * OR-ed into the decor view's system UI flags in onStart.
     */
    static int DESIRE_VISIBILITY = 5126;

    /**
     * Static, so the tag outlives the activity: onResume creates it only if none exists, and
     * onPause stops it.
     */
    private static ComScoreAnaytics.ElrorixComScoreStreamingTag comScoreStreamingTag = null;
    RemoteMediaClient remoteMediaClient;

    private CastSession mCastSession;
    protected SessionManager mSessionManager;
    RemoteMediaClient.Listener castListener = null;
    private boolean isPlaying = false;

    // Google Cast: hand playback over to the cast player once a session connects
    final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int castState) {
            switch (castState) {
                case CastState.CONNECTED:
                    ElrorixLogger.d("FlxCast", "MovieTrailer.mCastEventListener.onSessionOpened starting cast");
                    if (videoView.isPlaying()){
                        videoView.pause();
                    }
                    PlaybackManager playbackMgr = Drm.manager();

                    if (ElrorixApplication.getCurrentPlayableContent().isCastable()) {
                        Starter.launchCastPlayer(WidevinePlayer.this
                            , playbackMgr.contentRight
                            , new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WidevinePlayer.this);
                                    builder.setTitle(R.string.cast_chromecast);
                                    builder.setMessage(Localizer.get(KEYS.CONNECTION_REQUIRED_FOR_STREAMING));
                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    try {
                                                        dialog.dismiss();
                                                    } catch (final Exception e) {
                                                        // Ignore.
                                                    }
                                                }
                                            });
                                    builder.show();
                                    return true;
                                }
                            }));
                        finish();
                    }
                    break;
                default:

                    break;
            }
        }
    };
}
