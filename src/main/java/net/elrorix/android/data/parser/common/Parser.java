package net.elrorix.android.data.parser.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic JSON to Object parse method.
 *
 * @param <T> the type produced by the parser
 */
public interface Parser<T> {
    /**
     * Implementations may throw JSONException when the object lacks expected fields.
     */
    T parse (JSONObject json) throws JSONException;
}
