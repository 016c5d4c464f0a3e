/*
 * Reads one genre entry's "type", unwrapping an optional "result" object, and wraps it in a
 * GenreListElement.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.GenreListElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenreListElementParser implements
        Parser<GenreListElement> {

    @Override
    public GenreListElement parse(JSONObject jsonResponse)
            throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        // A missing type gives null instead of an empty string.
        String type = jo.optString("type", null);
        return new GenreListElement(type);
    }

}
