/*
 * Builds JSON requests for the download endpoints and runs each one on Worker, handing any result
 * to the given ResultListener. downloadStart picks the media profile and DRM framework from the
 * locker, the device and application-wide overrides. It then posts the request, filters the
 * returned assets and selects the one to download. downloadDelete and rmhDownloadStatusUpdate
 * report download state to the server, and findAllDownloads lists an account's downloads through
 * DownloadParser. No state is kept between calls.
 */
package net.elrorix.android.data.dao;

import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.DownloadParser;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.Download;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONObject;

public final class DownloadDAO extends AbstractDAO {

    /*
     * The following Constants are used by android client to notify about the status change
     * of an RMH download
     */
    public static int RMH_DOWNLOAD_STATUS_UPDATE_ACKNOWLEDGED = 0;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_INITIALIZED = 1;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_STARTED = 2;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_READY_TO_WATH = 3;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_PAUSED = 4;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_RESUMED = 5;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_RESET = 6;
    public static int RMH_DOWNLOAD_STATUS_UPDATE_COMPLETED = 7;

    /**
     * The effective DRM framework lives in useDrm, which starts as androidDrm and may switch to
     * PDF; that final value is sent in client_info and, in most cases, also drives asset filtering
     * after the response arrives.
     */
    public static void downloadStart(final ContentLocker locker,
            final String androidDrm,
            final String audioLang,
            ResultListener<Download> l) {
        Worker.execute(new Callable<Download>() {
            public Download call() throws Exception {
                String useDrm = androidDrm;
                PhysicalAsset.Definition mediaProfile;
                // A locker with no selected definition falls back to SD, so media_profile is
                // always present in the request.
                if (locker.getSelectedDefinition() != null) {
                    mediaProfile = locker.getSelectedDefinition();
                } else {
                    mediaProfile = PhysicalAsset.Definition.SD;
                }

                JSONObject json = new JSONObject();

                // Sony Xperia with ODF: use PDF when a WB asset exists, otherwise fall back to a Sonic asset
                boolean bShouldForceSonic = false;
                // Example: on a Sony Xperia asking for ODF, a first lookup other than NONE keeps
                // the selected profile and sends PDF. Otherwise, a second lookup other than NONE
                // plus a pass id replaces the profile with that definition and forces the Sonic
                // lasp below.
                if (Drm.isSonyXperia() && "ODF".equals(useDrm)) {
                    PhysicalAsset.Definition wbDef = locker.getLaspAvailability(2, audioLang);
                    if (!PhysicalAsset.Definition.NONE.equals(wbDef)) {
                        useDrm = "PDF";
                    } else {
                        PhysicalAsset.Definition sonicDef = locker.getLaspAvailability(3, audioLang);
                        if (!PhysicalAsset.Definition.NONE.equals(sonicDef) && !StringHelper.isEmpty(locker.getRMHPassId())) {
                            mediaProfile = sonicDef;
                            bShouldForceSonic = true;
                            // fall_back_required may be written again further down with the same
                            // value; JSONObject.put replaces the earlier entry, so the key appears
                            // once.
                            json.put("fall_back_required", "false");
                        }
                    }
                }

                json.put("rights_id", locker.getRightsId());
                // A pass id of "0" is treated like an empty one and is left out of the request.
                if (!StringHelper.isEmpty(locker.getRMHPassId()) && !"0".equals(locker.getRMHPassId())) {
                    json.put("rmh_pass_id", locker.getRMHPassId());
                }

                if (!ElrorixApplication.getServerFallback()) {
                    json.put("fall_back_required", "false");
                }

                // An application-wide forced lasp wins over the Sonic choice; when it is UNKNOWN
                // and Sonic was not forced, no lasp key is sent at all.
                if (!ContentLocker.Lasp.UNKNOWN.equals(ElrorixApplication.getForcedLasp())) {
                    json.put("lasp", ElrorixApplication.getForcedLasp().toString());
                } else if (bShouldForceSonic) {
                    // lasp needs to match when doing rmh pass redemption
                    json.put("lasp", ContentLocker.Lasp.SONIC.toString());
                }

                json.put("cid", locker.getContentId());
                json.put("media_profile", mediaProfile);
                if (!StringHelper.isEmpty(audioLang)) {
                    json.put("audio", audioLang);
                }
                JSONObject clientInfo = new JSONObject();
                clientInfo.put("android_drm_framework", useDrm);
                json.put("client_info", clientInfo);

                Download download = getResultFromPOST(ElrorixAPI.getStartDownloadURL(),
                        new DownloadParser(), json, true);
                ElrorixLogger.d("FlxApi", "DownloadDAO.downloadStart: download id " + download.getDownloadId());

                // Nuplayer with several V1 assets keeps the PDF assets
                if (Drm.isUsingNuplayer() && (download.downloadAssetList.size() > 1) && locker.isAssetV1(audioLang)) {
                    download.performAssetFiltering("PDF");
                } else {
                    download.performAssetFiltering(useDrm);
                }

                // Runs after filtering, so the asset it picks comes only from the assets that
                // survived the filter.
                download.computeDownloadAsset();

                return download;
            }
        }, l);
    }

    /**
     * In a debug build nothing is posted and the listener is never called.
     */
    public static void downloadDelete(final String downloadID, final String lasp,
            ResultListener<Boolean> l) {
        if (!ElrorixApplication.isDebugBuild()) {
            Worker.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    JSONObject json = new JSONObject();
                    json.put("download_id", downloadID);
                    // lasp is optional; an empty value leaves the key out of the request.
                    if (!StringHelper.isEmpty(lasp)) {
                        json.put("lasp", lasp);
                    }
                    String result = HttpHelper.postJSONToUrl(ElrorixAPI.getStopDownloadURL(),
                            json, true);
                    ElrorixLogger.d("FlxApi", "DownloadDAO.downloadDelete: delete downloadId " + downloadID + " " + result);
                    // The raw response text is searched instead of parsed: it counts as success
                    // when it contains the exact text "success":true or the code ES_404, so a
                    // download the server no longer knows also counts as deleted.
                    return (result.contains("\"success\":true")) ? true :
                            (result.contains("ES_404")) ? true : false;
                }
            }, l);
        }
    }

    /**
     * Notify Elrorix server when RMH download status is updated
     *
     */
    public static void rmhDownloadStatusUpdate(final String downloadID, final int status) {
        // No listener is passed, so the caller never learns the outcome; downloadID and status are
        // handed to the URL builder, and an empty JSONObject is passed with the request.
        Worker.execute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String result = "";
                HttpHelper.getFromUrl(ElrorixAPI.getRMHDownloadStatusUpdateURL(downloadID, status), new JSONObject(),
                        true, null);
                ElrorixLogger.d("FlxApi", "DownloadDAO.downloadDelete: delete downloadId " + downloadID + " " + result);
                return (result.contains("\"success\":true")) ? true :
                        (result.contains("ES_404")) ? true : false;
            }
        }, null);
    }

    /**
     * The account id is placed in the URL, and each entry of the response is parsed by
     * DownloadParser into the returned list.
     */
    public static void findAllDownloads(final String accountId,
            ResultListener<List<Download>> l) {
        Worker.execute(new Callable<List<Download>>() {
            public List<Download> call() throws Exception {
                return getResultListFieldFromURL(ElrorixAPI.getFindAllDownloadsURL(accountId),
                        new DownloadParser(), false, false, true);
            }
        }, l);
    }
}
