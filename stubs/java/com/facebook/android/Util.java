// Stand-in for Facebook's old Android SDK Util: parses a response body.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static JSONObject parseJson(String response) throws JSONException {
        // An error body parses as plain JSON here, where the SDK's parseJson throws FacebookError
        // for it.
        return new JSONObject(response);
    }
}
