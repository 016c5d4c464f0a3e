/*
 * Turns the response's "locale" string into a java.util.Locale.
 */
package net.elrorix.android.data.parser;

import java.util.Locale;

import net.elrorix.android.data.parser.common.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoParser implements Parser<Locale> {
    private static final String LOCALE = "locale";

    @Override
    public Locale parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        // A value like "en_US" splits into language "en" and country "US". A value with no
        // underscore throws ArrayIndexOutOfBoundsException at l[1].
        String[] l = jo.getString(LOCALE).split("_");
        return new Locale(l[0], l[1]);
    }
}
