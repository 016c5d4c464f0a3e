/*
 * Reads one rating entry's name, description, rating board and display name into a
 * RatingListElement, unwrapping an optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.RatingListElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class RatingListElementParser implements
        Parser<RatingListElement> {

    @Override
    public RatingListElement parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // Each missing field becomes null rather than an empty string, so callers must check for
        // null.
        String name = jo.optString("name", null);
        String description = jo.optString("description", null);
        String ratingBoard = jo.optString("rating_board", null);
        String display_name = jo.optString("display_name", null);
        return new RatingListElement(name, description, ratingBoard, display_name);
    }

}
