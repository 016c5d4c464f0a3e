/*
 * Shared base for DRM playback managers. It keeps the current request (right, audio, subtitle,
 * definition and forced lasp), drives a LaspFallbackEngine for stream retries, and stores download
 * DRM info and last play positions. The public playMovie builds the fallback queue and then calls
 * the protected overload, which records the request and, on a fallback, swaps in the next queued
 * lasp and definition. retryPlaybackWithFallbackLasp and vobNotSupportHandler re-enter that
 * overload with isFallback true. Device-specific work is left to subclasses through the abstract
 * methods.
 */
package net.elrorix.android.drm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.database.DrmDownloadInfoDataSource;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.DownloadAsset;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.StreamAsset;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public abstract class PlaybackManager {
    protected String streamId;
    protected ContentLocker contentRight;
    protected String playbackAssetUri;
    protected String drmAckServerUrl;
    protected String customData;

    protected String audio = "";
    protected String subtitle = "";
    /**
     * Default used before any playMovie call; every playMovie call overwrites it.
     */
    protected PhysicalAsset.Definition standard = PhysicalAsset.Definition.SD;
    protected String activeLASP = null;
    /**
     * Cleared on each playMovie call and set only when a fallback pair is taken from the queue.
     */
    protected ContentLocker.Lasp forceLASP = null;

    protected boolean shouldChangeLasp = false;

    public static final String KEY_PLAY_POSITION = "KEY_PLAY_POSITION";
    public static final String KEY_RIGHT_ID = "KEY_RIGHT_ID";
    public static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
    public static final String KEY_DEFINITION = "KEY_DEFINITION";
    public static final String KEY_PLAYBACK_STANDARD = "KEY_PLAYBACK_STANDARD";
    public static final String KEY_IS_LOCAL_PLAYBACK = "KEY_IS_LOCAL_PLAYBACK";
    public static final String KEY_MOVIE_DURATION = "KEY_MOVIE_DURATION";
    public static final String KEY_PLAYBACK_LASP = "KEY_PLAYBACK_LASP";
    public static final String KEY_LICENSE_ASSET_URI = "KEY_LICENSE_ASSET_URI";
    public static final String KEY_SUBTITLE_ONOFF = "KEY_SUBTITLE_ONOFF";
    public static final String KEY_CAPTIONS_URI = "KEY_CAPTIONS_URI";

    public abstract boolean isStreamingMode();

    public abstract boolean isRooted();

    public abstract String getPlaybackTag();

    public abstract Uri wvResume();

    public abstract void wvStop();

    public abstract void streamResume();

    public abstract void updatePlaybackPosition(int playPosition);

    public abstract void streamStop(ContentLocker right, int playPosition, boolean bUpdateBookmark);

    public abstract void terminateDRM();

    public abstract void initializeDRM(Context context);

    public abstract void setPlayer(WidevinePlayer player);

    public abstract WidevinePlayer getPlayer();

    public abstract boolean getPlaybackFailedState();

    public abstract ContentLocker getCurrentRight();

    public abstract String getPlaybackTitle();

    public abstract void unregisterLocalAsset(ContentLocker right);

    public abstract void registerAssetOnDownloadComplete(String downloadAssetUri);

    public abstract Hashtable<String, Integer> getDownloadItemsTable();

    public abstract boolean canRegisterAssetOnDownloadBegin(ContentLocker right);

    public abstract void registerAssetOnDownloadBegin(ContentLocker right, DownloadAsset asset);

    public abstract void registerAllLocalAssets(List<ContentLocker> rights);

    protected abstract void handleStreamStartAsset(StreamAsset asset, int playPosition, boolean isWvDmi, boolean isLASPChanged, List<ContentLocker.ContentSubtitle> captionsList);

    protected abstract void wvPlay(int playPosition, ContentLocker.ContentSubtitle subtitle);

    protected abstract void dismissDialog();

    /**
     * Package-private and owned by this manager. Its queue persists between calls, so the state
     * left by the last initEngine drives every retry until the public playMovie runs again.
     */
    LaspFallbackEngine laspFallbackEngine = new LaspFallbackEngine();

    public void playMovie(Activity activity, ContentLocker right, PhysicalAsset.Definition definition, String audio_lang, String subtitle_lang) {
        // this is the first time we try requesting for stream; build up the queue
        laspFallbackEngine.initEngine(right, definition, audio_lang);
        playMovie(activity, right, definition, audio_lang, subtitle_lang, false);
    }

    protected void playMovie(Activity activity, ContentLocker right, PhysicalAsset.Definition definition, String audio_lang, String subtitle_lang, boolean isFallback) {
        this.audio = audio_lang;
        this.subtitle = subtitle_lang;
        this.standard = definition;
        // Reset first, so a normal request never inherits a lasp forced by an earlier fallback.
        this.forceLASP = null;

        if (isFallback) {
            // Retrieve the next queue-able fallback lasp
            LaspFallbackEngine.LaspAndStandardFallbackOptions headLasp = laspFallbackEngine.pollLasp();
            // When the queue is empty, the request keeps the passed definition and has no forced
            // lasp. Example: with the queue WBSD, SONICSD, the first retry sets standard SD and
            // forceLASP WB, the second sets SONIC, and the third finds nothing.
            if (headLasp != null) {
                this.standard = headLasp.standard;
                this.forceLASP = headLasp.lasp;
            }
        }
    }

    public void retryPlaybackWithFallbackLasp(Activity activity) {
        // Reuses the stored right, audio and subtitle. The definition passed is whatever the last
        // attempt used, and a polled pair overrides it when one is queued. The shown overload does
        // not read the activity argument.
        playMovie(activity, contentRight, standard, this.audio, this.subtitle, true);
    }

    public boolean hasFallBackLasp() {
        // Reports false outside streaming mode even when the queue still holds entries.
        return isStreamingMode() && laspFallbackEngine.hasFallbacks();
    }

    public void streamStop(int playPosition, boolean bUpdateBookmark) {
        // Stops the right recorded in contentRight.
        streamStop(contentRight, playPosition, bUpdateBookmark);
    }

    protected void wvPlay(final int playPosition) {
        wvPlay(playPosition, null);
    }

    /******** MANAGE THE MEDIA ITEM DRM INFO IN THE DB ******/
    public DrmDownloadInfo getDrmDownloadInfoFromDB(ContentLocker right) {
        ElrorixLogger.d("FlxDB", "getDrmDownloadInfoFromDB: " + right.getRightsId());
        DrmDownloadInfo info = null;
        // Any exception, including one from open, is swallowed, so null means either no stored
        // record or a failed read.
        try{
            DrmDownloadInfoDataSource drmDataSource = new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
            drmDataSource.open();
            info = drmDataSource.getDrmDownloadInfo(right);
            drmDataSource.close();
        } catch (Exception e) {
        }
        return info;
    }

    public void saveDrmDownloadInfoToDB(String rightsId, String downloadUri, ContentLocker.Lasp lasp,
                                        String drmServerUrl, String deviceId, String downloadId,
                                        String portalKey, PhysicalAsset.Definition profile) {
        ElrorixLogger.d("FlxDB", "saveDrmDownloadInfoToDB: " + rightsId + "->" + downloadUri);

        DrmDownloadInfoDataSource drmDataSource = null;
        try {
            drmDataSource = new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
            drmDataSource.open();

            // One record is built from all the arguments and added; failures are logged by their
            // localized message and not rethrown.
            DrmDownloadInfo drmInfo = new DrmDownloadInfo(rightsId, downloadUri, lasp,
                    drmServerUrl, deviceId, downloadId, portalKey, profile);
            drmDataSource.addToDB(drmInfo);

            drmDataSource.close();
        } catch (Exception e) {
            ElrorixLogger.e("FlxDrm", e.getLocalizedMessage());
        }
    }

    public void deleteDrmDownloadInfoFromDB(ContentLocker right) {
        ElrorixLogger.d("FlxDB", "deleteDrmDownloadInfoFromDB: " + right.getRightsId());
        DrmDownloadInfoDataSource drmDataSource;
        try {
            // Exceptions are swallowed, so callers get no signal on whether the row was removed.
            drmDataSource = new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
            drmDataSource.open();
            drmDataSource.deleteFromDB(right);
            drmDataSource.close();
        } catch (Exception e) {
        }
    }

    protected boolean isStreamingFileVOB(String streamingURL) {
        // Case-sensitive suffix test: "a.vob" matches and "a.VOB" does not.
        return (streamingURL.endsWith(".vob"));
    }

    protected void trackPlaybackEvent(String eventLabel) {
        GAnalytics.trackEvent("Player", getPlaybackTitle(), eventLabel);
    }

    /**
     * On a format-not-supported message, dismisses the dialog and calls StreamDAO.streamDelete
     * with the stream id, msg.what and activeLASP. It then retries with the next fallback if one
     * remains, passing a null activity.
     */
    protected final Handler vobNotSupportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ElrorixLogger.d("FlxDrm", "DrmManager.vobNotSupportHandler: This device does not support .vob format ");
            dismissDialog();
            StreamDAO.streamDelete(streamId, msg.what, activeLASP, null);
            if (Drm.manager().hasFallBackLasp()) {
                Drm.manager().retryPlaybackWithFallbackLasp(null);
            }
        }
    };

    /**
     * Reports API failures only while a top-level activity exists and is not finishing; otherwise
     * the message is dropped and the dialog is left as it is. Only DaoException payloads reach the
     * exception handler and the playback error log. Other payloads get just the dialog dismissal
     * and the analytics event.
     */
    protected final Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ElrorixLogger.d("FlxDrm", "DrmManager.errorHandler: " + msg);
            Activity activity = ActivityHolder.instance().getTopLevelActivity();
            if ((activity == null) || activity.isFinishing())
                return;
            dismissDialog();
            trackPlaybackEvent("api_error");
            if (msg.obj instanceof DaoException) {
                ExceptionHandler.handleException((DaoException) msg.obj, ActivityHolder.instance().getTopLevelActivity(), null);

                ElrorixLogger.logPlaybackError((DaoException) msg.obj, contentRight, playbackAssetUri);
            }
        }
    };

    /******** DOWNLOADED LAST PLAY POSITION **********/
    public static final String KV_PLAY_POSITION = "PlayPosition";

    /**
     * Positions are stored per right in the "PlayPosition" preferences file, opened with mode 0
     * (private), under KEY_PLAY_POSITION plus the rights id; for example, rights id 42 uses the
     * key KEY_PLAY_POSITION42. An empty id, or no saved value, yields 0.
     */
    public static int loadPlayPosition(String rightsId) {
        int playPosition = 0;
        if (!StringHelper.isEmpty(rightsId)) {
            SharedPreferences prefs = ElrorixApplication.getContext().getSharedPreferences(KV_PLAY_POSITION, 0);
            playPosition = prefs.getInt(KEY_PLAY_POSITION + rightsId, 0);
        }
        return playPosition;
    }

    public static void savePlayPosition(String rightsId, int position) {
        if (!StringHelper.isEmpty(rightsId)) {
            SharedPreferences prefs = ElrorixApplication.getContext().getSharedPreferences(KV_PLAY_POSITION, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_PLAY_POSITION + rightsId, position);
            // commit writes synchronously, and its boolean result is ignored.
            editor.commit();
        }
    }
}
