/*
 * Builds a VideoAsset from one JSON object by reading four string fields with optString. It never
 * throws on a missing field, and a non-string value such as the number 5 arrives as its text "5".
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.VideoAsset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one trailer entry of "video_asset". Absent fields become "", so VideoAsset.equals can
 * compare them.
 */
public final class VideoAssetParser implements Parser<VideoAsset> {

    @Override
    public VideoAsset parse(JSONObject jsonResponse) throws JSONException {
        return new VideoAsset(jsonResponse.optString("video_asset_type"),
                jsonResponse.optString("video_asset_sub_type"), jsonResponse.optString("url"),
                jsonResponse.optString("thumbnail"));
    }
}
