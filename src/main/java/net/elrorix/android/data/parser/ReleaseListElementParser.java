/*
 * Reads one release entry's type, date and runtime fields plus its locale into a
 * ReleaseListElement, unwrapping an optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ReleaseListElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseListElementParser implements Parser<ReleaseListElement> {


    @Override
    public ReleaseListElement parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // Dates and runtimes are kept as raw strings, not parsed, and are null when absent.
        String releaseType = jo.optString("release_type", null);
        String releaseDate = jo.optString("release_date", null);
        String runtime = jo.optString("runtime", null);
        String runtimeHrs = jo.optString("runtime_in_hrs", null);
        String runtimeMin = jo.optString("runtime_in_minutes", null);
        // Unlike the fields above, a missing locale becomes an empty string.
        String locale=jo.optString("locale", "");
        return new ReleaseListElement(releaseType, releaseDate, runtime, runtimeHrs, runtimeMin,locale);
    }

}
