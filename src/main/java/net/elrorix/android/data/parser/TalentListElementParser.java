/*
 * Reads one talent entry's name, role and character name into a TalentListElement, unwrapping an
 * optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.TalentListElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class TalentListElementParser implements Parser<TalentListElement> {

    @Override
    public TalentListElement parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // Each missing field becomes null, for example character_name for a talent who plays no
        // character.
        String name = jo.optString("name", null);
        String role = jo.optString("role", null);
        String characterName = jo.optString("character_name", null);
        return new TalentListElement(name, role, characterName);
    }

}
