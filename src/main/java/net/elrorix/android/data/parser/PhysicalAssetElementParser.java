/*
 * Reads one physical asset's ID, audio, standard, DRM framework and encoding version fields into a
 * PhysicalAsset, unwrapping an optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.PhysicalAsset;

import org.json.JSONException;
import org.json.JSONObject;

public class PhysicalAssetElementParser implements Parser<PhysicalAsset> {

    @Override
    public PhysicalAsset parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo =  jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // A missing apid becomes the string "0", while audio and standard become null.
        String apid = jo.optString("apid", "0");
        String audio = jo.optString("audio", null);
        String standard = jo.optString("standard", null);
        // optString without a default gives an empty string for these two keys when they are
        // absent.
        String androidDrmFramework=jo.optString("android_drm_framework");
        String laspencVersion=jo.optString("lasp_encoding_version");

        return new PhysicalAsset(apid, audio, standard, androidDrmFramework,laspencVersion);
    }
}
