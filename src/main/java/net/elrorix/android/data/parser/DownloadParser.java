/*
 * Turns a download answer into a Download. It unwraps "result" when present and lets Gson map the
 * fields by their annotations.
 */
package net.elrorix.android.data.parser;

import com.google.gson.Gson;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a download start answer (or one item of a download list) onto the Gson-annotated Download.
 */
public final class DownloadParser implements Parser<Download> {

    @Override
    public Download parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;
        // A new Gson is built on each call, and the object is turned back into text for it.
        return new Gson().fromJson(jo.toString(), Download.class);
    }
}
