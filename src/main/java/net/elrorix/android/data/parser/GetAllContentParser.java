/*
 * Builds the list of ContentLocker items from the response's "available_content_list", unwrapping
 * an optional "result" object first.
 */
package net.elrorix.android.data.parser;

import java.util.List;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.ParserUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetAllContentParser implements Parser<List<ContentLocker>> {
    @Override
    public List<ContentLocker> parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // getJSONArray throws JSONException when the key is missing, so an absent list fails the
        // parse instead of giving an empty list.
        JSONArray ja = jo.getJSONArray("available_content_list");

        // The array is handed to ParserUtils.getFromJSONArray together with a new
        // ContentLockerParser to build the result.
        return ParserUtils.getFromJSONArray(ja, new ContentLockerParser());
    }
}
