/*
 * Turns a title offer response into a TitleOfferContent in one pass over the JSON. Assets,
 * trailers, review scores and next-gen metadata are each read into locals first. Missing parts
 * fall back to empty lists, -1 scores, UNKNOWN icons or null. Each offer date is parsed on its own
 * by parseDate, so one bad date never fails the whole parse.
 */
package net.elrorix.android.data.parser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.model.flixmodel.VideoAsset;
import net.elrorix.android.util.ParserUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one title offer ("result" if present, else the root). Scores, posters, trailers and
 * next-gen metadata use the same keys as a locker item; the offer dates use the catalogue's
 * system_time pattern.
 */
public class TitleOfferParser implements Parser<TitleOfferContent> {

    @Override
    public TitleOfferContent parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        List<Asset> assets = new ArrayList<Asset>();
        JSONArray ja = jo.optJSONArray("asset_list");
        // When asset_list is absent, the list stays empty rather than null.
        if (ja != null) {
            assets = ParserUtils.getFromJSONArray(ja, new AssetParser());
        }
        List<VideoAsset> trailers = new ArrayList<VideoAsset>();
        ja = jo.optJSONArray("video_asset");
        VideoAssetParser vap = new VideoAssetParser();
        // A missing video_asset array leaves trailers empty. Every entry must be an object, or
        // getJSONObject throws JSONException.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            trailers.add(vap.parse(ja.getJSONObject(i)));
        }

        // A nested review summary wins over the flat keys, as for locker items.
        JSONObject critic = jo.optJSONObject("critic_review_summary");
        JSONObject fan = jo.optJSONObject("user_review_summary");
        // With critic_review_summary {"score":87}, tomatoScore is 87 even if rot_tom_score is also
        // present. A nested summary with no score gives -1 without falling back to the flat key.
        int tomatoScore = critic != null ? critic.optInt("score", -1) : jo.optInt("rot_tom_score", -1);
        int fanScore = fan != null ? fan.optInt("score", -1) : jo.optInt("fan_score", -1);
        // Both icons default to UNKNOWN, which the icon enums' parseString receives unchanged.
        String criticIcon = critic != null ? critic.optString("freshness_icon", "UNKNOWN")
                : jo.optString("freshness_icon", "UNKNOWN");
        String fanIcon = fan != null ? fan.optString("fan_icon", "UNKNOWN")
                : jo.optString("fan_icon", "UNKNOWN");

        String manifest = null;
        String appData = null;
        String cpeStyle = null;
        ja = jo.optJSONArray("nextgen_metadata_list");
        // When a type appears more than once, the last value wins; unknown types are skipped.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            JSONObject obj = ja.getJSONObject(i);
            String type = obj.optString("type");
            if ("MANIFEST".equals(type)) {
                // The null fallback leaves a field null when its entry has no value.
                manifest = obj.optString("value", null);
            } else if ("APPDATA".equals(type)) {
                appData = obj.optString("value", null);
            } else if ("CPESTYLE".equals(type)) {
                cpeStyle = obj.optString("value", null);
            }
        }

        // cid and flx_movie_id default to "0", type to FEATURE and rights_type to DC when missing.
        return new TitleOfferContent(jo.optString("cid", "0"), jo.optString("flx_movie_id", "0"),
                jo.optString("guid", null), jo.optString("name", ""),
                jo.optString("type", ElrorixContent.ContentType.FEATURE.toString()),
                jo.optString("rights_type", ContentLocker.RightsType.DC.toString()),
                jo.optString("short_synopsis", ""), jo.optString("long_synopsis", ""), assets,
                tomatoScore, fanScore, trailers, parseDate(jo, "offer_release_date"),
                parseDate(jo, "offer_start_date"), parseDate(jo, "offer_end_date"),
                parseDate(jo, "offer_display_start_date"), parseDate(jo, "offer_display_end_date"),
                ElrorixContent.CriticScoreIcon.parseString(criticIcon),
                ElrorixContent.FanScoreIcon.parseString(fanIcon), manifest, appData, cpeStyle);
    }

    /** Null when the key is absent or does not match the pattern. */
    private static Date parseDate(JSONObject jo, String key) {
        try {
            // A new SimpleDateFormat is built per call. Text must be yyyy-MM-ddTHH:mm:ss.SSS
            // followed by a zone such as -0700. A missing key gives empty text, which throws, so
            // the method returns null.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(jo.optString(key));
        } catch (Exception e) {
            return null;
        }
    }
}
