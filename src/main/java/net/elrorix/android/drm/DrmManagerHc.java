/*
 * Drives DRM-protected movie playback and offline licensing through the Android DrmManagerClient,
 * handing MP4 content to a plugin DRM manager. initializeDRM must run first, because it creates
 * the client whose listeners record processed licenses and failures. Downloads enter through
 * registerAssetOnDownloadBegin and registerLocalAsset, which take license parameters from the
 * download, the database or the right, build a rights-acquisition request with getDrmInfo and
 * process it on a worker. Playback enters through playMovie, which either plays a local file or
 * starts a server stream whose response flows through handleStreamStartAsset into wvRequestLicense
 * and wvPlay, which launches WidevinePlayer. Shared state includes the current right, the playback
 * and license URIs, stream ids, licenseError and a static download counter table.
 */
package net.elrorix.android.drm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;
import android.os.Message;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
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
import net.elrorix.android.model.flixmodel.Stream.NoRequestedDRMException;
import net.elrorix.android.model.flixmodel.StreamAsset;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.DialogBuilder;

public class DrmManagerHc extends PlaybackManager {
    /**
     * Set by playMovie: true only when a downloaded copy is found and no download of it is still
     * running. It drives isStreamingMode, isUsingPluginDRM, the extras wvPlay sends and every
     * delegation to the plugin manager.
     */
    private boolean isLocalPlayback;
    /**
     * Created once by initializeDRM. Every rights, constraint and license call goes through it, so
     * those methods expect initializeDRM to have run first.
     */
    private DrmManagerClient mDrmManagerClient;
    /**
     * Context from initializeDRM. wvPlay starts the player activity from it, and playMovie does
     * nothing while it is still null.
     */
    private Context mContext;
    /**
     * URI the license is requested for. registerLocalAsset sets it to the resolved asset URI; the
     * stream-start handlers set it to the query-stripped playback URI.
     */
    private String licenseAssetUri;
    /**
     * Definition passed to the player as KEY_DEFINITION; wvPlay sends SD when this is null or
     * NONE.
     */
    private Definition activeDef;
    /**
     * Copied from the stream-start response. wvRequestLicense ticks the rental clock only while
     * this is false.
     */
    private boolean hasRentalClockStarted;
    /**
     * Progress dialog shown by playMovie during setup. It is closed by wvPlay through
     * dismissDialog, or by playWithPluginDRM before the plugin handover.
     */
    private ProgressDialog mDialog;
    /**
     * Divisors secondsToDHMS uses to split a second count into days, hours, minutes and seconds.
     */
    private static final long seconds_per_day = 86400;
    private static final long seconds_per_hour = 3600;
    private static final long seconds_per_minute = 60;
    /**
     * Static, so every instance shares it. It maps a rights id to a counter: set to 3 on the first
     * download registration, decremented on each later one, and set to 0 when the framework
     * reports the DRM info processed. Any entry, whatever its value, makes
     * canRegisterAssetOnDownloadBegin refuse that right.
     */
    private static final Hashtable<String, Integer> downloadsTable = new Hashtable<String, Integer>();
    /**
     * Holds the stream id after streamDelete succeeds, so that streamResume can put it back into
     * streamId.
     */
    private String streamResumeId;
    /**
     * Cleared by wvPlay and set by the error listener when DRM info processing fails.
     * getPlaybackFailedState reports it unless plugin DRM is in use.
     */
    private boolean mPlaybackFailedState;
    /**
     * -1 means no license problem. wvRequestLicense stores an error code here when offline without
     * valid rights, and wvPlay shows a dialog for any value above -1 instead of starting playback.
     */
    private int licenseError = -1;

    /**
     * Returns the inherited contentRight field, which playMovie, registerAssetOnDownloadBegin and
     * licenseRequest overwrite.
     */
    @Override
    public ContentLocker getCurrentRight() {
        return contentRight;
    }

    /**
     * Creates the DrmManagerClient only on the first call and attaches its info, event and error
     * listeners; later calls only replace mContext. A processed-info event sets the current
     * right's download counter to zero and, for SONIC rights, acknowledges the license to
     * drmAckServerUrl with customData.
     */
    @Override
    public void initializeDRM(Context ctx) {
        mContext = ctx;
        if (mDrmManagerClient == null) {
            ElrorixLogger.d("FlxDrm", "DrmManagerHc.initializeDRM: new DrmManagerClient");
            mDrmManagerClient = new DrmManagerClient(ctx);
            mDrmManagerClient.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
                @Override
                public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                    switch (event.getType()) {
                    case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                        ElrorixLogger.d("FlxDrm", "DrmManagerHc.onInfo: Rights installed\n");
                        break;
                    case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
                        ElrorixLogger.d("FlxDrm", "DrmManagerHc.onInfo: Rights removed\n");
                        break;
                    default:
                        break;
                    }
                }
            });
            mDrmManagerClient.setOnEventListener (new DrmManagerClient.OnEventListener() {
                @Override
                public void onEvent(DrmManagerClient client, DrmEvent event) {
                    switch (event.getType()) {
                    case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                        ElrorixLogger.d("FlxDrm", "DrmManagerHc.onEvent: DRM Info Processed\n");
                        
                        // Zeroing keeps the entry in the table, so canRegisterAssetOnDownloadBegin
                        // still refuses a new download registration for this right.
                        if (contentRight!=null) {
                            DrmManagerHc.downloadsTable.put(contentRight.getRightsId(), 0);
                        }
                        // handles sonic ack.
                        if (Lasp.SONIC.equals(contentRight.getLasp())) {
                            // The acknowledgement result is only logged, success or failure, so
                            // nothing waits on it.
                            StreamDAO.sonicAckLicense(drmAckServerUrl, customData, new ResultListener<Boolean>() {

                                @Override
                                public void onResult(Boolean result) {
                                    ElrorixLogger.d("FlxDrm", "sonicAckLicense is successful");
                                }

                                @Override
                                public <E extends Exception> void onException(
                                        E exception) {
                                    ElrorixLogger.d("FlxDrm", "sonicAckLicense failed " + exception);
                                }
                                
                            });
                        }
                        
                        break;
                    case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                        ElrorixLogger.d("FlxDrm", "DrmManagerHc.onEvent: All Rights Removed\n");
                        break;
                    default:
                        break;
                    }
                }
            });
            mDrmManagerClient.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
                @Override
                public void onError(DrmManagerClient client, DrmErrorEvent event) {
                    switch (event.getType()) {
                    // Both acquire and process failures send a "download-drm-failure" insight
                    // event, but only the process failure marks playback as failed.
                    case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Acquire DRM Info failed - " + event.getMessage());
                        ConvivaHelper.sendInsightEvent("download-drm-failure", contentRight, null);
                        break;
                    case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Remove all rights failed\n");
                        break;
                    case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Process DRM Info failed\n");
                        ConvivaHelper.sendInsightEvent("download-drm-failure", contentRight, null);
                        // getPlaybackFailedState returns this flag while plugin DRM is not in use;
                        // wvPlay clears it on each start.
                        mPlaybackFailedState = true;
                        break;
                    case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Out of Memory\n");
                        break;
                    case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: No Internet Connection\n");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Rights renewal not allowed\n");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Rights not installed\n");
                        break;
                    case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: Not Supported\n");
                        break;
                    default:
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.onError: message: " + event.getMessage());
                        break;
                    }
                }
            });
            // ConvivaHelper is initialized here only for devices that are not compatible with WVM.
            if (!Drm.isDeviceCompatibleWithWVM()) {
                ConvivaHelper.initialize();
            }
        }
    }

    /**
     * For a finished local MP4 download the plugin DRM manager decides whether a fallback LASP
     * exists; every other case uses the inherited rule.
     */
    @Override
    public boolean hasFallBackLasp() {
        if (isLocalPlayback && DownloadHelper.isDownloadedFileMP4(contentRight)) {
            return Drm.getPluginDrmManager().hasFallBackLasp();
        } else {
            return super.hasFallBackLasp();
        }        
    }

    /**
     * First builds DrmInfo for the asset through the base-URL getDrmInfo variant, with no profile
     * and a license type chosen by isStream. It then removes the rights on the same URI and
     * returns the framework status, ERROR_NONE on success. The DrmInfo from the first call is not
     * kept.
     */
    public int removeRights(String assetUri, String portalKey, boolean isStream) {
        getDrmInfo(assetUri, portalKey, Definition.NONE, isStream);
        int result = mDrmManagerClient.removeRights(assetUri);
        
        ElrorixLogger.v("FlxDrm", "DrmManagerHc.removeRights = " + drmManagerClientStatusToString(result) + "\n");
        return result;
    }

    /**
     * Clears every right the client holds, not only the current right's, and returns the framework
     * status code.
     */
    public int removeAllRights() {
        int result = mDrmManagerClient.removeAllRights();
        ElrorixLogger.v("FlxDrm", "DrmManagerHc.removeAllRights = " + drmManagerClientStatusToString(result) + "\n");
        return result;
    }

    /*************************************************************************
     * Widevine ***
     *************************************************************************/

    @Override
    public void terminateDRM() {
    }

    /**
     * Reports true whenever initializeDRM has not yet created the DRM client, and false otherwise.
     */
    @Override
    public boolean isRooted() {
        if (mDrmManagerClient == null) {
            return true;
        }
        return false;
    }

    /**
     * Streaming here means playMovie did not find a finished local download.
     */
    @Override
    public boolean isStreamingMode() {
        return !isLocalPlayback;
    }

    /**
     * Returns the shared static table itself, so changes made by a caller are seen by every
     * instance.
     */
    @Override
    public Hashtable<String, Integer> getDownloadItemsTable() {
        return DrmManagerHc.downloadsTable;
    }

    /**
     * MP4 downloads go to the plugin DRM manager. Any other download makes this right current,
     * clears playbackAssetUri, updates the download counter and registers the asset for an offline
     * license.
     */
    @Override
    public void registerAssetOnDownloadBegin(ContentLocker contentLockerItem,
            DownloadAsset downloadAsset) {
        if (downloadAsset.isDownloadURLMP4()) {
            Drm.getPluginDrmManager().registerAssetOnDownloadBegin(contentLockerItem, downloadAsset);
        } else {
            ElrorixLogger.d("FlxDrm", "DrmManagerHc.registerAssetOnDownloadBegin: download url="
                    + contentLockerItem.getCurrentDownloadURL());
            contentRight = contentLockerItem;
            playbackAssetUri = null;
            // Set download table amount for the rights item.
            String rid = contentLockerItem.getRightsId();
            // Example: the first call for rights id R stores 3, the second stores 2, the third 1,
            // and later calls keep going below zero.
            if (downloadsTable.containsKey(rid)) {
                int count = downloadsTable.get(rid);
                downloadsTable.put(rid, count - 1);
            } else {
                downloadsTable.put(rid, 3);
            }
            // Passes the download along, so its LASP, server URL, device id, portal key and
            // profile are used and saved to the database.
            registerLocalAsset(contentRight, downloadAsset);
        }
    }

    /**
     * MP4 rights follow the plugin manager's rule. Any other right can register only while it has
     * no entry in downloadsTable.
     */
    @Override
    public boolean canRegisterAssetOnDownloadBegin(ContentLocker contentLocker) {
        if (contentLocker.isDownloadURLMP4()) {
            return Drm.getPluginDrmManager().canRegisterAssetOnDownloadBegin(contentLocker);
        } else {
            if (downloadsTable.containsKey(contentLocker.getRightsId())) {
                // return false if the item is still in downloadingTable.
                return false;
            }
            return true;
        }
    }

    @Override
    public void registerAssetOnDownloadComplete(String rightId) {
    }

    /**
     * Works out where the license parameters come from, saves them, then requests an offline
     * license in the background. With a local file and no stored record (or a stored URI ending in
     * "rght"), it uses the file path and takes parameters from the download or the right's rid
     * mapping. With a local file and any other stored record, it reuses that record. With no local
     * file, it uses the right's current download URL and saves only when a download is passed.
     */
    protected void registerLocalAsset(ContentLocker contentRight, DownloadAsset download) {
        if (contentRight != null) {
            ElrorixLogger.d("FlxDrm", "DrmManagerHc.registerLocalAsset: " + contentRight.getRightsId());
            String assetUri = null;
            String drmServerUrl = null;
            String deviceId = null;
            String portalKey = null;
            // Defaults used when neither a download nor a rid mapping supplies values: WB LASP,
            // NONE profile and null strings.
            Lasp lasp = Lasp.WB;
            String downloadId = null;
            Definition profile = Definition.NONE;
            String drmFile = DownloadHelper.findDownloadedMovie(contentRight);
            drmFile = DownloadHelper.stripFileProtocol(drmFile);
            if (drmFile != null) {
                DrmDownloadInfo drmDownloadInfo = getDrmDownloadInfoFromDB(contentRight);
                // A stored record whose URI ends in "rght" is treated like no record: it is
                // rebuilt from the local file and replaced by the save below.
                if (drmDownloadInfo == null || drmDownloadInfo.getDownloadUri().endsWith("rght")) {
                    assetUri = drmFile;
                    if (download != null) {
                        lasp = Lasp.match(download.lasp);
                        drmServerUrl = download.drmServerUrl;
                        deviceId = download.deviceId;
                        portalKey = download.portalKey;
                        downloadId = download.downloadId;
                        profile = download.getProfile();
                    } else if (contentRight.getRidMapping() != null) {
                        lasp = contentRight.getRidMapping().downloadRight.getLasp();
                        drmServerUrl = contentRight.getRidMapping().downloadRight.getLicenseProxy();
                        deviceId = contentRight.getRidMapping().downloadRight.getDeviceId();
                        profile = contentRight.getRidMapping().downloadRight.getDefinition();
                    }
                    saveDrmDownloadInfoToDB(contentRight.getRightsId(), assetUri, lasp, drmServerUrl, deviceId, downloadId,
                            portalKey, profile);
                } else {
                    assetUri = drmDownloadInfo.getDownloadUri();
                    portalKey = drmDownloadInfo.getPortalKey();
                    lasp = drmDownloadInfo.getLasp();
                    drmServerUrl =  drmDownloadInfo.getDrmServerUrl();
                    deviceId = drmDownloadInfo.getDeviceId();
                    downloadId = drmDownloadInfo.getDownloadId();
                    profile = drmDownloadInfo.getProfile();
                }
            } else {
                assetUri = contentRight.getCurrentDownloadURL();
                if(download != null) {
                    lasp = Lasp.match(download.lasp);
                    drmServerUrl = download.drmServerUrl;
                    deviceId = download.deviceId;
                    portalKey = download.portalKey;
                    downloadId = download.downloadId;
                    profile = download.getProfile();
                    saveDrmDownloadInfoToDB(contentRight.getRightsId(), assetUri, lasp, drmServerUrl, deviceId, downloadId,
                            portalKey, profile);
                }
            }
            // Nothing further happens when no URI could be resolved, for example no local file and
            // no current download URL.
            if (assetUri != null) {
                licenseAssetUri = assetUri;
                ElrorixLogger.d("FlxDrm", "DrmManagerHc.registerLocalAsset: " + lasp + " assetUri=" + assetUri);
                // The ack URL and custom data feed the SONIC acknowledgement sent when the
                // framework reports the info processed.
                if (download != null) {
                    this.drmAckServerUrl = download.drmAckServerUrl;
                    this.customData = download.playbackParams;
                }
                // Stores the resolved LASP on the right, so the isSonicLasp call below reflects
                // it.
                this.contentRight.setLasp(lasp.toString());
                
                DrmInfo info;
                // Without a server URL the request goes to the app's own license endpoint.
                // Otherwise it goes to that server, with the device id and SONIC handling.
                if(StringHelper.isEmpty(drmServerUrl)) {
                    info = getDrmInfo(licenseAssetUri, portalKey, profile, false);
                } else {
                    info = getDrmInfo(drmServerUrl, portalKey, profile, deviceId,
                                    null, licenseAssetUri, this.contentRight.isSonicLasp(), false);
                }
                // The DrmInfo is built on the calling thread, but the rights check and
                // processDrmInfo run on a Worker, so this method returns before any license is
                // installed.
                Worker.execute(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        wvRequestLicense(info, licenseAssetUri);
                        return null;
                    }
                }, null);
            }
        }
    }

    /**
     * Uses the current contentRight for rental-clock handling.
     */
    private void wvRequestLicense(DrmInfo drmInfo, String assetUri) {
        wvRequestLicense(this.contentRight, drmInfo, assetUri);
    }
    /**
     * Requests a license only when one is needed. Online with rights that are not valid, it
     * processes the DrmInfo and, on ERROR_NONE, ticks the rental clock for a rental whose clock
     * has not started. Valid rights skip the request but still tick the clock under the same
     * condition. Offline without valid rights, it stores the offline error code for wvPlay; every
     * other branch resets licenseError to -1.
     */
    private void wvRequestLicense(ContentLocker content, DrmInfo drmInfo, String assetUri) {
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.wvRequestLicense: " + assetUri);
        int status = mDrmManagerClient.checkRightsStatus(assetUri, DrmStore.Action.PLAY);
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.checkRightsStatus: " + rightsStatusToString(status));
        if (ElrorixApplication.isConnected()) {
            if (status != DrmStore.RightsStatus.RIGHTS_VALID ){
                licenseError = -1;
                try{
                    // processDrmInfo throws IllegalArgumentException for a null or invalid
                    // DrmInfo. The catch logs it and closes the progress dialog.
                    int processDrmInfoRes = mDrmManagerClient.processDrmInfo(drmInfo);
                    if (processDrmInfoRes == mDrmManagerClient.ERROR_NONE) {
                        if (content.isRental() && !hasRentalClockStarted) {
                            StreamDAO.tickRentalClock(content.getRightsId());
                        }
                    }
                    
                    ElrorixLogger.d("FlxDrm", "DrmManagerHc.processDrmInfo: " + drmManagerClientStatusToString(processDrmInfoRes));
                } catch(IllegalArgumentException e){
                    ElrorixLogger.e("FlxDrm", "DrmManagerHc.processDrmInfo: received invalid drmInfo, exiting", e);
                    dismissDialog();
                }
            } else {
                if (content.isRental() && !hasRentalClockStarted) {
                    StreamDAO.tickRentalClock(content.getRightsId());
                }
                ElrorixLogger.d("FlxDrm", "DrmManagerHc.wvRequestLicense: No license fetched: already acquired and valid");
                licenseError = -1;
            }
        } else {
            if (status != DrmStore.RightsStatus.RIGHTS_VALID) {
                ElrorixLogger.d("FlxDrm", "DrmManagerHc.wvRequestLicense: No license fetched: offline");
                // offline license error code
                licenseError = 1000000207;
            } else {
                if (content.isRental() && !hasRentalClockStarted) {
                    StreamDAO.tickRentalClock(content.getRightsId());
                }
                ElrorixLogger.d("FlxDrm", "DrmManagerHc.wvRequestLicense: No license fetched: already acquired and valid");
                licenseError = -1;
            }
        }

        // useful debugging info
        logConstraints(assetUri);
        // Constraints and metadata are only logged; nothing here changes the license state.
        logMetadata(assetUri);
    }

    @Override
    public void unregisterLocalAsset(ContentLocker contentRight) {
    }

    @Override
    public void registerAllLocalAssets(List<ContentLocker> rights) {
    }

    /**
     * Uses the current contentRight when deciding whether to send rights_type.
     */
    private DrmInfo getDrmInfo(String assetUri, String portalKey, Definition profile, boolean isStream) {
        return getDrmInfo(this.contentRight, assetUri, portalKey, profile, isStream);
    }
    /**
     * Builds a "video/wvm" rights-acquisition request aimed at the app's base URL, with the stream
     * path when isStream and the download path otherwise, and returns what acquireDrmInfo yields.
     * Example: isStream false selects "/drmlicense/widevine/download" and sets WVLicenseTypeKey to
     * "2". The device id is "digitalcopy_" followed by the client type, an underscore and the
     * device id.
     */
    private DrmInfo getDrmInfo(ContentLocker content, String assetUri, String portalKey, Definition profile, boolean isStream) {
        DrmInfoRequest rightsAcquisitionInfo = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                "video/wvm");
        rightsAcquisitionInfo.put(Drm.getNativeDRMServerKey(),
                isStream ? F.getBaseURL() + "/drmlicense/widevine/stream" : F.getBaseURL() + "/drmlicense/widevine/download");
        rightsAcquisitionInfo.put("WVAssetURIKey", assetUri);
        rightsAcquisitionInfo.put("WVDeviceIDKey", "digitalcopy_" + F.CLIENT_TYPE_RESULT + '_'
                + ElrorixApplication.getDeviceID());
        // The profile key is sent only for a real definition; null and NONE leave it out.
        if(profile != null && !Definition.NONE.equals(profile)) {
            rightsAcquisitionInfo.put("profile", profile.toString());
        }
        // A null or empty portal key is replaced by a fixed default string.
        String pKey = StringHelper.isEmpty(portalKey) ? "YOUR_WIDEVINE_PORTAL_KEY" : portalKey;
        rightsAcquisitionInfo.put("WVPortalKey", pKey);
        rightsAcquisitionInfo.put("WVLicenseTypeKey", isStream ? String.valueOf(1)
                : String.valueOf(2));// 1 = streaming, 2 = offline
        try {
            // The auth token and optional rights type are joined as one query string and then
            // URL-encoded as a single value. For example, "Authorization=t&rights_type=x" becomes
            // "Authorization%3Dt%26rights_type%3Dx".
            String userData = "Authorization=" + ElrorixApplication.getAuthToken();
            if (contentRight != null && content.getRightsType() != null) {
                userData += "&rights_type=" + content.getRightsType();
            }

            userData = URLEncoder.encode(userData, "UTF-8");
            rightsAcquisitionInfo.put("WVCAUserDataKey", userData);
        } catch (UnsupportedEncodingException e) {
            // cannot happen
            ExceptionHandler.logException(e, DrmManagerHc.class);
        }
        DrmInfo drmInfo;
        // For a local path the request also carries the opened file's descriptor. The stream stays
        // open until acquireDrmInfo returns, so the descriptor is still valid during acquisition.
        if (!DownloadHelper.isRemoteUri(assetUri)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(assetUri);
                FileDescriptor fd = fis.getFD();
                if (fd.valid()) {
                    rightsAcquisitionInfo.put("FileDescriptorKey", fd.toString());
                }
            } catch (IOException e) {
                // the request is sent without a file descriptor
            } finally {
                // Runs in finally, so the request is sent whether or not the file could be opened;
                // only the descriptor key is missing in that case.
                drmInfo = mDrmManagerClient.acquireDrmInfo(rightsAcquisitionInfo);
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
                }
            }
        } else {
            drmInfo = mDrmManagerClient.acquireDrmInfo(rightsAcquisitionInfo);
        }

        // Logged after acquisition, with the user-data value masked.
        logDrmInfoRequest(rightsAcquisitionInfo);
        return drmInfo;
    }

    /**
     * Uses the current contentRight for the rights_type value.
     */
    private DrmInfo getDrmInfo(String drmServerUrl, String portalKey, Definition profile, String deviceId,
            String streamId, String assetUri, boolean isSonic, boolean isStream) {
        return getDrmInfo(this.contentRight, drmServerUrl, portalKey, profile, deviceId, streamId, assetUri, isSonic, isStream);
    }
    /**
     * Builds a request aimed at the given license server instead of the app's base URL. Device id,
     * stream id and profile are added only when present. SONIC requests get no authorization user
     * data, and an empty portal key falls back to a fixed string chosen by isSonic. The license
     * type key and the file-descriptor step work as in the base-URL variant.
     */
    private DrmInfo getDrmInfo(ContentLocker contentRight, String drmServerUrl, String portalKey, Definition profile, String deviceId,
            String streamId, String assetUri, boolean isSonic, boolean isStream) {
        DrmInfoRequest rightsAcquisitionInfo = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO,
                "video/wvm");
        rightsAcquisitionInfo.put(Drm.getNativeDRMServerKey(), drmServerUrl);

        rightsAcquisitionInfo.put("WVAssetURIKey", assetUri);

        if(profile != null && !PhysicalAsset.Definition.NONE.equals(profile)) {
            rightsAcquisitionInfo.put("profile", profile.toString());
        }
        if (!StringHelper.isEmpty(deviceId)) {
            rightsAcquisitionInfo.put("WVDeviceIDKey", deviceId);
        }
        if (!StringHelper.isEmpty(portalKey)) {
            rightsAcquisitionInfo.put("WVPortalKey", portalKey);
        } else {
            if (isSonic) {
                rightsAcquisitionInfo.put("WVPortalKey", "YOUR_SONIC_PORTAL_KEY");
            } else {
                rightsAcquisitionInfo.put("WVPortalKey", "YOUR_WIDEVINE_PORTAL_KEY");
            }
        }

        // Only non-SONIC requests carry the encoded auth token and rights type.
        if (!isSonic) {
            try {
                String userData = "Authorization=" + ElrorixApplication.getAuthToken();
                if (this.contentRight != null && contentRight.getRightsType() != null) {
                    userData += "&rights_type=" + contentRight.getRightsType();
                }
                userData = URLEncoder.encode(userData, "UTF-8");
                rightsAcquisitionInfo.put("WVCAUserDataKey", userData);
            } catch (UnsupportedEncodingException e) {
                // cannot happen
                ExceptionHandler.logException(e, DrmManagerHc.class);
            }
        }

        // The streaming paths pass the stream id; registerLocalAsset passes null, so offline
        // requests leave this key out.
        if (!StringHelper.isEmpty(streamId)) {
            rightsAcquisitionInfo.put("WVStreamIDKey", streamId);
        }
        rightsAcquisitionInfo.put("WVLicenseTypeKey", isStream ? String.valueOf(1)
                : String.valueOf(2));// 1 = streaming, 2 = offline

        DrmInfo drmInfo;
        // Same descriptor handling as the base-URL variant: acquisition runs in finally while the
        // file is still open.
        if (!DownloadHelper.isRemoteUri(assetUri)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(assetUri);
                FileDescriptor fd = fis.getFD();
                if (fd.valid()) {
                    rightsAcquisitionInfo.put("FileDescriptorKey", fd.toString());
                }
            } catch (IOException e) {
                // the request is sent without a file descriptor
            } finally {
                drmInfo = mDrmManagerClient.acquireDrmInfo(rightsAcquisitionInfo);
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
                }
            }
        } else {
            drmInfo = mDrmManagerClient.acquireDrmInfo(rightsAcquisitionInfo);
        }

        logDrmInfoRequest(rightsAcquisitionInfo);
        return drmInfo;
    }

    /**
     * Writes each request key and value to the debug log between begin and end markers. The cast
     * to String holds because every value this class puts into a request is a String. The
     * user-data value is masked because it carries the auth token.
     */
    public void logDrmInfoRequest(DrmInfoRequest drmInfoReq) {
        ElrorixLogger.d("FlxDrm", "----------Begin DrmInfoRequest----------");
        ElrorixLogger.d("FlxDrm", "InfoType: " + drmInfoReq.getInfoType());
        ElrorixLogger.d("FlxDrm", "WVMimeType: " + drmInfoReq.getMimeType());
        Iterator<String> itr = drmInfoReq.keyIterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String val = (String) drmInfoReq.get(key);
            if ("WVCAUserDataKey".equals(key)) {
                // carries the auth token
                val = "<redacted>";
            }
            ElrorixLogger.d("FlxDrm", key + ": " + val);
        }
        ElrorixLogger.d("FlxDrm", "----------Endof DrmInfoRequest----------");
    }

    /**
     * After the parent setup, picks one of three playback routes. A finished local MP4 goes to the
     * plugin DRM manager. A finished local Widevine file gets its license queued and plays at
     * once. Anything else starts a server stream whose response is handled asynchronously. Nothing
     * happens if initializeDRM has not supplied a context.
     */
    @Override
    public void playMovie(Activity caller, ContentLocker right, Definition standard, String audio_lang,
            String subtitle_lang, boolean isFallback) {
        super.playMovie(caller, right, standard, audio_lang, subtitle_lang, isFallback);
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.playMovie: rightId=" + right.getUniqueID());
        contentRight = right;

        String drmFile = DownloadHelper.findDownloadedMovie(contentRight);
        drmFile = DownloadHelper.stripFileProtocol(drmFile);
        // A file that is still downloading counts as streaming, so a partial file is never played
        // locally.
        isLocalPlayback = (drmFile != null && !DownloadHelper.isMovieDownloadInProgress(contentRight));
        
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.playMovie: isLocalPlayback=" + isLocalPlayback + ", isConnected="
                + ElrorixApplication.isConnected());
        if (mContext != null) {
            if (isLocalPlayback && DownloadHelper.isDownloadedFileMP4(contentRight)) {
                // Local Playback with Plugin DRM.
                Drm.getPluginDrmManager().playMovie(caller, right,
                        this.standard, audio_lang, subtitle_lang, isFallback);
            } else {
                String loadingText = Localizer.get(KEYS.ANDROID_INITIALIZING);
                // The dialog is only created on a live caller; otherwise setup continues without
                // one.
                if (caller != null && !caller.isFinishing()) {
                    mDialog = new ProgressDialog(caller);
                    mDialog.setMessage(loadingText);
                    mDialog.setIndeterminate(true);
                    mDialog.setCancelable(true);
                    mDialog.setCanceledOnTouchOutside(true);
                    mDialog.show();
                }

                // Local Widevine: registerLocalAsset gets no download, so stored or rid-mapping
                // parameters are used, and wvPlay gets -1 as the position.
                if (isLocalPlayback) {
                    // Local playback with Widevine
                    playbackAssetUri = drmFile;
                    registerLocalAsset(contentRight, null);
                    this.activeDef = standard;
                    wvPlay(-1, null);
                } else {
                    trackPlaybackEvent("stream_create");
                    // Requests an ODF stream. The listener runs later and reports any failure
                    // through errorHandler.
                    StreamDAO.streamStart(right, forceLASP, this.standard, "ODF", audio_lang,
                            new ResultListener<Stream>() {
                        public void onResult(Stream streamObj) {
                            // A null or empty asset list is reported as a STREAM_CREATE error, and
                            // nothing plays.
                            if (streamObj.streamAssetList == null || streamObj.streamAssetList.size() <= 0) {
                                DaoException exception = DaoException.create(DaoException.Type.STREAM_CREATE,
                                        "StreamAsset should not be empty");
                                errorHandler.handleMessage(Message.obtain(null, 0, exception));
                            } else {
                                StreamAsset streamAssetObj;
                                try {
                                    // If getAppropiateStreamAsset throws NoRequestedDRMException,
                                    // the catch below switches to the plugin path.
                                    streamAssetObj = streamObj.getAppropiateStreamAsset("ODF");
                                    streamAssetObj.profile = streamObj.mediaProfile;

                                    // On NuPlayer, an SD profile whose right has a V1 asset for
                                    // the audio language also goes to plugin DRM; every other case
                                    // stays on Widevine.
                                    if(Drm.isUsingNuplayer() && 
                                        streamAssetObj.profile.equals(Definition.SD.toString()) && 
                                        contentRight.isAssetV1(audio_lang)) {
                                            
                                            playWithPluginDRM(streamObj, audio_lang, subtitle_lang);
                                    } else {
                                        handleStreamStartAsset(streamAssetObj, streamObj.playPosition, streamObj.hasRentalClockStarted,
                                                isFallback, streamObj.subtitleList);
                                    }
                                } catch(NoRequestedDRMException e) {
                                    playWithPluginDRM(streamObj, audio_lang, subtitle_lang);
                                }
                            }
                        }

                        public <E extends Exception> void onException(E exception) {
                            ElrorixLogger.e("FlxDrm", exception.getMessage(), exception);
                            errorHandler.handleMessage(Message.obtain(null, 0, exception));
                        }
                    });
                }
            }
        }
    }

    /**
     * Hands a stream to the plugin DRM manager using its PDF asset. It strips the query from the
     * URI for playbackAssetUri and closes the Widevine dialog. It then copies this manager's
     * right, LASP, languages and standard onto the plugin manager before calling its
     * handleStreamStartAsset. A missing PDF asset is reported as a STREAM_CREATE error.
     */
    private void playWithPluginDRM(Stream streamObj, String audio_lang, String subtitle_lang)
    {
        StreamAsset pluginUriObj;
                                
        // Plugin DRM
        try {
            pluginUriObj = streamObj.getAppropiateStreamAsset("PDF");
            String uri = pluginUriObj.fileLocation;
            int idx = uri.indexOf("?");
            playbackAssetUri = idx > 0 ? uri.substring(0, idx) : uri;

            pluginUriObj.profile = streamObj.mediaProfile;
            streamId = pluginUriObj.streamId;                 
            mDialog.dismiss(); // dismiss the Widevine ProgressDialog before handing over to plugin DRM.

            Drm.getPluginDrmManager().contentRight = this.contentRight;
            Drm.getPluginDrmManager().activeLASP = this.activeLASP;
            Drm.getPluginDrmManager().audio = audio_lang;
            Drm.getPluginDrmManager().subtitle = subtitle_lang;
            Drm.getPluginDrmManager().standard = this.standard;

            Drm.getPluginDrmManager().handleStreamStartAsset(pluginUriObj, streamObj.playPosition,
                    streamObj.hasRentalClockStarted, false, streamObj.subtitleList);

        } catch(NoRequestedDRMException e) {
            DaoException exception = DaoException.create(DaoException.Type.STREAM_CREATE, "No Playable stream assets");
            errorHandler.handleMessage(Message.obtain(null, 0, exception));
        }    
    }

    /**
     * Turns a stream-start asset into playback. It records the URIs, LASP, definition, stream id,
     * ack data and rental state, picks a subtitle, requests the license on this thread and then
     * starts the player. On devices that cannot play VOB, VOB streams go to vobNotSupportHandler
     * instead. An empty URI or an unknown LASP is reported through errorHandler.
     */
    @Override
    protected void handleStreamStartAsset(StreamAsset streamAssetObj, int playPosition,
            boolean bRentalClockStarted, boolean bFallBack, List<ContentSubtitle> subtitleUrls) {
        this.activeLASP = streamAssetObj.lasp;
        String uri = streamAssetObj.fileLocation;
        int idx = uri.indexOf("?");
        playbackAssetUri = idx > 0 ? uri.substring(0, idx) : uri;
        licenseAssetUri = playbackAssetUri;
        
        this.activeDef = streamAssetObj.getProfile();
        this.hasRentalClockStarted = bRentalClockStarted;

        String deviceId = null;
        if (StringHelper.isEmpty(licenseAssetUri)) {
            DaoException exception = DaoException.create(DaoException.Type.SERVER_DATA,
                    "StreamAsset should not be empty");
            errorHandler.handleMessage(Message.obtain(null, 0, exception));
        } else {
            // On a fallback attempt the fallback queue is left as it is; only a first start
            // reorders it from the server's LASP.
            if (!bFallBack) {
                laspFallbackEngine.adjustQueueWithStreamStartResponseObj(
                        Lasp.valueOf(streamAssetObj.lasp), this.standard);
            }
            if (!StringHelper.isEmpty(streamAssetObj.playbackParams)) {
                // Parsing out the DestinationUniqueID and DeviceTypeId
                Uri playbackQuery = Uri.parse("http://dummy?" + streamAssetObj.playbackParams);
                // Example: playbackParams "DestinationUniqueID=abc&DeviceTypeId=7" gives deviceId
                // "abc|7", and an absent parameter is written as "null" by string concatenation.
                // The dummy host only lets the string parse as a URI, so that its query can be
                // read.
                deviceId = playbackQuery.getQueryParameter("DestinationUniqueID") + "|"
                        + playbackQuery.getQueryParameter("DeviceTypeId");
            }
            this.streamId = streamAssetObj.streamId;
            this.drmAckServerUrl = streamAssetObj.drmAckServerUrl;
            this.customData = streamAssetObj.playbackParams;
            this.contentRight.setLasp(streamAssetObj.lasp);

            // The VOB message carries the play position in its what field.
            if (isStreamingFileVOB(playbackAssetUri) && ElrorixApplication.isVOBUnsupported()) {
                Message msg = new Message();
                msg.what = playPosition;
                vobNotSupportHandler.sendMessage(msg);
            } else {
                ContentSubtitle rmhSub = null;
                // If a subtitle other than "None" is chosen, the first entry whose locale string
                // equals it is used, and no match leaves null. With no choice, the first entry is
                // used.
                if (subtitleUrls != null && subtitleUrls.size() > 0) {
                    if (!StringHelper.isEmpty(subtitle) && !"None".equalsIgnoreCase(subtitle)) {
                        for (ContentSubtitle thisSubtitle : subtitleUrls) {
                            if (subtitle.equals(thisSubtitle.getLocale().toString())) {
                                rmhSub = thisSubtitle;
                                break;
                            }
                        }
                    } else {
                        rmhSub = subtitleUrls.get(0);
                    }
                }
                // A server URL from the response takes priority. Without one, only WB rights can
                // use the app's own license endpoint, and any other LASP is an error.
                if (!StringHelper.isEmpty(streamAssetObj.drmServerUrl)) {
                    DrmInfo drmInfo = getDrmInfo(streamAssetObj.drmServerUrl,
                            streamAssetObj.portalKey, streamAssetObj.getProfile(), deviceId,
                            streamId, licenseAssetUri, this.contentRight.isSonicLasp(), true);
                    // Here the license request runs on the calling thread, so it finishes before
                    // wvPlay starts the player.
                    wvRequestLicense(drmInfo, licenseAssetUri);
                    // Positive positions are multiplied by 1000, so 42 becomes 42000; 0 and
                    // negative values pass through unchanged.
                    wvPlay(playPosition > 0 ? (playPosition * 1000) : playPosition, rmhSub);
                } else if (this.contentRight.isWbLasp()) {
                    DrmInfo drmInfo = getDrmInfo(licenseAssetUri, streamAssetObj.portalKey, streamAssetObj.getProfile(), true);
                    wvRequestLicense(drmInfo, licenseAssetUri);
                    wvPlay(playPosition > 0 ? (playPosition * 1000) : playPosition, rmhSub);
                } else {
                    DaoException exception = DaoException.create(DaoException.Type.SERVER_DATA,
                            "Invalid lasp:" + this.contentRight.getLasp());
                    errorHandler.handleMessage(Message.obtain(null, 0, exception));
                }

                ElrorixLogger.d("FlxDrm", "DrmManagerHc.playMovie: Stream created: " + streamId);
            }
        }
    }

    /**
     * Does the same setup as handleStreamStartAsset for the given right, but only obtains the
     * license and never starts the player. Returns true only when a license request was made. An
     * empty URI, an unknown LASP and the unsupported-VOB path all return false.
     */
    public boolean licenseRequest(ContentLocker right, StreamAsset streamAssetObj, int playPosition,
            boolean bRentalClockStarted, boolean bFallBack, List<ContentSubtitle> subtitleUrls) {
        contentRight = right;
        this.activeLASP = streamAssetObj.lasp;
        String uri = streamAssetObj.fileLocation;
        int idx = uri.indexOf("?");
        playbackAssetUri = idx > 0 ? uri.substring(0, idx) : uri;
        licenseAssetUri = playbackAssetUri;
        
        this.activeDef = streamAssetObj.getProfile();
        this.hasRentalClockStarted = bRentalClockStarted;

        String deviceId = null;
        boolean success = false;
        if (StringHelper.isEmpty(licenseAssetUri)) {
            DaoException exception = DaoException.create(DaoException.Type.SERVER_DATA,
                    "StreamAsset should not be empty");
            errorHandler.handleMessage(Message.obtain(null, 0, exception));
        } else {
            if (!bFallBack) {
                laspFallbackEngine.adjustQueueWithStreamStartResponseObj(
                        Lasp.valueOf(streamAssetObj.lasp), this.standard);
            }
            if (!StringHelper.isEmpty(streamAssetObj.playbackParams)) {
                // Parsing out the DestinationUniqueID and DeviceTypeId
                Uri playbackQuery = Uri.parse("http://dummy?" + streamAssetObj.playbackParams);
                deviceId = playbackQuery.getQueryParameter("DestinationUniqueID") + "|"
                        + playbackQuery.getQueryParameter("DeviceTypeId");
            }
            this.streamId = streamAssetObj.streamId;
            this.drmAckServerUrl = streamAssetObj.drmAckServerUrl;
            this.customData = streamAssetObj.playbackParams;
            // contentRight was set to this same right above, so the LASP lands on the current
            // right as well.
            right.setLasp(streamAssetObj.lasp);

            if (isStreamingFileVOB(playbackAssetUri) && ElrorixApplication.isVOBUnsupported()) {
                Message msg = new Message();
                msg.what = playPosition;
                vobNotSupportHandler.sendMessage(msg);
            } else {
                ContentSubtitle rmhSub = null;
                if (subtitleUrls != null && subtitleUrls.size() > 0) {
                    if (!StringHelper.isEmpty(subtitle) && !"None".equalsIgnoreCase(subtitle)) {
                        for (ContentSubtitle thisSubtitle : subtitleUrls) {
                            if (subtitle.equals(thisSubtitle.getLocale().toString())) {
                                rmhSub = thisSubtitle;
                                break;
                            }
                        }
                    } else {
                        rmhSub = subtitleUrls.get(0);
                    }
                }
                if (!StringHelper.isEmpty(streamAssetObj.drmServerUrl)) {
                    DrmInfo drmInfo = getDrmInfo(right, streamAssetObj.drmServerUrl,
                            streamAssetObj.portalKey, streamAssetObj.getProfile(), deviceId,
                            streamId, licenseAssetUri, right.isSonicLasp(), true);
                    // The explicit right drives rental-clock handling here, not the current
                    // contentRight.
                    wvRequestLicense(right, drmInfo, licenseAssetUri);
                    success = true;                    
                } else if (right.isWbLasp()) {
                    DrmInfo drmInfo = getDrmInfo(licenseAssetUri, streamAssetObj.portalKey, streamAssetObj.getProfile(), true);
                    wvRequestLicense(right, drmInfo, licenseAssetUri);
                    success = true;                    
                } else {
                    DaoException exception = DaoException.create(DaoException.Type.SERVER_DATA,
                            "Invalid lasp:" + right.getLasp());
                    errorHandler.handleMessage(Message.obtain(null, 0, exception));
                    ElrorixLogger.d("FlxDrm", "DrmManagerHc.playMovie: Stream created: " + streamId);
                }
            }
        }
        return success;
    }

    /**
     * Plugin sessions are stopped by the plugin manager. Otherwise, when a stream id is active,
     * the bookmark is optionally saved and the stream is deleted on the server. On success the id
     * moves into streamResumeId; on failure streamId is kept.
     */
    @Override
    public void streamStop(final ContentLocker right, final int playPosition,
            final boolean bUpdateBookmark) {
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.streamStop");
        trackPlaybackEvent("stream_delete");
        if (isUsingPluginDRM()) {
            Drm.getPluginDrmManager().streamStop(playPosition, bUpdateBookmark);
        } else {
            if (this.streamId != null) {
                if(bUpdateBookmark) {
                    StreamDAO.updateBookmark(right.getRightsId(), right.getRMHPassId(), this.activeLASP, playPosition);
                }
                StreamDAO.streamDelete(this.streamId, playPosition, this.activeLASP,
                        new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        streamResumeId = streamId;
                        streamId = null;
                        ElrorixLogger.d("FlxDrm", "DrmManagerHc.deleteStream: stream deleted");
                    }
    
                    @Override
                    public <E extends Exception> void onException(E exception) {
                        ElrorixLogger.e("FlxDrm", "DrmManagerHc.deleteStream: stream not deleted", exception);
                    }
                });
            }
        }
    }

    @Override
    public void streamResume() {
        // Replay the stream from the last frame used.
        this.streamId = this.streamResumeId;
        // Clearing the saved id means a second resume without another stop sets streamId to null.
        this.streamResumeId = null;
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.streamResume");
        trackPlaybackEvent("stream_resume");
    }

    /**
     * Only logs; bookmarks are saved by streamStop.
     */
    @Override
    public void updatePlaybackPosition(int playPosition) {
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.updatePlaybackPosition");
    }

    /**
     * Any exception while dismissing is logged rather than thrown, so the caller continues.
     */
    @Override
    protected void dismissDialog() {
        if (this.mDialog != null) {
            try {
                this.mDialog.dismiss();
            } catch (Exception ex) {
                ElrorixLogger.e("FlxDrm", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Maps a DrmStore.RightsStatus value to its name for logging; unmatched values give a generic
     * text.
     */
    protected String rightsStatusToString(int status) {
        String result;
        switch (status) {
        case DrmStore.RightsStatus.RIGHTS_VALID:
            result = "DrmStore.RightsStatus.RIGHTS_VALID";
            break;
        case DrmStore.RightsStatus.RIGHTS_INVALID:
            result = "DrmStore.RightsStatus.RIGHTS_INVALID";
            break;
        case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
            result = "DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED";
            break;
        case DrmStore.RightsStatus.RIGHTS_EXPIRED:
            result = "DrmStore.RightsStatus.RIGHTS_EXPIRED";
            break;
        default:
            result = "DrmStore.RightsStatus status unknown";
            break;
        }
        return result;
    }

    /**
     * Only ERROR_NONE and ERROR_UNKNOWN have names; any other status gives a generic text.
     */
    protected String drmManagerClientStatusToString(int status) {
        String result;
        switch (status) {
        case DrmManagerClient.ERROR_NONE:
            result = "DrmManagerClient.ERROR_NONE (SUCCESS)";
            break;
        case DrmManagerClient.ERROR_UNKNOWN:
            result = "DrmManagerClient.ERROR_UNKNOWN";
            break;
        default:
            result = "DrmInfo status unknown";
            break;
        }
        return result;
    }

    /**
     * Starts WidevinePlayer for playbackAssetUri unless a license error is pending. In that case
     * it shows that error's dialog on the top activity and reports NOT_LICENSED instead. It first
     * clears mPlaybackFailedState and closes the progress dialog. The intent extras carry
     * position, right id, URI, local flag, standard, LASP, definition and captions.
     */
    @Override
    protected void wvPlay(int playPosition, ContentSubtitle rmhSubtitle) {
        String videoURI = playbackAssetUri;
        ElrorixLogger.d("FlxDrm", "DrmManagerHc.wvPlay: " + videoURI);
        mPlaybackFailedState = false;
        dismissDialog();
        if(licenseError > -1)
        {
            Activity currentActivity = ActivityHolder.instance().getTopLevelActivity();
            DialogBuilder.showDialog(licenseError, currentActivity);    
            DaoException exception = DaoException.create(DaoException.Type.NOT_LICENSED, "");
            errorHandler.handleMessage(Message.obtain(null, 0, exception));
            
        }else
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoURI), "video/*");
            // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
            // from a non-Activity context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("KEY_PLAY_POSITION", playPosition);
            intent.putExtra("KEY_RIGHT_ID", contentRight.getRightsId());
            intent.putExtra("KEY_LICENSE_ASSET_URI", playbackAssetUri);
            intent.putExtra("KEY_IS_LOCAL_PLAYBACK", isLocalPlayback);
            intent.putExtra("KEY_PLAYBACK_STANDARD", this.standard.toString());
            intent.putExtra("KEY_PLAYBACK_LASP", this.activeLASP);
            // A missing or NONE definition is sent as SD.
            if (this.activeDef == null || this.activeDef.equals(Definition.NONE)) {
                intent.putExtra("KEY_DEFINITION", Definition.SD.toString());
            } else {
                intent.putExtra("KEY_DEFINITION", this.activeDef.toString());
            }
            // Subtitle
            if (isLocalPlayback) {
                // Caption precedence: local playback uses the downloaded subtitle file, switched
                // on when the right has a selected subtitle. Streaming uses the stream's subtitle
                // first, then the right's selected URL, then its first subtitle URL.
                intent.putExtra("KEY_CAPTIONS_URI", contentRight.getLocalSubtitleUri());
                intent.putExtra("KEY_SUBTITLE_ONOFF",
                        contentRight.getSelectedSubtitle() != null);// If there is
                // selected
                // subtitle
            } else if (rmhSubtitle != null && !StringHelper.isEmpty(rmhSubtitle.getSubtitleURL())) {
                intent.putExtra("KEY_CAPTIONS_URI", rmhSubtitle.getSubtitleURL());
                // Captions start switched on unless the subtitle preference is empty or "NONE" in
                // any letter case.
                intent.putExtra("KEY_SUBTITLE_ONOFF",
                        (StringHelper.isEmpty(subtitle) || "NONE".equalsIgnoreCase(subtitle)) ? false
                        : true);// If there is selected subtitle
            } else if (!StringHelper.isEmpty(contentRight.getSelectedSubtitleURL())) {
                // This branch sends only the caption URI, with no on/off flag.
                intent.putExtra("KEY_CAPTIONS_URI",
                        contentRight.getSelectedSubtitleURL());
            } else if (contentRight.getSubtitleURLList() != null
                    && contentRight.getSubtitleURLList().size() > 0) {
                intent.putExtra("KEY_CAPTIONS_URI", contentRight.getSubtitleURLList()
                        .get(0).getSubtitleURL());// Just get first subtitle
                intent.putExtra("KEY_SUBTITLE_ONOFF",
                        (StringHelper.isEmpty(subtitle) || "NONE".equalsIgnoreCase(subtitle)) ? false
                        : true);// If there is selected subtitle
            }

            intent.setClass(mContext, WidevinePlayer.class);
            mContext.startActivity(intent);
        }
    }

    private static String convertWidevineProtocol(String uri) {
        if (ElrorixApplication.getAndroidBuildInt() >= 13) {
            return uri.replace("http:", "widevine:");
        }
        return uri;
    }

    /**
     * Only local MP4 playback has a resume URI, which the plugin manager supplies; every other
     * case returns null.
     */
    @Override
    public Uri wvResume() {
        if (isLocalPlayback && contentRight != null && contentRight.isDownloadURLMP4() ) {
            return Drm.getPluginDrmManager().wvResume();
        } else {
            return null;
        }
    }

    /**
     * Widevine playback needs no stop action here; only plugin sessions are forwarded.
     */
    @Override
    public void wvStop() {
        if(isUsingPluginDRM()) {
            Drm.getPluginDrmManager().wvStop();
        }
    }

    /**
     * True for a finished local MP4 download, or when the playback URI ends in ".mp4" as set by
     * playWithPluginDRM. contentRight must be non-null whenever isLocalPlayback is true.
     */
    private boolean isUsingPluginDRM() {
        return (isLocalPlayback && contentRight.isDownloadURLMP4()) || 
            (!StringHelper.isEmpty(playbackAssetUri) && playbackAssetUri.endsWith(".mp4"));
    }

    /**
     * The failed state comes from whichever DRM path is active.
     */
    @Override
    public boolean getPlaybackFailedState() {
        if(isUsingPluginDRM()) {
            return Drm.getPluginDrmManager().getPlaybackFailedState();
        } else {
            return mPlaybackFailedState;
        }
    }

    @Override
    public String getPlaybackTag() {
        return "/movie/play/streaming";
    }

    @Override
    public String getPlaybackTitle() {
        // With no right, the title ends with the text "null".
        return "Movie Play Streaming - " + (contentRight != null ? contentRight.getName() : null);
    }

    // WidevinePlayer should register here to allow for plugin-DRM to
    // reference and interact with it.
    @Override
    public void setPlayer(WidevinePlayer player) {
        // Only local MP4 playback forwards the player. Streaming and local Widevine keep no
        // reference, so getPlayer returns null for them.
        if(isLocalPlayback && contentRight != null 
           && contentRight.isDownloadURLMP4()) {
            Drm.getPluginDrmManager().setPlayer(player);
        }
    }

    @Override
    public WidevinePlayer getPlayer() {
        if(isLocalPlayback && contentRight != null 
           && contentRight.isDownloadURLMP4()) {
            return Drm.getPluginDrmManager().getPlayer();
        }
        return null;
    }

    /**
     * Debug only: logs the asset's play constraints as readable text, or "No License" when the
     * client returns none.
     */
    private void logConstraints(String assetUri) {
        int playAction = DrmStore.Action.PLAY;
        ContentValues values = mDrmManagerClient.getConstraints(assetUri, playAction);

        ElrorixLogger.d("FlxDrm", "====================================");
        ElrorixLogger.d("FlxDrm", licenseConstraintsToString(values));
        ElrorixLogger.d("FlxDrm", "====================================");
    }

    /**
     * Logs only that metadata exists, not its contents.
     */
    private void logMetadata(String assetUri) {
        ContentValues values = mDrmManagerClient.getMetadata(assetUri);
        if (values != null) {
            ElrorixLogger.d("FlxDrm", "metadata!!");
        }
    }
    /**
     * Adds one line for each known constraint key that is present, so an empty ContentValues gives
     * an empty string. Times are shown through secondsToDHMS, and license type and resolution
     * codes through their name tables.
     */
    private String licenseConstraintsToString(ContentValues values) {
        String results;
        if (values == null) {
            results = "No License";
        } else {
            results = "";
            if (values.containsKey(DrmStore.ConstraintsColumns.LICENSE_START_TIME)) {
                Long sec = values.getAsLong(DrmStore.ConstraintsColumns.LICENSE_START_TIME);
                results += "LICENSE_START_TIME: " + this.secondsToDHMS(sec) + "\n";
            }
            if (values.containsKey(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME)) {
                Long sec = values.getAsLong(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME);
                results += "LICENSE_EXPIRY_TIME: " + this.secondsToDHMS(sec) + "\n";
            }
            if (values.containsKey(DrmStore.ConstraintsColumns.LICENSE_START_TIME)) {
                String sec = values.getAsString(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME);
                results += "LICENSE_AVAILABLE_TIME: " + sec + "\n";
            }
            if (values.containsKey("WVLicenseTypeKey")) {
                results += "WVLicenseTypeKey: "
                        + licenseType(values.getAsInteger("WVLicenseTypeKey")) + "\n";
            }
            if (values.containsKey("WVLicensedResolutionKey")) {
                results += "WVLicensedResolutionKey: "
                        + licenseResolution(values.getAsInteger("WVLicensedResolutionKey")) + "\n";
            }
            if (values.containsKey("WVLastErrorKey")) {
                results += "WVLastErrorKey: " + values.getAsString("WVLastErrorKey") + "\n";
            }
        }
        return results;
    }
    /**
     * Splits a second count with integer division. Example: 90061 gives 1 day, leaving 3661; then
     * 1 hour, leaving 61; then 1 minute, leaving 1. The result is "1d 1h 1m 1s".
     */
    private String secondsToDHMS(long seconds) {
        long remainingSeconds;
        int days, hours, minutes;
        days = (int) (seconds / seconds_per_day);
        remainingSeconds = seconds - days * seconds_per_day;
        hours = (int) (remainingSeconds / seconds_per_hour);
        remainingSeconds = remainingSeconds - hours * seconds_per_hour;
        minutes = (int) (remainingSeconds / seconds_per_minute);
        remainingSeconds = remainingSeconds - minutes * seconds_per_minute;

        String result = Integer.toString(days) + "d " + Integer.toString(hours) + "h "
                + Integer.toString(minutes) + "m " + Long.toString(remainingSeconds) + "s";

        return result;
    }

    /**
     * Names the WVLicenseTypeKey code: 1 streaming, 2 offline, 3 both. Codes 1 and 2 are the
     * values the getDrmInfo variants send.
     */
    private String licenseType(int value) {
        String result;
        switch (value) {
        case 1:
            result = "Streaming";
            break;
        case 2:
            result = "Offline";
            break;
        case 3:
            result = "Both";
            break;
        default:
            result = "Unknown";
            break;

        }
        return result;
    }

    /**
     * Names the WVLicensedResolutionKey code; values other than 1 and 2 give "Unknown".
     */
    private String licenseResolution(int value) {
        String result;
        switch (value) {
        case 1:
            result = "SD only";
            break;
        case 2:
            result = "HD or SD content";
            break;
        default:
            result = "Unknown";
            break;

        }
        return result;
    }
}
