/*
 * Reads one subtitle entry's language and URL into a ContentLocker.ContentSubtitle, unwrapping an
 * optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ContentLocker;

import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleURLsElementParser implements Parser<ContentLocker.ContentSubtitle>{

    @Override
    public ContentLocker.ContentSubtitle parse(JSONObject jsonResponse) throws JSONException {
        ContentLocker.ContentSubtitle subtitle = null;

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        String subLang = jo.optString("language", null);
        String subFullUrl = jo.optString("url", "");

        // Returns null when "language" is missing. A missing url still gives a subtitle, with an
        // empty URL.
        if( subLang != null )
            subtitle = new ContentLocker.ContentSubtitle(subLang, subFullUrl);

        return subtitle;
    }
}
