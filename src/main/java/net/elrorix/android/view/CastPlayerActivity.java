/*
 * Drives playback of one content item on a Google Cast receiver and shows a remote-control screen
 * that mirrors the receiver's state. onStart finds the ContentLocker, either from the application
 * or from the local database by rights id. It then asks StreamDAO for a stream, and the first
 * non-Widevine asset makes startPlayback run on the UI thread. startPlayback builds a MediaInfo
 * with getCastMediaInfo and loads it on the RemoteMediaClient, unless the receiver already holds
 * the same media. While the activity is resumed, a single-thread scheduler runs updateStatus every
 * 500 ms on the UI thread to refresh the controls, seek bar, times and metadata, and to ask the
 * receiver for its active track ids over a custom message channel. onPause and onStop save the
 * bookmark and release the server stream, and a Cast session that ends closes the activity.
 */
package net.elrorix.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.Stream;
import net.elrorix.android.model.flixmodel.StreamAsset;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.PicassoTrustAll;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the play/pause and CC buttons, as the seek bar listener, and
 * as the listener for dialog buttons, all of which close the activity.
 */
public class CastPlayerActivity extends ElrorixActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogBuilder.DialogListener {
    public static final String EXTRA_START_POSITION = "StartPosition";
    public static final String EXTRA_RIGHT_PROFILE = "RightProfile";
    public static final String EXTRA_RIGHT_ID = "RightId";

    /**
     * Keys of the custom-data JSON that getCastMediaInfo attaches to the MediaInfo for the
     * receiver; startPlayback reads the selected-subtitle key back to activate a track after
     * loading.
     */
    public static final String MEDIAINFO_TAG_USERID = "userId";
    public static final String MEDIAINFO_TAG_STREAMID = "streamId";
    public static final String MEDIAINFO_TAG_AUTHTOKEN = "authToken";
    public static final String MEDIAINFO_TAG_ASSETID = "assetId";
    public static final String MEDIAINFO_TAG_LICENSEURL = "licenseUrl";
    public static final String MEDIAINFO_TAG_RIGHTID = "rightId";
    public static final String MEDIAINFO_TAG_LICENSECUSTOMDATA = "licenseCustomData";
    public static final String MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK = "selectedSubtitle";

    private ImageView ivPoster;
    private ImageView ivPlayPause;
    private ProgressBar pbPlayPause;
    private TextView tvTarget;
    private TextView tvTimeCur;
    private TextView tvTimeDur;
    private SeekBar sbSeek;
    private ImageView ivCcToggle;

    /**
     * Cleared while the user drags the seek bar, so the periodic update does not move the thumb
     * under the finger.
     */
    private boolean mUpdateSeekbar = true;
    /**
     * A non-empty value means a server stream is open, and onPause and onStop must bookmark it and
     * delete it.
     */
    private String activeStreamId;
    private String activeLASP = null;
    private String rightsId;
    private String rmhPassId;
    private String clasContentId = null;
    private String elrorixMovieId;
    /**
     * Position in seconds; it is seeded from the stream start result, overwritten on every status
     * tick, and saved as the bookmark in onPause.
     */
    private int playbackPosition;

    /**
     * One worker thread, so status polls never overlap; mFuture holds the handle scheduled in
     * onResume.
     */
    private ScheduledThreadPoolExecutor mThreadPoolExecutor;
    private ScheduledFuture<?> mFuture;

    private CastSession mCastSession;
    private SessionManager mSessionManager;
    private SessionManagerListener<Session> mSessionManagerListener;

    RemoteMediaClient.Listener castListener = null;

    /**
     * Cache of the last applied poster and title, so refreshMetadata reloads them only when the
     * receiver reports different values.
     */
    private Uri loadedImageUri;
    private String loadedTitle;
    private boolean isTrailer;
    private boolean hasRentalClockStarted;
    /**
     * playPauseMadeVisible is set once the control has ever been shown, while playPauseIsVisible
     * follows the current swap between the spinner and the play/pause icon.
     */
    private boolean playPauseMadeVisible;
    private boolean playPauseIsVisible;
    private boolean mPlaybackPrepared;
    /**
     * Set when the polled position reaches the duration; from then on updateStatus skips all work
     * and the activity finishes.
     */
    private boolean mPlaybackCompleted;
    /**
     * Start offset in seconds for the next load; it is set through setResumeTime, and
     * startPlayback falls back to the bookmark when it is zero or negative.
     */
    private int mStartTime;
    private List<ContentLocker.ContentSubtitle> subtitleList;
    private Bundle mExtras;

    private ContentLocker playbackContent;
    private Stream stream;
    private String mediaFileUrl;
    private String licenseUrl;
    private String licenseCustomData;

    private ElrorixVideoCastChannel castChannel;

    private String trailerURL;
    private String release_type;

    /**
     * Row that the subtitle popup highlights; 0 means captions off. A list click sets it to the
     * clicked position, and a receiver reply sets it to the active track id.
     */
    int selectedSubtitleTrackNumber;
    ListPopupWindow subtitleListPopupWindow;
    AudioSubtitleListAdapter subtitleListAdapter;

    RemoteMediaClient remoteMediaClient;
    /**
     * Runs on the executor thread but hops to the UI thread because updateStatus touches views;
     * the client is checked again there before the update runs.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != remoteMediaClient) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != remoteMediaClient) {
                            updateStatus();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every state field is reset explicitly before the views are wired, the session listener
        // is registered, and a remote client is taken only when a Cast session already exists.
        super.onCreate(savedInstanceState);
        activeStreamId = null;
        clasContentId = null;
        playbackPosition = 0;
        // A pool of size 1 keeps status ticks strictly sequential.
        mThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        selectedSubtitleTrackNumber = 0;
        subtitleListPopupWindow = null;
        subtitleListAdapter = null;
        isTrailer = false;
        castChannel = new ElrorixVideoCastChannel();
        playPauseMadeVisible = false;
        playPauseIsVisible = false;
        mPlaybackPrepared = false;
        mPlaybackCompleted = false;
        lastRecordedPlaybackPosition = 0;
        mExtras = null;
        playbackContent = null;
        stream = null;
        mediaFileUrl = null;
        hasRentalClockStarted = false;
        selectedSubtitleTrackNumber = 0;
        setContentView(R.layout.cast_player_view);
        ivPoster = (ImageView) findViewById(R.id.cast_poster);
        ivPlayPause = (ImageView) findViewById(R.id.cast_playpause);
        ivPlayPause.setOnClickListener(this);
        pbPlayPause = (ProgressBar) findViewById(R.id.cast_playpause_spinner);
        ivCcToggle = (ImageView) findViewById(R.id.cast_cc_toggle);
        ivCcToggle.setOnClickListener(this);
        // Stays disabled until refreshMetadata finds caption tracks on the receiver's media.
        ivCcToggle.setEnabled(false);
        tvTarget = (TextView) findViewById(R.id.cast_target);
        tvTimeCur = (TextView) findViewById(R.id.cast_time_cur);
        tvTimeDur = (TextView) findViewById(R.id.cast_time_dur);
        sbSeek = (SeekBar) findViewById(R.id.cast_seek);
        sbSeek.setOnSeekBarChangeListener(this);
        mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
        // Only ending and ended react: with no session there is nothing to control, so the screen
        // closes; the other callbacks are no-ops.
        mSessionManagerListener = new SessionManagerListener<Session>() {
            @Override
            public void onSessionStarting(Session session) {
            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
            }

            @Override
            public void onSessionStartFailed(Session session, int i) {
            }

            @Override
            public void onSessionEnding(Session session) {
                finish();
            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
            }

            @Override
            public void onSessionResumeFailed(Session session, int i) {
            }

            @Override
            public void onSessionSuspended(Session session, int i) {
            }
            @Override
            public void onSessionEnded(Session session, int error) {
                            finish();
            }
        };
        mSessionManager.addSessionManagerListener(mSessionManagerListener);
        // isCasting stores the current session in mCastSession as a side effect, so the second
        // check reads the field it has just filled.
        if (isCasting() && null != mCastSession) {
            remoteMediaClient = mCastSession.getRemoteMediaClient();
        }

        // A non-empty "trailer_url" extra marks trailer mode, in which onStart does not request a
        // server stream.
        String trailerurl = getIntent().getStringExtra("trailer_url");
        if (!StringHelper.isEmpty(trailerurl))
            isTrailer = true;
    }

    /**
     * Looks up the current Cast session only while none is cached; once the field is set it is
     * returned without asking again, and updateStatus checks isConnected separately.
     */
    public boolean isCasting() {
        if (mCastSession == null && mSessionManager != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }
        return mCastSession != null;
    }

    @Override
    protected int getOptionMenuId() {
        return R.menu.detail_page_menu;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Prefers the content that the application marks as currently playable; only when that is
        // missing does it look up the "rights_id" extra in the local database.
        playbackContent = ElrorixApplication.getCurrentPlayableContent();
        if (null == playbackContent) {
            String rid = getIntent().getStringExtra("rights_id");
            if (!StringHelper.isEmpty(rid)) {
                ContentDataSource contentDS = new ContentDataSource(ElrorixApplication.getContext());
                // The data source is opened before the query and closed after it; the first
                // top-level content that matches the rights id is used.
                contentDS.open();
                List<String> rids = new ArrayList<>();
                rids.add(rid);
                List<ContentLocker> contents = contentDS.getTopLevelContentsByRightsId(rids);
                if (null != contents && contents.size() > 0) {
                    playbackContent = contents.get(0);
                }
                contentDS.close();
            }

            try {
                // In this fallback branch the session is fetched again and the custom channel is
                // registered; an exception here, such as the one a missing session causes, is
                // swallowed, and startPlayback registers the channel again anyway.
                mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
                mCastSession = mSessionManager.getCurrentCastSession();
                mCastSession.setMessageReceivedCallbacks(castChannel.getNamespace(), castChannel);
            } catch (Exception e) {

            }

        }


        if (null != playbackContent) {
            rightsId = playbackContent.getRightsId();
            rmhPassId = playbackContent.getRMHPassId();
            // Trailers skip the stream request, so startPlayback is not triggered from here.
            if (!isTrailer) {
                // Requests a stream for the CHROMECAST device type using the content's delivery
                // format, converted with Definition.valueOf, and its selected audio; the outcome
                // arrives in the listener.
                StreamDAO.streamStart(playbackContent, null, PhysicalAsset.Definition.valueOf(playbackContent.getDeliveryFormat()),
                        "CHROMECAST", playbackContent.getSelectedAudio(false),
                        new ResultListener<Stream>() {
                            @Override
                            public void onResult(Stream result) {
                                stream = result;
                                if (null != result.streamAssetList && result.streamAssetList.size() > 0) {
                                    for (StreamAsset asset: result.streamAssetList) {
                                        activeStreamId = asset.streamId;
                                        playbackPosition = result.playPosition;
                                        if (playbackPosition == -1) {
                                            // a stream play position of -1 is invalid, use the bookmark position instead
                                            playbackPosition = PlaybackManager.loadPlayPosition(rightsId);
                                        }
                                        activeLASP = asset.lasp;
                                        // Widevine assets are passed over; the first other asset
                                        // supplies the URL, license data and subtitles, and then
                                        // returns.
                                        if (!StringHelper.isEmpty(asset.drm) && "WIDEVINE".equals(asset.drm)) {
                                            continue;
                                        }
                                        activeStreamId = asset.streamId;
                                        mediaFileUrl = asset.fileLocation;
                                        licenseUrl = asset.drmServerUrl;
                                        licenseCustomData = asset.playbackParams;
                                        clasContentId = asset.clasContentId;
                                        subtitleList = result.subtitleList;
                                        hasRentalClockStarted = result.hasRentalClockStarted;
                                        int idx = asset.fileLocation.indexOf("?");
                                        String baseUrlString;
                                        if (idx > 0) {
                                            baseUrlString = asset.fileLocation.substring(0, idx);
                                        } else {
                                            baseUrlString = asset.fileLocation;
                                        }

                                        // startPlayback touches views and the Cast client, so it
                                        // is posted to the UI thread instead of running in the
                                        // result callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPlayback();
                                            }
                                        });
                                        return;
                                    }
                                }
                                // if there is no castable asset, release the stream and close this dead player
                                StreamDAO.streamDelete(activeStreamId, playbackPosition, activeLASP, null);
                                ExceptionHandler.handleException(DaoException.create(DaoException.Type.SERVER_DATA, "No castable asset"), CastPlayerActivity.this, null);
                            }
                            @Override
                            public  <E extends Exception> void onException(E e) {
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Returns null unless a stream is present, a Cast session exists and a non-Widevine asset is
     * found; any exception while building is swallowed, and null is returned when it happens
     * before the build. The asset choice repeats onStart's walk and stores the same fields again.
     */
    public MediaInfo getCastMediaInfo() {
        MediaInfo mediaInfo = null;
        if (null != stream) {
            boolean casting = isCasting();

            try {
                if (casting) {
                    String contentURI = null;
                    StreamAsset streamAsset = null;

                    if (null != stream.streamAssetList && stream.streamAssetList.size() > 0) {
                        if (null != stream.streamAssetList && stream.streamAssetList.size() > 0) {
                            for (StreamAsset asset: stream.streamAssetList) {
                                activeStreamId = asset.streamId;
                                playbackPosition = stream.playPosition;
                                activeLASP = asset.lasp;

                                // Widevine assets are skipped, the next PlayReady one is used
                                if (!StringHelper.isEmpty(asset.drm) && "WIDEVINE".equals(asset.drm)) {
                                    continue;
                                }

                                activeStreamId = asset.streamId;
                                mediaFileUrl = asset.fileLocation;
                                licenseUrl = asset.drmServerUrl;
                                licenseCustomData = asset.playbackParams;
                                clasContentId = asset.clasContentId;
                                subtitleList = stream.subtitleList;
                                hasRentalClockStarted = stream.hasRentalClockStarted;
                                streamAsset = asset;
                                int idx = asset.fileLocation.indexOf("?");
                                break;
                            }
                        }
                    }
                    if (null != streamAsset) {


                        // Custom data for the receiver: rights id, stream id, user id, content id,
                        // license URL, optional license custom data, optional auth token, and the
                        // selected subtitle track number.
                        JSONObject metadata = new JSONObject();
                        metadata.put(MEDIAINFO_TAG_RIGHTID, playbackContent.getRightsId());
                        metadata.put(MEDIAINFO_TAG_STREAMID, streamAsset.streamId);
                        metadata.put(MEDIAINFO_TAG_USERID, ElrorixApplication.getUserID());
                        metadata.put(MEDIAINFO_TAG_ASSETID, playbackContent.getContentId());
                        String licenseUrl;
                        // An asset without its own DRM server URL gets a license URL built from
                        // F.getBaseURL() and a fixed path.
                        if (StringHelper.isEmpty(streamAsset.drmServerUrl)) {
                            licenseUrl = F.getBaseURL() + "/drmlicense/playready/stream/";
                        } else {
                            licenseUrl = streamAsset.drmServerUrl;
                        }
                        metadata.put(MEDIAINFO_TAG_LICENSEURL, licenseUrl);
                        if (!StringHelper.isEmpty(streamAsset.playbackParams)) {
                            metadata.put(MEDIAINFO_TAG_LICENSECUSTOMDATA, streamAsset.playbackParams);
                        }
                        // The asset's own license token takes priority; the application's auth
                        // token is sent only for assets whose LASP is WB, and in every other case
                        // no token is added.
                        if (!StringHelper.isEmpty(streamAsset.amsLicenseToken)) {
                            metadata.put(MEDIAINFO_TAG_AUTHTOKEN, streamAsset.amsLicenseToken);
                        } else if (!StringHelper.isEmpty(ElrorixApplication.getAuthToken()) && ContentLocker.Lasp.WB.toString().equals(streamAsset.lasp)) {
                            metadata.put(MEDIAINFO_TAG_AUTHTOKEN, ElrorixApplication.getAuthToken());
                        }

                        MediaMetadata mediaMetadata =
                                new MediaMetadata();
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE,
                                playbackContent.getName());
                        String posterUrl = playbackContent.getChromeCastPosterURL();
                        if (null != posterUrl) {
                            mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
                        }

                        // A null DRM or PLAY_READY gives video/mp4 and any other DRM value gives
                        // DASH; the initial value is overwritten on both paths.
                        String contentType = "video/mp4";
                        if (null == streamAsset.drm || streamAsset.drm.equals("PLAY_READY")) {
                            contentType = "video/mp4";
                        } else {
                            contentType = "application/dash+xml";
                        }
                        // Used only on the WebVTT path or when there are no subtitles; the TTML
                        // path builds its own list.
                        List<MediaTrack> trackList = new ArrayList<MediaTrack>();

                        // no subtitle track is selected by default
                        metadata.put(MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK, 0);
                        ContentLocker.ContentSubtitle contentSubtitle = playbackContent.getSelectedSubtitle();
                        // WebVTT subtitles from the stream are preferred; only when there are none
                        // are the stream's plain subtitleList entries offered as TTML tracks.
                        List<ContentLocker.ContentSubtitle> castSubtitleList = stream.getWebVTTSubtitles();

                        if (null != castSubtitleList && castSubtitleList.size() > 0) {
                            for (int i = 0; i < castSubtitleList.size(); i++) {
                                String displayName = castSubtitleList.get(i).getLocale();
                                try {
                                    // A locale such as "en_US" becomes Locale("en","US") and shows
                                    // its language in the device's default language. A value with
                                    // a single token makes nextToken throw, which is caught, and
                                    // the raw locale string remains the name.
                                    StringTokenizer tokenizer = new StringTokenizer(displayName, "_");
                                    Locale tLocale = new Locale(tokenizer.nextToken(), tokenizer.nextToken());
                                    displayName = tLocale.getDisplayLanguage();
                                } catch (Exception ignore) {
                                }
                                // Track ids are i + 1, for example the third WebVTT subtitle gets
                                // id 3, which is the number getActiveSubtitleTracks later derives
                                // from list positions.
                                MediaTrack textTrack = new MediaTrack.Builder(i +1 , MediaTrack.TYPE_TEXT)
                                        .setName(displayName).setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                                        .setContentId(castSubtitleList.get(i).getSubtitleURL())
                                        .setContentType(castSubtitleList.get(i).getSubtitleType())
                                        .setLanguage(castSubtitleList.get(i).getLocale()).build();
                                trackList.add(textTrack);
                            }
                        } else if (null != stream.subtitleList && stream.subtitleList.size() > 0) {
                            List<MediaTrack> eotfSubtitleTracks = new ArrayList<MediaTrack>();
                            for (int i = 0; i < stream.subtitleList.size(); i++) {
                                String displayName = stream.subtitleList.get(i).getLocale();
                                // The subtitle whose locale equals the content's selected subtitle
                                // is recorded as the track to activate, as i + 1; if several
                                // match, the last one wins.
                                if (null != displayName && null != contentSubtitle && displayName.equals(contentSubtitle.getLocale())) {
                                    metadata.put(MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK, i + 1);
                                }
                                try {
                                    StringTokenizer tokenizer = new StringTokenizer(displayName, "_");
                                    Locale tLocale = new Locale(tokenizer.nextToken(), tokenizer.nextToken());
                                    // Here the language name is given in its own language, so
                                    // "fr_FR" becomes "français", unlike the WebVTT path, which
                                    // uses the device language.
                                    displayName = tLocale.getDisplayLanguage(tLocale);
                                } catch (Exception ignore) {
                                }
                                MediaTrack eotfTextTrack = new MediaTrack.Builder(i+1, MediaTrack.TYPE_TEXT)
                                        .setName(displayName).setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                                        .setContentId(stream.subtitleList.get(i).getSubtitleURL())
                                        .setContentType("application/ttml+xml")
                                        .setLanguage(stream.subtitleList.get(i).getLocale()).build();
                                eotfSubtitleTracks.add(eotfTextTrack);
                            }
                            // The TTML path always declares video/mp4, whatever contentType was
                            // derived from the DRM above.
                            contentURI = streamAsset.fileLocation;
                            mediaInfo = new MediaInfo.Builder(contentURI)
                                    .setCustomData(metadata)
                                    .setContentType("video/mp4")
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setMetadata(mediaMetadata)
                                    .setMediaTracks(eotfSubtitleTracks)
                                    .build();
                        }
                        // Reached on the WebVTT path or when there are no subtitles; trackList may
                        // be empty, and the derived contentType is used.
                        if (null == mediaInfo) {
                            contentURI = streamAsset.fileLocation;

                            mediaInfo = new MediaInfo.Builder(contentURI)
                                    .setCustomData(metadata)
                                    .setContentType(contentType)
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setMediaTracks(trackList)
                                    .setMetadata(mediaMetadata)
                                    .build();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return mediaInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(false) stops future ticks but lets a tick that is already running finish; mFuture
        // is always set, because onResume runs before every onPause.
        mFuture.cancel(false);

        // Saves the last polled position, in seconds, as the bookmark and then deletes the server
        // stream with position 0.
        if (!StringHelper.isEmpty(activeStreamId)) {
            StreamDAO.updateBookmark(rightsId, rmhPassId, activeLASP, playbackPosition);
            StreamDAO.streamDelete(activeStreamId, 0, activeLASP, null);
        }
        mFuture.cancel(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First tick after 500 ms, then 500 ms between the end of one run and the start of the
        // next.
        mFuture = mThreadPoolExecutor.scheduleWithFixedDelay(mUpdateRunnable, 500, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the content both locally and in the application, so a later onStart has to fall
        // back to the "rights_id" extra.
        playbackContent = null;
        ElrorixApplication.setCurrentPlayableContent(null);
        if (!StringHelper.isEmpty(activeStreamId)) {
            StreamDAO.streamDelete(activeStreamId, 0, activeLASP, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The session listener is detached before super.onDestroy so that session events no longer
        // reach this activity.
        if (null != mSessionManager && null != mSessionManagerListener) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cast_playpause:
                // Toggles according to the receiver's current state; without a remote client the
                // tap does nothing.
                if (null != remoteMediaClient) {
                    if (remoteMediaClient.isPlaying()) remoteMediaClient.pause();
                    else remoteMediaClient.play();
                }
                break;
            case R.id.cast_cc_toggle:
                // The popup is built once, on the first tap that finds caption tracks, and is
                // reused afterwards without rebuilding its entries. When no tracks exist, the CC
                // button is hidden and no popup is shown.
                if (null == subtitleListPopupWindow) {
                    List<String> list = new ArrayList<>();
                    List<CastSubtitleTrack> subtitleTracks = getActiveSubtitleTracks();
                    for (CastSubtitleTrack subtitleTrack : subtitleTracks) {
                        list.add(subtitleTrack.mediaTrack.getName());
                    }
                    if (list.size() == 0 ) {
                        ivCcToggle.setVisibility(View.GONE);
                        ivCcToggle.setEnabled(false);
                    } else {
                        ivCcToggle.setVisibility(View.VISIBLE);
                        ivCcToggle.setEnabled(true);

                        // The "captions off" entry is inserted at position 0, which shifts every
                        // track row down by one.
                        list.add(0, Localizer.get(KEYS.CAPTION_OFF_TEXT));
                        subtitleListAdapter = new AudioSubtitleListAdapter(list);
                        subtitleListPopupWindow = new ListPopupWindow(this);
                        subtitleListPopupWindow.setModal(false);
                        subtitleListPopupWindow.setAdapter(subtitleListAdapter);
                        subtitleListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                subtitleListAdapter.setSelection(position);
                                if (mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
                                    if (mCastSession.getRemoteMediaClient().getMediaInfo() != null) {
                                        if (position == 0) {
                                            // An empty array deactivates every track on the
                                            // receiver, which turns captions off.
                                            mCastSession.getRemoteMediaClient().setActiveMediaTracks(new long[]{});
                                        } else {
                                            // entry 0 is "captions off", so list positions are shifted by one
                                            int selectedTrack = getActiveSubtitleTracks().get(position-1).trackNumber;
                                            mCastSession.getRemoteMediaClient().setActiveMediaTracks(new long[]{selectedTrack});
                                        }
                                    }

                                    // Stores the list position for the highlight; later receiver
                                    // replies overwrite it with the active track id.
                                    selectedSubtitleTrackNumber = position;
                                }
                                subtitleListPopupWindow.dismiss();
                            }
                        });
                    }
                }

                if (null != subtitleListPopupWindow) {
                    // Anchor, width and background are applied on every show; the width is the
                    // widest measured row.
                    subtitleListPopupWindow.setAnchorView(v);
                    subtitleListPopupWindow.setContentWidth(
                            measureContentWidth(subtitleListAdapter));
                    subtitleListPopupWindow.setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(android.R.color.black)));
                    subtitleListPopupWindow.show();
                }
                break;
        }
    }

    /** Returns the measured width of the given {@code adapter}. */
    private int measureContentWidth(ListAdapter adapter) {
        // Every row is inflated into a throwaway FrameLayout with unspecified size specs, and the
        // largest measured width is returned; an empty adapter gives 0.
        ViewGroup mMeasureParent = null;
		int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final ListAdapter listAdapter = adapter;
        final int widthMeasureSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = listAdapter.getItemViewType(i);
            // A row view is reused only while the view type stays the same, the way ListView
            // recycling would reuse it.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(this);
            }

            itemView = listAdapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

		return maxWidth;
	}

	/**
	 * Immutable pair of a track number and a display name.
	 */
	public static class SubtitleElement {
        final int trackNumber;
        final String displayName;

        public SubtitleElement(int track, String name) {
            trackNumber = track;
            displayName = name;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity; the application's current content is cleared
        // as well.
        ElrorixApplication.setCurrentPlayableContent(null);
    }

    @Override
	public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging starts, so the periodic update stops writing progress until onStopTrackingTouch
        // sets the flag again.
        mUpdateSeekbar = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mUpdateSeekbar = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes seek. Progress is in seconds and the receiver expects milliseconds, so
        // 90 becomes 90000; every step of a drag sends its own seek.
        if (fromUser) {
            if (null != remoteMediaClient) {
                remoteMediaClient.seek(progress * 1000);
            }
        }
    }

    private void refreshMetadata() {
        // Applies the title and poster only when they differ from the cached values. Any
        // exception, such as missing media info or an empty image list at get(0), is swallowed,
        // skipping the rest of that block, but the CC visibility below is still updated.
        ElrorixLogger.v("FlxCast", "CastPlayerActivity.refreshMetadata");
        if (null != remoteMediaClient) {
            try {
                String title = remoteMediaClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE);
                if (title != null && !title.equals(loadedTitle)) {
                    setTitle(title);
                    loadedTitle = title;
                }
                List<WebImage> wiList = remoteMediaClient.getMediaInfo().getMetadata().getImages();
                WebImage wi = wiList.get(0);
                Uri imgUrl = wi.getUrl();
                if (imgUrl != null && !imgUrl.equals(loadedImageUri)) {
                    ElrorixLogger.d("FlxCast", "CastPlayerActivity.refreshMetadata loading poster url: " + imgUrl);
                    loadedImageUri = imgUrl;
                    PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(), loadedImageUri.toString(), ivPoster);
                }
            } catch(Exception aex) {
            }

            // The CC button is shown and enabled exactly when the receiver's current media has
            // caption tracks.
            if (null != remoteMediaClient && null != remoteMediaClient.getMediaInfo()) {
                List<CastSubtitleTrack> subtitleTracks = getActiveSubtitleTracks();
                boolean hasSubtitles = subtitleTracks.size() > 0 ? true : false;

                if (!hasSubtitles) {
                    ivCcToggle.setVisibility(View.GONE);
                    ivCcToggle.setEnabled(false);
                } else {
                    ivCcToggle.setVisibility(View.VISIBLE);
                    ivCcToggle.setEnabled(true);
                }
            }
        }
    }

    /**
     * With content it builds a MediaInfo, fetches the session again, registers the channel, and
     * compares the result with the receiver's current media. When they are the same and playing or
     * paused it only refreshes the UI; otherwise it loads with the start offset. Without content
     * it only checks the receiver: idle closes the screen. Any exception closes the screen, and
     * without a session manager nothing happens.
     */
    private void startPlayback() {
        if (mSessionManager != null) {
            try {
                if (null != playbackContent) {
                    MediaInfo mediaInfo = getCastMediaInfo();
                    if (null != mediaInfo) {
                        mSessionManager = CastContext.getSharedInstance(this).getSessionManager();
                        mCastSession = mSessionManager.getCurrentCastSession();
                        mCastSession.setMessageReceivedCallbacks(castChannel.getNamespace(), castChannel);
                        remoteMediaClient = mCastSession.getRemoteMediaClient();
                        MediaInfo currentCastMediaInfo = remoteMediaClient.getMediaInfo();

                        // areEqualMediaInfo returns false when the receiver has no media, so a
                        // first load always happens.
                        if (areEqualMediaInfo(currentCastMediaInfo, mediaInfo)
                                && (remoteMediaClient.isPlaying() || remoteMediaClient.isPaused())) {
                            updateStatus();
                        } else {
                            // Example: a start time of 0 with a bookmark of 125 s loads at 125 ×
                            // 1000 = 125000 ms.
                            if (mStartTime <= 0) {
                                // use start time as last fallback to bookmark position
                                mStartTime = PlaybackManager.loadPlayPosition(rightsId);
                            }
                            // A track above 0 is set only on the TTML path; a one-shot listener
                            // activates it at the first metadata update after the load and then
                            // removes itself.
                            if (mediaInfo.getCustomData().getInt(MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK) > 0) {
                                final int subTrack = mediaInfo.getCustomData().getInt(MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK);
                                remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                                    @Override
                                    public void onStatusUpdated() {

                                    }

                                    @Override
                                    public void onMetadataUpdated() {
                                        mCastSession.getRemoteMediaClient().setActiveMediaTracks(new long[]{subTrack});
                                        remoteMediaClient.removeListener(this);
                                    }

                                    @Override
                                    public void onQueueStatusUpdated() {

                                    }

                                    @Override
                                    public void onPreloadStatusUpdated() {

                                    }

                                    @Override
                                    public void onSendingRemoteMediaRequest() {

                                    }
                                });
                            }
                            // The second argument starts playback at once; the third is the offset
                            // in milliseconds.
                            remoteMediaClient.load(mediaInfo, true, mStartTime * 1000);
                        }
                        refreshMetadata();
                    }
                } else {

                    ElrorixLogger.d("FlxCast", "CastPlayerActivity.startPlayback attempting to request playback status");
                    if (remoteMediaClient.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
                        refreshMetadata();
                    }
                    else {
                        ElrorixLogger.d("FlxCast", "CastPlayerActivity.startPlayback player state IDLE");
                        finish();
                    }
                }
            } catch (Exception e) {
                finish();
            }
        }
    }


    /**
     * Receives replies on the custom namespace. A message with "activeTrackIds" sets
     * selectedSubtitleTrackNumber to the first id, or to 0 when the array is empty or the id is
     * not positive; other messages are ignored and malformed JSON is logged.
     */
    class ElrorixVideoCastChannel implements Cast.MessageReceivedCallback {

        /**
         * @return custom namespace
         */
        public String getNamespace() {
            // Must match the namespace the receiver listens on, since both registration and
            // sending use this value.
            return "urn:x-cast:com.wb.elrorix";
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            if (getNamespace().equals(namespace)) {
                ElrorixLogger.d("FlxCast", "CastControl.mElrorixMessageCallbacks.onMessageReceived namespace " + namespace + " got message: " + message);
                try {
                    JSONObject playerStatusJO = new JSONObject(message);
                    if (playerStatusJO.has("activeTrackIds")) {
                        JSONArray jsonTracks = (JSONArray) playerStatusJO.get("activeTrackIds");
                        // right now just support single subtitle
                        if (jsonTracks.length() > 0 && (int) jsonTracks.get(0) > 0) {
                            selectedSubtitleTrackNumber = (int) jsonTracks.get(0);
                        } else {
                            selectedSubtitleTrackNumber = 0;
                        }
                    }
                } catch (JSONException jex) {
                    ElrorixLogger.w("FlxCast", "CastControl.mElrorixMessageCallbacks.onMessageReceived error decoding message", jex);
                }
            }
        }
    }

    /**
     * Sends {"method":"getActiveTrackIds"} on the custom namespace, and the channel callback
     * handles the reply; it is called on every status tick, and any failure is ignored.
     */
    private void requestSubtitleSelectionUpdate() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getActiveTrackIds");
            mCastSession.sendMessage(castChannel.getNamespace(), obj.toString());
        } catch (Exception aex) {

        }
    }

    // media info objects are compared by metadata and content type only
    public boolean areEqualMediaInfo(MediaInfo info1, MediaInfo info2) {
        // A null on either side counts as different, which makes startPlayback load fresh media.
        if (null == info1 || null == info2)
            return false;
        return info1.getMetadata().equals(info2.getMetadata()) && info1.getContentType().equals(info2.getContentType());
    }

    private void updateStatus() {
        // Without a connected session, polling is cancelled with interrupt and nothing else
        // happens; once playback has completed, the tick does nothing.
        if (null == mCastSession || !mCastSession.isConnected()) {
            mFuture.cancel(true);
        } else if (!mPlaybackCompleted) {
                    int playerState = remoteMediaClient.getPlayerState();
                    String deviceName = mCastSession.getCastDevice().getFriendlyName();
                    int idleReason = remoteMediaClient.getIdleReason();

                    // Asks for the active track ids on every tick, so that the popup highlight
                    // follows changes made on the receiver.
                    requestSubtitleSelectionUpdate();
                    // The spinner shows while the receiver is buffering or idle, and play/pause
                    // shows otherwise; playPauseIsVisible makes the swap and the "playing on" text
                    // run once per transition.
                    if (playerState != MediaStatus.PLAYER_STATE_BUFFERING && playerState != MediaStatus.PLAYER_STATE_IDLE) {
                        if (!playPauseIsVisible && playerState != MediaStatus.PLAYER_STATE_IDLE) {
                            pbPlayPause.setVisibility(View.GONE);
                            ivPlayPause.setVisibility(View.VISIBLE);
                            playPauseMadeVisible = true;
                            playPauseIsVisible = true;
                            tvTarget.setText(getResources().getString(R.string.playing_on_str, deviceName));
                        }
                    } else { // state buffering or idle
                        pbPlayPause.setVisibility(View.VISIBLE);
                        ivPlayPause.setVisibility(View.GONE);
                        playPauseIsVisible = false;
                        tvTarget.setText(getResources().getString(R.string.loading_on_str, deviceName));
                    }
                    // The icon shows the action a tap would take: pause while playing, play while
                    // paused.
                    if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                        ivPlayPause.setImageResource(R.drawable.ic_media_pause_flat_large);
                    } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                       ivPlayPause.setImageResource(R.drawable.ic_media_play_flat_large);
                    } else if (playPauseMadeVisible && playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason != MediaStatus.IDLE_REASON_INTERRUPTED && idleReason != MediaStatus.IDLE_REASON_NONE) {
                    }

            // Milliseconds become seconds, so 3725400 ms becomes 3725 s; this value is what
            // onPause later saves as the bookmark.
            int position = (int) remoteMediaClient.getApproximateStreamPosition() / 1000;
            playbackPosition = position;
            int duration = (int) remoteMediaClient.getStreamDuration() / 1000;

            // A duration of -1 or 0 means nothing usable is loaded, so the seek bar, the times and
            // the metadata refresh are all skipped.
            if (duration != -1 && duration != 0) {
                // Completion is detected only when the position equals the duration to the second;
                // the activity finishes after this tick's UI updates.
                if (duration == position) {
                    mPlaybackCompleted = true;
                }

                if (duration > 0) {
                    // Progress and max are written only while the user is not dragging; visibility
                    // and the time labels are updated regardless.
                    if (mUpdateSeekbar) {
                        sbSeek.setProgress(position);
                        sbSeek.setMax(duration);
                    }
                    sbSeek.setVisibility(View.VISIBLE);
                    tvTimeCur.setVisibility(View.VISIBLE);
                    tvTimeCur.setText(secondsToHms(position));
                    tvTimeDur.setVisibility(View.VISIBLE);
                    tvTimeDur.setText(secondsToHms(duration));
                } else {
                    sbSeek.setVisibility(View.INVISIBLE);
                    tvTimeCur.setVisibility(View.INVISIBLE);
                    tvTimeDur.setVisibility(View.INVISIBLE);
                }

                refreshMetadata();
                if (mPlaybackCompleted) {
                    finish();
                }
            }
        }
    }

    /**
     * Example: 3725 s gives 1 h, 2 min and 5 s, shown as "1:02:05"; 65 s has no hours and is shown
     * as "1:05". Locale.US keeps the digits ASCII.
     */
    private String secondsToHms(int inputSeconds) {
        int hours = inputSeconds / 3600;
        int minutes = (inputSeconds % 3600) / 60;
        int seconds = inputSeconds % 60;

        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    @Override // DialogBuilder.DialogListener dialog
    public void onPositiveButtonClick(int which) {
        finish();
    }

    @Override // DialogBuilder.DialogListener dialog
    public void onNeutralButtonClick(int which) {
        finish();
    }

    @Override // DialogBuilder.DialogListener dialog
    public void onNegativeButtonClick(int which) {
        finish();
    }

    /**
     * Seconds; the next load in startPlayback uses this value as its start offset.
     */
    public void setResumeTime(int resumeTime) {
        mStartTime = resumeTime;
        if (null == remoteMediaClient) {
            mStartTime = resumeTime;
        }
    }

    /**
     * Reset in onCreate; getCurrentPosition returns it only when no remote client exists.
     */
    private long lastRecordedPlaybackPosition = 0;

    /**
     * Returns milliseconds from the receiver, unlike playbackPosition, which holds seconds.
     */
    public int getCurrentPosition() {
        if (null != remoteMediaClient) {
            return (int) remoteMediaClient.getApproximateStreamPosition();
        } else {
            return (int) lastRecordedPlaybackPosition;
        }
    }

    /**
     * Milliseconds from the receiver, or 0 without a remote client.
     */
    public int getDuration() {
        if (null != remoteMediaClient) {
            return (int) remoteMediaClient.getStreamDuration();
        } else {
            return 0;
        }
    }

    public boolean isPlaying() {
        if (null != remoteMediaClient) {
            return remoteMediaClient.isPlaying();
        } else {
            return false;
        }
    }

    public void pause() {
        if (null != remoteMediaClient) {
            remoteMediaClient.pause();
        }
    }

    public void resumePlayback() {
        if (null != remoteMediaClient) {
            remoteMediaClient.play();
        }
    }

    /**
     * A caption MediaTrack paired with its 1-based position in the media's full track list.
     */
    class CastSubtitleTrack {
        final MediaTrack mediaTrack;
        final int trackNumber;

        public CastSubtitleTrack(MediaTrack mediaTrack, int trackNumber) {
            this.mediaTrack = mediaTrack;
            this.trackNumber = trackNumber;
        }
    }

    /**
     * Reads the tracks fresh from the current session on every call and keeps only captions,
     * giving an empty list without a session or media. For media built by getCastMediaInfo, every
     * track is a caption with id i + 1, so trackNumber equals the id that setActiveMediaTracks
     * expects.
     */
    private List<CastSubtitleTrack> getActiveSubtitleTracks() {
        List<CastSubtitleTrack> result = new ArrayList<>();
        if (null != mCastSession &&
                null != mCastSession.getRemoteMediaClient() &&
                null != mCastSession.getRemoteMediaClient().getMediaInfo() &&
                null != mCastSession.getRemoteMediaClient().getMediaInfo().getMediaTracks()) {
            for (int i = 0; i < mCastSession.getRemoteMediaClient().getMediaInfo().getMediaTracks().size(); i++) {
                MediaTrack mediaTrack = mCastSession.getRemoteMediaClient().getMediaInfo().getMediaTracks().get(i);
                if (mediaTrack.getSubtype() == MediaTrack.SUBTYPE_CAPTIONS) {
                    result.add(new CastSubtitleTrack(mediaTrack, i + 1));
                }
            }
        }
        return result;
    }

    /**
     * Plain string rows for the subtitle popup; the row at selectedSubtitleTrackNumber is
     * highlighted.
     */
    class AudioSubtitleListAdapter extends BaseAdapter {
        List<String> items;

        AudioSubtitleListAdapter(List<String> items) {
            this.items = items;
        }

        /**
         * Ignores the position and only redraws, so each row reads selectedSubtitleTrackNumber
         * again.
         */
        public void setSelection(int position) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ((items == null) ? 0 : items.size());
        }

        @Override
        public String getItem(int position) {
            // A position beyond the list gives a null item, which leaves the row's text empty.
            return ((items == null || position >= items.size()) ? null : items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A layout is inflated only when no recycled row is supplied; a reused row gets its
            // text and color reset below.
            if (null == row) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.subtitle_spinner_item, parent, false);
            }

            TextView tView = (TextView) row.findViewById(android.R.id.text1);
            tView.setText(getItem(position));
            // Position 0 is the "captions off" row, so it is highlighted while no track is
            // selected.
            if (position == selectedSubtitleTrackNumber) {
                tView.setTextColor(getResources().getColor(R.color.drawer_yellow));
            } else {
                tView.setTextColor(getResources().getColor(R.color.white));
            }
            return row;
        }
    }
}
