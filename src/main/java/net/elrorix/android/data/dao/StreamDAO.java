/*
 * Builds requests for the streaming endpoints: starting, renewing and stopping a stream, saving a
 * playback bookmark, ticking the rental clock, listing streams and posting a license
 * acknowledgement. Each call runs on Worker; updateBookmark and tickRentalClock pass a null
 * listener, so their callers get no result. The two shorter streamStart overloads delegate to the
 * full one with a null encoding profile and the drm type "wvn_asset". lastStreamingStartResponse
 * is the only shared state: a static, pretty-printed copy of a start response, written and read
 * through its two accessors.
 */
package net.elrorix.android.data.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.StreamParser;
import net.elrorix.android.fragment.CollectionRentalFragment;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.Stream;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONObject;

public final class StreamDAO extends AbstractDAO {

    /**
     * Stays null until setLastStreamingStartResponse runs; it is shared by all callers, and each
     * call replaces the previous value.
     */
    private static String lastStreamingStartResponse;

    public static void streamStart(final ContentLocker locker, final ContentLocker.Lasp forceLasp,
            final PhysicalAsset.Definition def, final String androidDrm, final String audioLang,
            ResultListener<Stream> l) {
        // A null wbAssetProfile makes the full overload take the WB asset profile from the
        // locker's availability for the audio language.
        streamStart(locker, forceLasp, def, androidDrm, null, audioLang,
                "wvn_asset", null, l);
    }

    /*
     * Passes an explicit WB asset profile instead of the locker's availability.
     */
    public static void streamStart(final ContentLocker locker, final ContentLocker.Lasp forceLasp,
            final PhysicalAsset.Definition def, final String androidDrm,
            final String audioLang, PhysicalAsset.Definition wbAssetProfile, ResultListener<Stream> l) {
        streamStart(locker, forceLasp, def, androidDrm, null, audioLang,
                "wvn_asset", wbAssetProfile, l);
    }

    public static void streamStart(final ContentLocker locker, final ContentLocker.Lasp forceLasp,
            final PhysicalAsset.Definition def, final String androidDrm,
            final String encodingProfile, final String audioLang,
            final String drmType, final PhysicalAsset.Definition wbAssetProfile, ResultListener<Stream> l) {
        // The request is skipped when Sonic is forced and the locker has no pass id; in that case
        // the listener is never called. A null forceLasp passes this check, because
        // SONIC.equals(null) is false.
        if (!ContentLocker.Lasp.SONIC.equals(forceLasp) || !StringHelper.isEmpty(locker.getRMHPassId())) {
            Worker.execute(new Callable<Stream>() {
                public Stream call() throws Exception {
                    JSONObject json = new JSONObject();
                    json.put("rights_id", locker.getRightsId());

                    if (!StringHelper.isEmpty(locker.getRMHPassId()) && !"0".equals(locker.getRMHPassId())) {
                        json.put("rmh_pass_id", locker.getRMHPassId());
                    }

                    if (!ElrorixApplication.getServerFallback()) {
                        json.put("fall_back_required", "false");
                    }

                    // a lasp forced in the application overrides the requested one
                    if (!ContentLocker.Lasp.UNKNOWN.equals(ElrorixApplication.getForcedLasp())) {
                        json.put("lasp", ElrorixApplication.getForcedLasp().toString());
                    } else if ((forceLasp != null) && !ContentLocker.Lasp.UNKNOWN.equals(forceLasp)) {
                        json.put("lasp", forceLasp.toString());
                    }

                    if (wbAssetProfile == null) {
                        json.put("wb_asset_profile", locker.getLaspAvailability(0, audioLang));
                    } else {
                        json.put("wb_asset_profile", wbAssetProfile);
                    }

                    if (!StringHelper.isEmpty(audioLang)) {
                        json.put("audio", audioLang);
                    }
                    json.put("cid", locker.getContentId());

                    PhysicalAsset.Definition profile;
                    if (def != null) {
                        profile = def;
                    } else {
                        profile = PhysicalAsset.Definition.SD;
                    }
                    json.put("media_profile", profile);

                    JSONObject clientInfo = new JSONObject();
                    // androidDrm must not be null, since equals is called on it. The value
                    // "CHROMECAST" is sent as device_type instead of as the DRM framework.
                    if (androidDrm.equals("CHROMECAST")) {
                        clientInfo.put("device_type", androidDrm);
                    } else {
                        clientInfo.put("android_drm_framework", androidDrm);
                    }
                    if (!StringHelper.isEmpty(encodingProfile)) {
                        clientInfo.put("encoding_profile", encodingProfile);
                    }
                    json.put("client_info", clientInfo);

                    Stream stream;
                    // Any exception from the first POST triggers exactly one retry with the same
                    // body minus wb_asset_profile; if the retry also fails, its exception leaves
                    // call().
                    try {
                        stream = getResultFromPOST(ElrorixAPI.getStartStreamURL(), new StreamParser(),
                                json, true);
                    } catch (Exception e) {
                        // retry without wb_asset_profile
                        json.remove("wb_asset_profile");
                        stream = getResultFromPOST(ElrorixAPI.getStartStreamURL(), new StreamParser(),
                                json, true);
                    }

                    if (null != stream) {
                        // Sorts the list in place with natural String order, which is
                        // case-sensitive; it assumes every subtitle has a non-null display
                        // language.
                        if ((stream.subtitleList != null) && (stream.subtitleList.size() > 0)) {
                            // sort subtitles by display language
                            Collections.sort(stream.subtitleList, new Comparator<ContentLocker.ContentSubtitle>() {
                                public int compare(ContentLocker.ContentSubtitle lhs, ContentLocker.ContentSubtitle rhs) {
                                    return lhs.getSubtitleDisplayLanguage().compareTo(rhs.getSubtitleDisplayLanguage());
                                }
                            });
                        }

                    }
                    return stream;
                }
            }, l);
        }
    }

    /**
     * Round-trips the org.json object through its text form into a Gson tree, so the stored copy
     * is indented JSON meant for display rather than the compact original.
     */
    public static void setLastStreamingStartResponse(JSONObject jsonObject) {
        JsonParser parser = new JsonParser();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonElement el = parser.parse(jsonObject.toString());
        lastStreamingStartResponse = gson.toJson(el);
    }

    public static String getLastStreamingStartResponse() {
        return lastStreamingStartResponse;
    }

    /**
     * The stream id is placed in the renew URL, and the response field is parsed by StreamParser
     * into the returned Stream.
     */
    public static void streamRenew(final String streamId, ResultListener<Stream> l) {
        Worker.execute(new Callable<Stream>() {
            public Stream call() throws Exception {
                ElrorixLogger.d("FlxApi", "StreamDAO.streamRenew");
                return getResultFieldFromURL(ElrorixAPI.getRenewStreamURL(streamId),
                        new StreamParser(), false, false, true);
            }
        }, l);
    }

    public static void streamDelete(final String streamId, final int playPosition,
            final String lasp, ResultListener<Boolean> l) {
        Worker.execute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject json = new JSONObject();
                // When lasp is null, org.json's put removes the key instead of storing a null, so
                // the request goes out without lasp.
                json.put("lasp", lasp);
                json.put("play_position", playPosition);
                json.put("stream_id", streamId);

                String result = HttpHelper.postJSONToUrl(ElrorixAPI.getStopStreamURL(), json, true);
                ElrorixLogger.d("FlxApi", "StreamDAO.streamDelete: stopping stream. streamId="
                        + streamId + ", playPosition=" + playPosition + "," + result);
                // Only the exact text "success":true counts; unlike downloadDelete, an ES_404
                // response is reported as failure.
                return (result.contains("\"success\":true")) ? true : false;
            }
        }, l);
    }

    /**
     * An empty rightsId sends nothing. The pass id is sent whenever it is non-empty, including the
     * value "0", which streamStart leaves out.
     */
    public static void updateBookmark(final String rightsId, final String rmhPassId, final String activeLasp, final int playPosition) {
        if (!StringHelper.isEmpty(rightsId)) {
            Worker.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    JSONObject json = new JSONObject();
                    json.put("rights_id", rightsId);
                    if (!StringHelper.isEmpty(rmhPassId)) {
                        json.put("rmh_pass_id", rmhPassId);
                    }

                    json.put("play_back_position", playPosition);

                    String result = HttpHelper.postJSONToUrl(ElrorixAPI.getUpdateStreamingBookmarkURL(), json, true);
                    ElrorixLogger.d("FlxApi", "StreamDAO.updateBookmark: rightsId =" + rightsId + ", play_back_position="
                            + playPosition + "," + result);
                    return (result.contains("\"success\":true")) ? true : false;
                }
            }, null);
        }
    }

    public static void tickRentalClock(final String rightsId) {
        if (!StringHelper.isEmpty(rightsId)) {
            Worker.execute(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    JSONObject json = new JSONObject();
                    json.put("rights_id", rightsId);
                    String result = HttpHelper.postJSONToUrl(ElrorixAPI.getTickRentalClockURL(), json, true);
                    Boolean success = false;
                    if (result.contains("\"success\":true")) {
                        success = true;
                        // A successful tick marks the rental collection screen for a refresh, so
                        // it reloads the rental locker the next time it checks that flag.
                        CollectionRentalFragment.setRefreshRentalLocker(true);
                    }
                    return success;
                }
            }, null);
        }
    }

    public static void findAllStreams(ResultListener<List<Stream>> l) {
        Worker.execute(new Callable<List<Stream>>() {
            public List<Stream> call() throws Exception {
                return getResultListFieldFromURL(ElrorixAPI.getFindAllStreamsURL(),
                        new StreamParser(), false, false, true);
            }
        }, l);
    }

    /**
     * The caller supplies both the acknowledgement server URL and the body, and the listener gets
     * true once postToUrl returns without throwing.
     */
    public static void sonicAckLicense(final String ackServerUrl, final String customData, ResultListener<Boolean> l) {
        Worker.execute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                postToUrl(ackServerUrl, customData);
                return true;
            }
        }, l);
    }

}
