/*
 * Builds an Asset from a JSON object, first unwrapping a nested "result" object if one is present,
 * so both a full response and a bare list element parse; a missing type, sub-type, url or locale
 * field becomes null.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Asset;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssetParser implements Parser<Asset> {
    @Override
    public Asset parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jsonObject = jsonResponse;
        if (jsonResponse.has("result") ) {
            jsonObject = jsonResponse.getJSONObject("result");
        } 
        return new Asset(jsonObject.optString("asset_type", null), jsonObject.optString("asset_sub_type", null),
                jsonObject.optString("url", null), jsonObject.optString("locale", null));
    }
}
