/*
 * Plays DRM-protected movies, streamed or downloaded, through the WVPlayback library, and hands
 * the playable URI it returns to the WidevinePlayer activity. For streams, playMovie asks
 * StreamDAO to start a stream, and handleStreamStartAsset sets license credentials and calls
 * wvPlay. For downloads, registerLocalAsset gathers license settings from a saved DrmDownloadInfo
 * record, the DownloadAsset or the rights mapping, then registers the file on a Worker thread.
 * Library events reach DrmEventListener, which moves the chain on: Registered leads to a status
 * query, and a failed query leads to a license request. Shared fields such as contentRight,
 * playbackAssetUri, licenseAssetUri and mStreamingMode carry state between these calls. playMovie
 * needs the mContext that initializeDRM stores.
 */
package net.elrorix.android.drm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVPlayback;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.DaoException.Type;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentLocker.ContentSubtitle;
import net.elrorix.android.model.flixmodel.ContentLocker.Lasp;
import net.elrorix.android.model.flixmodel.DownloadAsset;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.PhysicalAsset.Definition;
import net.elrorix.android.model.flixmodel.Stream;
import net.elrorix.android.model.flixmodel.StreamAsset;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public class DrmManager extends PlaybackManager {

    /**
     * Starts true. It picks the stream or download license path in getSettings() and the playback
     * tag and title text. playMovie sets it from whether a finished local file exists, and
     * registerLocalAsset sets it to false.
     */
    private boolean mStreamingMode = true;

    private WidevinePlayer mPlayer;
    private Context mContext;
    private ProgressDialog mDialog;
    private WVPlayback mPlayback;
    /**
     * Set only when the library reports the Initialized event. registerAssetOnDownloadBegin counts
     * and registers right away only once this is true.
     */
    private boolean mInitialized;
    /**
     * Set when a download began before initialization finished. The Initialized event then
     * registers contentRight, provided the device is online.
     */
    private boolean mInitializedOnDemand;
    /**
     * URI last given to registration. The Registered and QueryStatus handlers query the license
     * status and request licenses against this value, not against playbackAssetUri.
     */
    private String licenseAssetUri;

    /**
     * -1 for local playback. For streams it holds the server position, multiplied by 1000 when
     * positive (90 becomes 90000). wvPlay sends it to the player as KEY_PLAY_POSITION.
     */
    private int mPlaybackPosition = -1;
    /**
     * Cleared at the start of each wvPlay attempt and set when an event carries LostConnection.
     * getPlaybackFailedState reads it back.
     */
    private boolean mPlaybackFailedState;
    /**
     * Copied from the stream start response. While it is false, a LicenseReceived event for a
     * rental asks the server to tick the rental clock. Local registration never changes it, so on
     * that path it keeps its last value (false at first).
     */
    private boolean hasRentalClockStarted;
    private PhysicalAsset.Definition activeDef;
    /**
     * Rebuilt from scratch on every registerAllLocalAssets call. It holds only movies and episodes
     * whose download has finished.
     */
    private List<ContentLocker> downloadedAssetRights;
    /**
     * Keyed by rights id. The first counted registration of an id stores 3, and each later one
     * after initialization decrements it: 3, 2, 1, 0, -1 and so on. Any entry at all makes
     * canRegisterAssetOnDownloadBegin return false.
     */
    private Hashtable<String, Integer> downloadsTable = new Hashtable<String, Integer>();
    /**
     * Null until isRooted() first runs. After that it holds the first answer for the life of this
     * object.
     */
    private Boolean isRooted;

    private static final String TAG = "FlxDrm";

    @Override
    public ContentLocker getCurrentRight() {
        return contentRight;
    }

    @Override
    public void initializeDRM(Context context) {
        mContext = context;
        // The player is created and initialized only while mPlayback is null, so a second call
        // just replaces mContext. terminateDRM clears mPlayback, so a later call builds a fresh
        // instance.
        if (mPlayback == null) {
            mPlayback = new WVPlayback();

            // mPlayback already exists at this point, so the cached rooted flag comes from the
            // library. On a rooted device initialize is never called, no Initialized event
            // arrives, and mInitialized stays false.
            if (isRooted()) {
                ElrorixLogger.d(TAG, "WVPlayback.initialize failed on rooted device");
            } else {
                HashMap<String, Object> settings = getSettings();
                // The real outcome arrives later through DrmEventListener as an Initialized or
                // InitializeFailed event. The status returned here is only logged.
                WVStatus result = mPlayback.initialize(mContext, settings, new DrmEventListener());
                ElrorixLogger.d(TAG, "WVPlayback.initialize: " + statusToString(result));
            }
        }
    }

    @Override
    public void terminateDRM() {
        if (mPlayback == null) {
            return;
        }

        // Nulling after terminate turns every null-guarded wv helper into a no-op until
        // initializeDRM runs again. mInitialized and the cached rooted flag keep their values.
        WVStatus result = mPlayback.terminate();
        mPlayback = null;
        ElrorixLogger.d(TAG, "WVPlayback.terminate: " + statusToString(result));
    }

    @Override
    public boolean isRooted() {

        // The first call decides for good. If mPlayback is still null at that moment, false is
        // cached and the library is never asked later.
        if (isRooted == null) {
            isRooted = mPlayback == null ? false : mPlayback.isRooted();
            ElrorixLogger.d(TAG, "device is rooted: " + isRooted);
        }

        return isRooted;
    }

    @Override
    public boolean isStreamingMode() {
        return mStreamingMode;
    }

    private HashMap<String, Object> getSettings() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // The license path follows mStreamingMode, so the mode must be set before this map is
        // built. registerLocalAsset sets it to false first, so a player it creates gets the
        // download path.
        result.put(Drm.getPluginDRMServerKey(), mStreamingMode
                ? (F.getBaseURL() + "/drmlicense/widevine/stream")
                : (F.getBaseURL() + "/drmlicense/widevine/download"));
        result.put("WVPortalKey", "sorbrenraw");
        result.put("profile", Definition.SD.toString());
        // The device id joins a fixed prefix, F.CLIENT_TYPE_RESULT and the application device id
        // with underscores.
        result.put("WVDeviceIDKey", "digitalcopy_" + F.CLIENT_TYPE_RESULT + "_" + ElrorixApplication
                .getDeviceID());
        result.put("WVAssetRootKey", "");

        try {
            // The whole string is URL-encoded at once, so the separators become %3D and %26:
            // Authorization=t&rights_type=r turns into Authorization%3Dt%26rights_type%3Dr. The
            // rights type is added only when contentRight and its rights type are both non-null.
            // UTF-8 is always supported by Java, so the catch only logs and leaves the key out.
            String userData = "Authorization=" + ElrorixApplication.getAuthToken();
            if (contentRight != null && contentRight.getRightsType() != null) {
                userData += "&rights_type=" + contentRight.getRightsType();
            }
            userData = URLEncoder.encode(userData, "UTF-8");
            result.put("WVCAUserDataKey", userData);
        } catch (UnsupportedEncodingException ex) {
            ExceptionHandler.logException(ex, DrmManager.class);
        }

        logSettings(result);
        return result;
    }

    /**
     * Builds settings from server-supplied values instead of the fixed ones. The portal key is
     * chosen in order: the given non-empty key, then "CN" when isSonics is true, then the default
     * key. Unlike the no-argument variant, it adds no profile entry.
     */
    private HashMap<String, Object> getSettings(String serverURL, String portalKey, String deviceId, String sid, boolean isSonics) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(Drm.getPluginDRMServerKey(), serverURL);
        if (!StringHelper.isEmpty(portalKey)) {
            result.put("WVPortalKey", portalKey);
        } else if (isSonics) {
            result.put("WVPortalKey", "CN");
        } else {
            result.put("WVPortalKey", "sorbrenraw");
        }
        // When isSonics is true, the map gets no user data entry, so no auth token or rights type
        // is sent to that license server.
        if (!isSonics) {
            try {
                String userData = "Authorization=" + ElrorixApplication.getAuthToken();
                if (contentRight != null && contentRight.getRightsType() != null) {
                    userData += "&rights_type=" + contentRight.getRightsType();
                }
                userData = URLEncoder.encode(userData, "UTF-8");
                result.put("WVCAUserDataKey", userData);
            } catch (UnsupportedEncodingException ex) {
                ExceptionHandler.logException(ex, DrmManager.class);
            }
        }
        // Device id and stream id are optional: a null or empty value leaves the key out instead
        // of setting it empty. registerLocalAsset passes null for the stream id, so only streams
        // send it.
        if (!StringHelper.isEmpty(deviceId)) {
            result.put("WVDeviceIDKey", deviceId);
        }
        result.put("WVAssetRootKey", "");

        if (!StringHelper.isEmpty(sid)) {
            result.put("WVStreamIDKey", sid);
        }
        logSettings(result);
        return result;
    }

    /**
     * Every value is cast to String. That holds for both getSettings variants, which store only
     * strings. A map with another value type would throw ClassCastException here.
     */
    public void logSettings(HashMap<String, Object> settings) {
        ElrorixLogger.d(TAG, "----------Begin settings----------");
        Iterator<String> itr = settings.keySet().iterator();
        String key, val;
        while (itr.hasNext()) {
            key = itr.next();
            val = (String) settings.get(key);
            // the user data carries the auth token, keep it out of the log
            if ("WVCAUserDataKey".equals(key)) {
                val = "<hidden>";
            }
            ElrorixLogger.d(TAG, key + ": " + val);
        }
        ElrorixLogger.d(TAG, "----------Endof settings----------");
    }

    /**
     * Pushes new credentials onto the existing player, so callers must make sure mPlayback is
     * non-null first. Each path through registerLocalAsset and handleStreamStartAsset calls this
     * before registering or playing.
     */
    private void updateDrmCredentials() {
        mPlayback.setCredentials(getSettings());
    }

    private void updateDrmCredentials(String serverURL, String portalKey, String deviceId, String sid, boolean isSonics) {
        mPlayback.setCredentials(getSettings(serverURL, portalKey, deviceId, sid, isSonics));
    }

    @Override
    public Hashtable<String, Integer> getDownloadItemsTable() {
        return downloadsTable;
    }

    @Override
    public void registerAssetOnDownloadBegin(ContentLocker contentLockerItem, DownloadAsset downloadAsset) {
        // playbackAssetUri is cleared so that a later QueryStatus or LicenseReceived event sees no
        // playback URI and does not call wvPlay for a download.
        contentRight = contentLockerItem;
        playbackAssetUri = null;
        ElrorixLogger.d(TAG, "DrmManager.registerAssetOnDownloadBegin: download url=" + contentLockerItem
                .getCurrentDownloadURL());

        // Before the Initialized event nothing is counted. The request is remembered through
        // mInitializedOnDemand, and the Initialized event later calls registerLocalAsset with a
        // null DownloadAsset, so settings carried by downloadAsset are not used on that path.
        // initializeDRM does nothing if a player already exists.
        if (mInitialized) {
            String rid = contentRight.getRightsId();
            if (downloadsTable.containsKey(rid)) {
                int success = downloadsTable.get(rid).intValue();
                downloadsTable.put(rid, success - 1);
            } else {
                downloadsTable.put(rid, Integer.valueOf(3));
            }
            registerLocalAsset(contentRight, downloadAsset);
        } else {
            mInitializedOnDemand = true;
            initializeDRM(ElrorixApplication.getContext());
        }
    }

    @Override
    public boolean canRegisterAssetOnDownloadBegin(ContentLocker contentLocker) {
        // True only while the right has no entry, that is, before its first counted registration.
        return !downloadsTable.containsKey(contentLocker.getRightsId());
    }

    @Override
    public void registerAssetOnDownloadComplete(String rid) {
    }

    /**
     * Finds the file and license settings for a right, switches to download mode, sets credentials
     * and schedules registration. A null right returns at once.
     */
    private void registerLocalAsset(final ContentLocker right, DownloadAsset vp) {
        if (right == null) {
            return;
        }

        ElrorixLogger.d(TAG, "DrmManager.registerLocalAsset: " + right.getRightsId());
        String assetUri = null;
        String drmServerUrl = null;
        String deviceId = null;
        String portalKey = null;
        String downloadId = null;
        // WB is the LASP used when no source supplies one.
        ContentLocker.Lasp lasp = Lasp.WB;

        // For a downloaded file, settings come from the saved DrmDownloadInfo record first.
        // Failing that they come from the DownloadAsset, then from the rights mapping's download
        // right. Settings from the last two sources are saved, so later calls read the record.
        assetUri = DownloadHelper.findDownloadedMovie(right);
        assetUri = DownloadHelper.stripFileProtocol(assetUri);
        if (assetUri != null) {
            DrmDownloadInfo drmDownloadInfo = getDrmDownloadInfoFromDB(right);
            if (drmDownloadInfo != null) {
                // The URI stored in the record replaces the path found on disk.
                assetUri = drmDownloadInfo.getDownloadUri();
                lasp = drmDownloadInfo.getLasp();
                drmServerUrl = drmDownloadInfo.getDrmServerUrl();
                deviceId = drmDownloadInfo.getDeviceId();
                portalKey = drmDownloadInfo.getPortalKey();
                downloadId = drmDownloadInfo.getDownloadId();
            } else {
                if (vp != null) {
                    lasp = Lasp.match(vp.lasp);
                    drmServerUrl = vp.drmServerUrl;
                    deviceId = vp.deviceId;
                    portalKey = vp.portalKey;
                    downloadId = vp.downloadId;
                } else if (right.getRidMapping() != null) {
                    lasp = right.getRidMapping().downloadRight.getLasp();
                    drmServerUrl = right.getRidMapping().downloadRight.getLicenseProxy();
                    deviceId = right.getRidMapping().downloadRight.getDeviceId();
                }
                // Saved even when no source supplied anything, in which case nulls and WB are
                // stored. SD is always the stored definition.
                saveDrmDownloadInfoToDB(right.getRightsId(), assetUri, lasp, drmServerUrl, deviceId, downloadId, portalKey, Definition.SD);
            }
        } else {
            // No finished file was found, so the current download URL is used. A record is saved
            // only when a DownloadAsset supplied the settings.
            assetUri = right.getCurrentDownloadURL();
            if (vp != null) {
                lasp = Lasp.match(vp.lasp);
                drmServerUrl = vp.drmServerUrl;
                deviceId = vp.deviceId;
                portalKey = vp.portalKey;
                downloadId = vp.downloadId;
                saveDrmDownloadInfoToDB(right.getRightsId(), assetUri, lasp, drmServerUrl,
                        deviceId, downloadId, portalKey, Definition.SD);
            }
        }

        if (assetUri != null) {
            licenseAssetUri = assetUri;

            ElrorixLogger.d(TAG, "DrmManager.registerLocalAsset: " + lasp + " assetUri=" + assetUri);
            // The mode switches before the player may be created just below, so its getSettings()
            // uses the download license path.
            mStreamingMode = false;
            if (mPlayback == null) {
                mPlayback = new WVPlayback();
                mPlayback.initialize(ElrorixApplication.getContext(), getSettings(), new DrmEventListener());
            }

            // drmAckServerUrl and customData change only when a DownloadAsset is given. With null
            // they keep the values from an earlier stream or registration, and the Playing event
            // uses them for Sonic acknowledgement.
            if (vp != null) {
                drmAckServerUrl = vp.drmAckServerUrl;
                customData = vp.playbackParams;
            }
            contentRight.setLasp(lasp.toString());

            // An empty server URL falls back to the default settings. Otherwise the stored server
            // values are used, with Sonic handling taken from contentRight.
            if (StringHelper.isEmpty(drmServerUrl)) {
                updateDrmCredentials();
            } else {
                updateDrmCredentials(drmServerUrl, portalKey, deviceId, null, contentRight.isSonicLasp());
            }

            // Registration runs on a Worker thread, and its answer arrives as the Registered
            // event, which then queries the license status. The callable reads the licenseAssetUri
            // field when it runs, not when it is scheduled.
            Worker.execute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    wvRegister(licenseAssetUri);
                    return null;
                }
            }, null);

        } else {
            // Neither a file nor a download URL was found, so the error is logged and any progress
            // dialog is closed.
            ElrorixLogger.e(TAG, "DrmManager.registerLocalAsset: cannot find " + right.getRightsId());
            dismissDialog();
            registerLocalAssetLooper();
        }
    }

    @Override
    public void unregisterLocalAsset(ContentLocker right) {
    }

    @Override
    public void playMovie(Activity activity, ContentLocker right, Definition standard, String audio_lang, String subtitle_lang, boolean isFallback) {
        super.playMovie(activity, right, standard, audio_lang, subtitle_lang, isFallback);

        ElrorixLogger.d(TAG, "DrmManager.playMovie: rightId=" + right.getUniqueID());
        contentRight = right;
        boolean isLocalPlayback;
        String movieDownloadUri = DownloadHelper.findDownloadedMovie(contentRight);
        movieDownloadUri = DownloadHelper.stripFileProtocol(movieDownloadUri);

        // Playback is local only when a downloaded file exists and no download for it is still
        // running, so a partly downloaded title is streamed.
        isLocalPlayback = movieDownloadUri != null && !DownloadHelper.isMovieDownloadInProgress(contentRight);
        ElrorixLogger.d(TAG, "DrmManager.playMovie: isLocalPlayback=" + isLocalPlayback + ", isConnected="
                + ElrorixApplication.isConnected());

        mStreamingMode = !isLocalPlayback;
        // The dialog is skipped only for local playback while offline. In every other case the
        // method returns before any playback starts if initializeDRM never set mContext.
        if ((!isLocalPlayback) || ElrorixApplication.isConnected()) {
            if (mContext == null) {
                return;
            }

            ElrorixLogger.d(TAG, "DrmManager.playMovie show dialog");
            String message = Localizer.get(KEYS.ANDROID_INITIALIZING);
            // A progress dialog needs a live activity. A null or finishing activity gets no
            // dialog, and playback still goes on.
            if (activity != null && !activity.isFinishing()) {
                mDialog = new ProgressDialog(activity);
                mDialog.setMessage(message);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(true);
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();
            }
        }

        // Local path: it stores the file URI and a -1 position, then registers the file. The
        // QueryStatus and LicenseReceived events later call wvPlay because playbackAssetUri is now
        // set.
        if (isLocalPlayback) {
            playbackAssetUri = movieDownloadUri;
            mPlaybackPosition = -1;
            registerLocalAsset(contentRight, null);
        } else {
            trackPlaybackEvent("stream_create");
            // Streaming path: the server response chooses the stream asset. An empty asset list or
            // no playable asset goes to errorHandler as a SERVER_DATA error. A failed request
            // closes the dialog and goes to ExceptionHandler.
            StreamDAO.streamStart(right, forceLASP, this.standard, "PDF", audio_lang, new ResultListener<Stream>() {
                @Override
                public void onResult(Stream stream) {
                    if (stream.streamAssetList != null && stream.streamAssetList.size() > 0) {
                        try {
                            StreamAsset streamAsset = stream.getAppropiateStreamAsset("PDF");
                            // Copies the stream's media profile onto the chosen asset, so
                            // handleStreamStartAsset can read it back as activeDef.
                            streamAsset.profile = stream.mediaProfile;
                            handleStreamStartAsset(streamAsset, stream.playPosition, stream
                                    .hasRentalClockStarted, isFallback, stream.subtitleList);
                        } catch (Stream.NoRequestedDRMException nexc) {
                            errorHandler.handleMessage(Message.obtain(null, 0, DaoException.create(Type.SERVER_DATA, "No Playable stream assets")));
                        }
                    } else {
                        errorHandler.handleMessage(Message.obtain(null, 0, DaoException.create(Type.SERVER_DATA,
                                "StreamAsset should not be empty")));
                    }
                }

                @Override
                public <E extends Exception> void onException(E e) {
                    dismissDialog();
                    ExceptionHandler.handleException(e, ActivityHolder.instance().getTopLevelActivity(), null);
                    ElrorixLogger.e(TAG, "Error on streamStart", e);
                }

            });
        }
    }

    @Override
    protected void handleStreamStartAsset(final StreamAsset streamAsset, int playPosition,
            boolean bRentalClockStarted, boolean bFallBack, List<ContentSubtitle> rmhSubtitleList) {
        activeLASP = streamAsset.lasp;
        int i = streamAsset.fileLocation.indexOf("?");
        playbackAssetUri = i > 0 ? streamAsset.fileLocation.substring(0, i) : streamAsset.fileLocation;
        // Positive positions are multiplied by 1000 (90 becomes 90000). Zero and negative values
        // pass through unchanged.
        mPlaybackPosition = playPosition > 0 ? (playPosition * 1000) : playPosition;
        activeDef = streamAsset.getProfile();
        hasRentalClockStarted = bRentalClockStarted;

        if (StringHelper.isEmpty(playbackAssetUri)) {
            errorHandler.handleMessage(Message.obtain(null, 0,
                    DaoException.create(Type.SERVER_DATA, "StreamAsset should not be empty")));
        } else {

            // Only a first attempt reorders the fallback queue around the returned LASP. A
            // fallback attempt leaves the queue as it is.
            if (!bFallBack) {
                laspFallbackEngine.adjustQueueWithStreamStartResponseObj(Lasp.valueOf(streamAsset.lasp), this.standard);
            }

            // The params are parsed as the query of a placeholder URL only so getQueryParameter
            // can read them. DestinationUniqueID=abc&DeviceTypeId=7 gives deviceId "abc|7", and a
            // missing parameter shows up as the text "null".
            Uri playbackParams = Uri.parse("http://dummy?" + streamAsset.playbackParams);
            String deviceId = playbackParams.getQueryParameter("DestinationUniqueID") + "|"
                    + playbackParams.getQueryParameter("DeviceTypeId");
            // These stream values are kept for streamStop, for the Sonic acknowledgement on the
            // Playing event, and for the player intent.
            streamId = streamAsset.streamId;
            drmAckServerUrl = streamAsset.drmAckServerUrl;
            customData = streamAsset.playbackParams;

            contentRight.setLasp(streamAsset.lasp);
            ContentSubtitle rmhSubtitle = null;
            // An empty or "None" subtitle takes the first list entry. Otherwise the entry whose
            // locale text equals subtitle is used, and the result stays null if none matches.
            if (rmhSubtitleList != null && rmhSubtitleList.size() > 0) {
                if (StringHelper.isEmpty(subtitle) || "None".equalsIgnoreCase(subtitle)) {
                    rmhSubtitle = rmhSubtitleList.get(0);
                } else {
                    for (ContentSubtitle temp : rmhSubtitleList) {
                        if (subtitle.equals(temp.getLocale().toString())) {
                            rmhSubtitle = temp;
                            break;
                        }
                    }
                }
            }
            // A server-supplied license URL comes first. Without one, only WB rights fall back to
            // the default settings, and any other LASP is reported to errorHandler as invalid.
            if (!StringHelper.isEmpty(streamAsset.drmServerUrl)) {
                updateDrmCredentials(streamAsset.drmServerUrl, streamAsset.portalKey, deviceId, streamId, contentRight
                        .isSonicLasp());
                wvPlay(mPlaybackPosition, rmhSubtitle);
            } else if (contentRight.isWbLasp()) {
                updateDrmCredentials();
                wvPlay(mPlaybackPosition, rmhSubtitle);
            } else {
                errorHandler.handleMessage(Message.obtain(null, 0, DaoException.create(Type.SERVER_DATA,
                        "Invalid lasp:" + contentRight.getLasp())));
            }

        }
    }

    @Override
    protected void wvPlay(int playPosition, ContentSubtitle rmhSubtitle) {
        ElrorixLogger.d(TAG, "DrmManager.wvPlay: " + playbackAssetUri);
        // play returns a URI string or null. A null result, or a missing player or URI, closes the
        // dialog and, in streaming mode, stops the stream without a bookmark.
        if (mPlayback != null && playbackAssetUri != null && playbackAssetUri.length() != 0) {
            mPlaybackFailedState = false;
            String uri = mPlayback.play(playbackAssetUri);
            if (uri == null) {
                dismissDialog();
                if ((mStreamingMode)) {
                    streamStop(-1, false);
                }
            } else {
                dismissDialog();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(uri), "video/*");
                // NEW_TASK is needed because mContext may be the application context
                // (registerAssetOnDownloadBegin passes one), and Android requires this flag when
                // an activity is started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("KEY_RIGHT_ID", contentRight.getRightsId());
                intent.putExtra("KEY_PLAY_POSITION", playPosition);
                intent.putExtra("KEY_LICENSE_ASSET_URI", playbackAssetUri);
                intent.putExtra("KEY_PLAYBACK_STANDARD", standard.toString());
                intent.putExtra("KEY_PLAYBACK_LASP", activeLASP);
                // A null or NONE definition is sent as SD.
                if (activeDef != null && !activeDef.equals(PhysicalAsset.Definition.NONE)) {
                    intent.putExtra("KEY_DEFINITION", activeDef.toString());
                } else {
                    intent.putExtra("KEY_DEFINITION", PhysicalAsset.Definition.SD.toString());
                }
                // Captions are chosen in this order: the local subtitle file for downloads; the
                // stream's subtitle when the right has no subtitle URLs; the right's selected
                // subtitle URL; then the first URL in its list. The third branch sends no on/off
                // extra. In the second and fourth branches subtitles are on unless subtitle is
                // empty or equals NONE, ignoring case.
                boolean isLocalPlayback = DownloadHelper.isDownloaded(contentRight);
                intent.putExtra("KEY_IS_LOCAL_PLAYBACK", isLocalPlayback);
                if (isLocalPlayback) {
                    intent.putExtra("KEY_CAPTIONS_URI", contentRight.getLocalSubtitleUri());
                    intent.putExtra("KEY_SUBTITLE_ONOFF", contentRight.getSelectedSubtitle() != null);
                } else if ((contentRight.getSubtitleURLList() == null || contentRight.getSubtitleList().length == 0)
                        && rmhSubtitle != null && !StringHelper.isEmpty(rmhSubtitle.getSubtitleURL())) {
                    intent.putExtra("KEY_CAPTIONS_URI", rmhSubtitle.getSubtitleURL());
                    intent.putExtra("KEY_SUBTITLE_ONOFF", !StringHelper.isEmpty(subtitle) && !"NONE".equalsIgnoreCase(subtitle));
                } else if (!StringHelper.isEmpty(contentRight.getSelectedSubtitleURL())) {
                    intent.putExtra("KEY_CAPTIONS_URI", contentRight.getSelectedSubtitleURL());
                } else if (contentRight.getSubtitleURLList() != null && contentRight.getSubtitleURLList().size() > 0) {
                    intent.putExtra("KEY_CAPTIONS_URI", contentRight.getSubtitleURLList().get(0).getSubtitleURL());
                    intent.putExtra("KEY_SUBTITLE_ONOFF", !(StringHelper.isEmpty(subtitle)
                            || "NONE".equalsIgnoreCase(subtitle)));
                }
                // The explicit class makes the intent go to WidevinePlayer, even though it also
                // carries the generic view action.
                intent.setClass(mContext, WidevinePlayer.class);
                mContext.startActivity(intent);
            }

        } else {
            dismissDialog();
            if ((mStreamingMode)) {
                streamStop(-1, false);
            }
        }
    }

    /**
     * The stream_delete event is always tracked, but the server is contacted only when a stream id
     * exists. locker is read only when bUpdateBookmark is true, so it must be non-null then. The
     * result of the delete is only logged.
     */
    @Override
    public void streamStop(ContentLocker locker, int playPosition, boolean bUpdateBookmark) {
        ElrorixLogger.d(TAG, "DrmManager.streamStop");
        trackPlaybackEvent("stream_delete");
        if (streamId != null) {
            if (bUpdateBookmark) {
                StreamDAO.updateBookmark(locker.getRightsId(), locker.getRMHPassId(), activeLASP, playPosition);
            }
            StreamDAO.streamDelete(streamId, playPosition, activeLASP, new ResultListener<Boolean>() {

                @Override
                public void onResult(Boolean e) {
                    ElrorixLogger.d(TAG, "DrmManager.deleteStream: stream deleted");
                }

                @Override
                public <E extends Exception> void onException(E e) {
                    ElrorixLogger.e(TAG, "DrmManager.deleteStream: stream not deleted", e);
                }

            });
        }
    }

    /**
     * Only records the resume event. Neither the player nor the stream is touched.
     */
    @Override
    public void streamResume() {
        ElrorixLogger.d(TAG, "DrmManager.streamResume");
        trackPlaybackEvent("stream_resume");
    }

    /**
     * Only logs. The position is neither stored nor sent anywhere.
     */
    @Override
    public void updatePlaybackPosition(int playPosition) {
        ElrorixLogger.d(TAG, "DrmManager.updatePlaybackPosition");
    }

    /**
     * Has no null check and relies on registerLocalAsset creating mPlayback before it schedules
     * this call. The result arrives as the Registered event.
     */
    protected void wvRegister(String assetUri) {
        WVStatus result = mPlayback.registerAsset(assetUri);
        ElrorixLogger.d(TAG, "WVPlayback.registerAsset: " + assetUri + " " + statusToString(result));
    }

    public void wvUnregister(String assetUri) {
        if (mPlayback == null) {
            return;
        }

        WVStatus result = mPlayback.unregisterAsset(assetUri);
        ElrorixLogger.d(TAG, "WVPlayback.unregisterAsset: " + assetUri + " " + statusToString(result));
    }

    /**
     * A static library call that uses mContext. It runs only while a player instance exists.
     */
    protected void deleteAssetDB() {
        if (mPlayback == null) {
            return;
        }

        WVStatus result = WVPlayback.deleteAssetDB(mContext);
        ElrorixLogger.d(TAG, "WVPlayback.unregisterAsset: " + statusToString(result));
    }

    /**
     * The answer comes back as a QueryStatus event. Its status decides between requesting a
     * license and calling wvPlay.
     */
    protected void wvQuery(String assetUri) {
        if (mPlayback == null) {
            return;
        }

        WVStatus result = mPlayback.queryAssetStatus(assetUri);
        ElrorixLogger.d(TAG, "WVPlayback.queryAssetStatus: " + assetUri + " " + statusToString(result));
    }

    /**
     * The answer arrives as a LicenseReceived or LicenseRequestFailed event.
     */
    protected void wvRequestLicense(String assetUri) {
        if (mPlayback == null) {
            return;
        }

        WVStatus result = mPlayback.requestLicense(assetUri);
        ElrorixLogger.d(TAG, "WVPlayback.requestLicense: " + assetUri + " " + statusToString(result));
    }

    /**
     * Calls play again on the current URI and returns it parsed. It returns null when there is no
     * player, no URI, or play fails, and it starts no activity.
     */
    @Override
    public Uri wvResume() {
        ElrorixLogger.d(TAG, "DrmManager.wvResume: " + playbackAssetUri);
        Uri uri = null;
        if (mPlayback != null && playbackAssetUri != null) {
            String result = mPlayback.play(playbackAssetUri);
            if (result != null) {
                ElrorixLogger.d(TAG, "WVPlayback.play: " + result);
                uri = Uri.parse(result);
            }
        }
        return uri;
    }

    @Override
    public void wvStop() {
        // Does nothing when terminateDRM has already cleared the player.
        if (mPlayback != null) {
            WVStatus result = mPlayback.stop();
            ElrorixLogger.d(TAG, "WVPlayback.stop: " + statusToString(result));
        }
    }

    @Override
    public boolean getPlaybackFailedState() {
        return mPlaybackFailedState;
    }

    /**
     * Receives every library event on the player created with it, always answers OK, and drives
     * the register, query, license and play chain through the shared fields.
     */
    private class DrmEventListener implements WVEventListener {

        @Override
        public WVStatus onEvent(WVEvent eventType, HashMap<String, Object> attributes) {

            logEvent(eventType, attributes);

            WVStatus status = null;
            String wvLabel;
            // Any non-OK status is tracked as a label, for example "WVStatus: NotLicensed Valid,
            // WVError: x". Rooted or Valid comes from the cached isRooted().
            if (attributes.containsKey("WVStatusKey")) {
                status = (WVStatus) attributes.get("WVStatusKey");
                if (status != WVStatus.OK) {
                    // Only LostConnection marks playback as failed. Other non-OK statuses are just
                    // tracked.
                    if (status == WVStatus.LostConnection) {
                        mPlaybackFailedState = true;
                    }
                    wvLabel = "WVStatus: " + status.toString();
                    wvLabel += (isRooted() ? " Rooted" : " Valid");
                    if (attributes.containsKey("WVErrorKey")) {
                        wvLabel += ", WVError: " + (String) attributes.get("WVErrorKey");
                    }
                    trackPlaybackEvent(wvLabel);
                }
            }

            switch (eventType) {
                case Initialized:
                    // Completes a download registration that was deferred until the library was
                    // ready. It runs only while online, and passes contentRight with a null
                    // DownloadAsset.
                    mInitialized = true;
                    if (mInitializedOnDemand) {
                        if ((contentRight != null) && ElrorixApplication.isConnected()) {
                            registerLocalAsset(contentRight, null);
                        }
                    }
                    return WVStatus.OK;
                case EndOfList:
                    dismissDialog();
                    return WVStatus.OK;
                case Playing:
                    // Sonic rights acknowledge the license with drmAckServerUrl and customData
                    // saved by the last stream start or local registration. Success or failure is
                    // only logged.
                    if (Lasp.SONIC.equals(contentRight.getLasp())) {
                        StreamDAO.sonicAckLicense(drmAckServerUrl, customData, new ResultListener<Boolean>() {

                            @Override
                            public void onResult(Boolean b) {
                                ElrorixLogger.d(TAG, "sonicAckLicense is successful");
                            }

                            @Override
                            public <E extends Exception> void onException(E exception) {
                                ElrorixLogger.d(TAG, "sonicAckLicense failed " + exception);
                            }

                        });
                    }
                    return WVStatus.OK;
                // These events need no action beyond the logging and status tracking above.
                case NullEvent:
                case Stopped:
                case InitializeFailed:
                case Terminated:
                case SecureStore:
                    return WVStatus.OK;
                case LicenseReceived:
                    // The rental clock is ticked only when the stream start response said it was
                    // not already running.
                    if(contentRight.isRental() && !hasRentalClockStarted) {
                        StreamDAO.tickRentalClock(contentRight.getRightsId());
                    }
                    ConvivaHelper.sendInsightEvent("download-drm-success", contentRight, null);
                    // wvPlay is called only when a playback request set playbackAssetUri. A
                    // registration made at download start cleared it, so that path only fetches
                    // the license.
                    if (playbackAssetUri != null) {
                        wvPlay(mPlaybackPosition);
                    }
                    break;
                case LicenseRequestFailed:
                    // A failed license request is reported to errorHandler as NOT_LICENSED,
                    // together with an insight event.
                    ConvivaHelper.sendInsightEvent("download-drm-failure", contentRight, null);
                    errorHandler.sendMessage(Message.obtain(null, 0,
                            DaoException.create(DaoException.Type.NOT_LICENSED, "")));
                    break;
                case Registered:
                    // Registration finished, so the status of the registered URI is queried next.
                    wvQuery(licenseAssetUri);
                    break;
                case QueryStatus:
                    // A non-OK query status leads to a license request while online. Offline, it
                    // reports DOWNLOAD_LICENSE_REFETCH_NEEDED through errorHandler.
                    if (status != WVStatus.OK) {
                        if (ElrorixApplication.isConnected()) {
                            wvRequestLicense(licenseAssetUri);
                        } else {
                            errorHandler.sendMessage(Message.obtain(null, 0,
                                    DaoException.create(DaoException.Type
                                            .DOWNLOAD_LICENSE_REFETCH_NEEDED, "")));
                        }
                    } else {
                        // An OK status means a usable license is present. wvPlay runs with the
                        // saved position only when a playback URI is set.
                        if (playbackAssetUri != null) {
                            wvPlay(mPlaybackPosition);
                        }
                        registerLocalAssetLooper();
                    }
                    break;
                case PlayFailed:
                    if (!(Lasp.SONIC.equals(contentRight.getLasp()) && status == WVStatus.NotLicensed)
                            && status == WVStatus.NotInitialized) {
                        ConvivaHelper.sendInsightEvent("playback-error", contentRight, status.toString());
                    }
                    break;
                case Unregistered:
                    break;
            }
            // Events not handled in the switch, such as LicenseRemoved, end up here and are also
            // answered with OK.
            return WVStatus.OK;
        }
    }

    private void logEvent(WVEvent eventType, HashMap<String, Object> attributes) {
        ElrorixLogger.d(TAG, "====================================");
        ElrorixLogger.d(TAG, eventToString(eventType, attributes));
        ElrorixLogger.d(TAG, "====================================");
    }

    /**
     * Builds multi-line text: one line naming the event, then one line per attribute present. Each
     * cast assumes the attribute has the stated type, so a value of another type would throw
     * ClassCastException.
     */
    private String eventToString(WVEvent eventType, HashMap<String, Object> attributes) {
        String result = "";
        switch (eventType) {
            case Initialized:
                result += "onEvent: Initialized\n";
                break;
            case EndOfList:
                result += "onEvent: EndOfList\n";
                break;
            case Playing:
                result += "onEvent: Playing\n";
                break;
            case NullEvent:
                result += "onEvent: NullEvent\n";
                break;
            case Stopped:
                result += "onEvent: Stopped\n";
                break;
            case InitializeFailed:
                result += "onEvent: InitializeFailed\n";
                break;
            case Terminated:
                result += "onEvent: Terminated\n";
                break;
            case SecureStore:
                result += "onEvent: SecureStore\n";
                break;
            case LicenseReceived:
                result += "onEvent: LicenseReceived\n";
                break;
            case LicenseRequestFailed:
                result += "onEvent: LicenseRequestFailed\n";
                break;
            case LicenseRemoved:
                result += "onEvent: LicenseRemoved\n";
                break;
            case Registered:
                result += "onEvent: Registered\n";
                break;
            case QueryStatus:
                result += "onEvent: QueryStatus\n";
                break;
            case PlayFailed:
                result += "onEvent: PlayFailed\n";
                break;
            case Unregistered:
                result += "onEvent: Unregistered\n";
                break;
            default:
                result += "onEvent: Error UNKNOWN\n";
                break;
        }
        // Attributes are appended in a fixed order, whatever order the map holds them in.
        if (attributes.containsKey("WVLicenseDurationRemainingKey")) {
            result += "WVLicenseDurationRemaining: " + (Long) attributes.get("WVLicenseDurationRemainingKey") + "\n";
        }
        if (attributes.containsKey("WVPurchaseDurationRemainingKey")) {
            result += "WVPurchaseDurationRemaining: " + (Long) attributes.get("WVPurchaseDurationRemainingKey")
                    + "\n";
        }
        if (attributes.containsKey("WVPlaybackElapsedTimeKey")) {
            result += "WVPlaybackElapsedTimeKey: " + (Long) attributes.get("WVPlaybackElapsedTimeKey") + "\n";
        }
        if (attributes.containsKey("WVAssetPathKey")) {
            result += "WVAssetPathKey: " + (String) attributes.get("WVAssetPathKey") + "\n";
        }
        if (attributes.containsKey("WVLicenseTypeKey")) {
            result += "WVLicenseTypeKey: " + (Integer) attributes.get("WVLicenseTypeKey") + "\n";
        }
        if (attributes.containsKey("WVIsEncryptedKey")) {
            if ((Boolean) attributes.get("WVIsEncryptedKey")) {
                result += "WVIsEncryptedKey: True\n";
            } else {
                result += "WVIsEncryptedKey: False\n";
            }
        }
        if (attributes.containsKey("WVStatusKey")) {
            // Each known status gets its own line, and any other value gives "Unknown Error".
            WVStatus statusCode = (WVStatus) attributes.get("WVStatusKey");
            switch (statusCode) {
                case OK:
                    result += "WVStatusKey: OK\n";
                    break;
                case NotInitialized:
                    result += "WVStatusKey: NotInitialized\n";
                    break;
                case AlreadyInitialized:
                    result += "WVStatusKey: AlreadyInitialized\n";
                    break;
                case CantConnectToMediaServer:
                    result += "WVStatusKey: CantConnectToMediaServer\n";
                    break;
                case BadMedia:
                    result += "WVStatusKey: BadMedia\n";
                    break;
                case CantConnectToDrmServer:
                    result += "WVStatusKey: CantConnectToDrmServer\n";
                    break;
                case NotLicensed:
                    result += "WVStatusKey: NotLicensed\n";
                    break;
                case LicenseDenied:
                    result += "WVStatusKey: LicenseDenied\n";
                    break;
                case LostConnection:
                    result += "WVStatusKey: LostConnection\n";
                    break;
                case LicenseExpired:
                    result += "WVStatusKey: LicenseExpired\n";
                    break;
                case AssetExpired:
                    result += "WVStatusKey: AssetExpired\n";
                    break;
                case NotLicensedByRegion:
                    result += "WVStatusKey: NotLicensedByRegion\n";
                    break;
                case LicenseRequestLimitReached:
                    result += "WVStatusKey: EntitlenentRequestLimitReached\n";
                    break;
                case BadURL:
                    result += "WVStatusKey: BadURL\n";
                    break;
                case FileNotPresent:
                    result += "WVStatusKey: FileNotPresent\n";
                    break;
                case NotRegistered:
                    result += "WVStatusKey: NotRegistered\n";
                    break;
                case AlreadyRegistered:
                    result += "WVStatusKey: AlreadyRegistered\n";
                    break;
                case NotPlaying:
                    result += "WVStatusKey: NotPlaying\n";
                    break;
                case AlreadyPlaying:
                    result += "WVStatusKey: AlreadyPlaying\n";
                    break;
                case FileSystemError:
                    result += "WVStatusKey: FileSystemError\n";
                    break;
                case AssetDBWasCorrupted:
                    result += "WVStatusKey: AssetDBWasCorrupted\n";
                    break;
                case MandatorySettingAbsent:
                    result += "WVStatusKey: MandatorySettingAbsent\n";
                    break;
                case SystemCallError:
                    result += "WVStatusKey: SystemCallError\n";
                    break;
                case OutOfMemoryError:
                    result += "WVStatusKey: OutOfMemoryError\n";
                    break;
                case TamperDetected:
                    result += "WVStatusKey: TamperDetected\n";
                    break;
                case PendingServerNotification:
                    result += "WVStatus: PendingServerNotification\n";
                    break;
                case HardwareIDAbsent:
                    result += "WVStatus: HardwareIDAbsent\n";
                    break;
                case OutOfRange:
                    result += "WVStatus: OutOfRange\n";
                    break;
                case HeartbeatError:
                    result += "WVStatus: HeartbeatError\n";
                    break;
                default:
                    result += "WVStatusKey: Unknown Error\n";
                    break;
            }
        }
        if (attributes.containsKey("WVVersionKey")) {
            result += "WVVersionKey: " + (String) attributes.get("WVVersionKey") + "\n";
        }
        if (attributes.containsKey("WVAssetTypeKey")) {
            result += "WVAssetTypeKey: " + (Integer) attributes.get("WVAssetTypeKey") + "\n";
        }
        if (attributes.containsKey("WVSystemIDKey")) {
            result += "WVSystemIDKey: " + (Long) attributes.get("WVSystemIDKey") + "\n";
        }
        if (attributes.containsKey("WVAssetIDKey")) {
            result += "WVAssetIDKey: " + (Long) attributes.get("WVAssetIDKey") + "\n";
        }
        if (attributes.containsKey("WVKeyIDKey")) {
            result += "WVKeyID: " + (Long) attributes.get("WVKeyIDKey") + "\n";
        }
        if (attributes.containsKey("WVErrorKey")) {
            result += "WVErrorKey: " + (String) attributes.get("WVErrorKey") + "\n";
        }
        return result;
    }

    /**
     * Maps a status to "WVStatus.<name>", and unlisted values give "Unknown". A switch on a null
     * enum throws NullPointerException, so status must be non-null.
     */
    private String statusToString(WVStatus status) {
        String desc = "Unknown";
        switch (status) {
            case OK:
                desc = "WVStatus.OK";
                break;
            case NotInitialized:
                desc = "WVStatus.NotInitialized";
                break;
            case AlreadyInitialized:
                desc = "WVStatus.AlreadyInitialized";
                break;
            case CantConnectToMediaServer:
                desc = "WVStatus.CantConnectToMediaServer";
                break;
            case BadMedia:
                desc = "WVStatus.BadMedia";
                break;
            case CantConnectToDrmServer:
                desc = "WVStatus.CantConnectToDrmServer";
                break;
            case NotLicensed:
                desc = "WVStatus.NotLicensed";
                break;
            case LicenseDenied:
                desc = "WVStatus.LicenseDenied";
                break;
            case LostConnection:
                desc = "WVStatus.LostConnection";
                break;
            case LicenseExpired:
                desc = "WVStatus.LicenseExpired";
                break;
            case AssetExpired:
                desc = "WVStatus.AssetExpired";
                break;
            case NotLicensedByRegion:
                desc = "WVStatus.NotLicensedByRegion";
                break;
            case LicenseRequestLimitReached:
                desc = "WVStatus.LicenseRequestLimitReached";
                break;
            case BadURL:
                desc = "WVStatus.BadURL";
                break;
            case FileNotPresent:
                desc = "WVStatus.FileNotPresent";
                break;
            case NotRegistered:
                desc = "WVStatus.NotRegistered";
                break;
            case AlreadyRegistered:
                desc = "WVStatus.AlreadyRegistered";
                break;
            case NotPlaying:
                desc = "WVStatus.NotPlaying";
                break;
            case AlreadyPlaying:
                desc = "WVStatus.AlreadyPlaying";
                break;
            case FileSystemError:
                desc = "WVStatus.FileSystemError";
                break;
            case AssetDBWasCorrupted:
                desc = "WVStatus.AssetDBWasCorrupted";
                break;
            case MandatorySettingAbsent:
                desc = "WVStatus.MandatorySettingAbsent";
                break;
            case SystemCallError:
                desc = "WVStatus.SystemCallError";
                break;
            case OutOfMemoryError:
                desc = "WVStatus.OutOfMemoryError";
                break;
            case TamperDetected:
                desc = "WVStatus.TamperDetected";
                break;
            case PendingServerNotification:
                desc = "WVStatus.PendingServerNotification";
                break;
            case HardwareIDAbsent:
                desc = "WVStatus.HardwareIDAbsent";
                break;
            case OutOfRange:
                desc = "WVStatus.OutOfRange";
                break;
            case HeartbeatError:
                desc = "WVStatus.HeartbeatError";
                break;
            case ClockTamperDetected:
                desc = "WVStatus.ClockTamperDetected";
                break;
            default:
                desc = "Unknown";
                break;
        }
        return desc;
    }

    /**
     * Reflects the mode left by the last playMovie or registerLocalAsset call.
     */
    @Override
    public String getPlaybackTag() {
        return mStreamingMode ? "/movie/play/streaming" : "/movie/play/offline";
    }

    @Override
    public String getPlaybackTitle() {
        String title = "";
        title += mStreamingMode ? "Movie Play Streaming - " : "Movie Play Offline - ";
        // With contentRight null the title ends in the text "null".
        title += (contentRight != null ? contentRight.getName() : null);
        return title;
    }

    @Override
    public void setPlayer(WidevinePlayer player) {
        mPlayer = player;
    }

    @Override
    public WidevinePlayer getPlayer() {
        return mPlayer;
    }

    /**
     * rightsRef must be non-null. The list of downloaded rights is replaced on each call, so only
     * the rights from this call remain.
     */
    @Override
    public void registerAllLocalAssets(List<ContentLocker> rightsRef) {
        ElrorixLogger.i(TAG, "DrmManager.registerAllLocalAssets");

        downloadedAssetRights = new ArrayList<ContentLocker>();
        for (ContentLocker right : rightsRef) {
            if ((right.isMovie() || right.isEpisode()) && isMovieOrEpisodeDownloaded(right)) {
                ElrorixLogger.i(TAG, "DrmManager.registerAllLocalAssets found downloaded asset " + right);
                downloadedAssetRights.add(right);
            }
        }
        registerLocalAssetLooper();
    }

    /**
     * Both conditions must hold: no download running and the title downloaded. Failing either
     * excludes the right.
     */
    private static boolean isMovieOrEpisodeDownloaded(ContentLocker right) {
        return ((!DownloadHelper.isMovieDownloadInProgress(right)) && DownloadHelper.isDownloaded(right));
    }

    private void registerLocalAssetLooper() {
    }

    /**
     * Any exception from dismiss is logged instead of thrown, so callers in callbacks and error
     * paths carry on. The mDialog reference is kept, so a later call dismisses the same dialog
     * again.
     */
    @Override
    protected void dismissDialog() {
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Exception ex) {
                ElrorixLogger.e(TAG, ex.getMessage(), ex);
            }
        }
    }
}
