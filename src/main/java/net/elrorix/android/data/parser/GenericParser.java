package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that simply returns true as a generic handler for a successful REST call
 *
 */
public class GenericParser implements Parser<Boolean> {

    /**
     * Ignores the body; any response that reaches this parser yields true.
     */
    @Override
    public Boolean parse(JSONObject jsonResponse) throws JSONException {

        return true;
    }
}
