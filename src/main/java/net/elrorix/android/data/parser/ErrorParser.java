/*
 * Reads the "code" of an error response, or of its "result" object, into a DCErrorCode.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.DCErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a json object and returns a DCErrorCode object.
 */
public final class ErrorParser implements Parser<DCErrorCode> {

    @Override
    public DCErrorCode parse(JSONObject jsonResponse) throws JSONException {
        JSONObject json = jsonResponse.has("result") ? jsonResponse.getJSONObject("result")
                : jsonResponse;
        // A missing code is passed on as null rather than as an empty string.
        return new DCErrorCode(json.optString("code", null));
    }

}
