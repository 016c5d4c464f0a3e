/*
 * Builds a User from a Facebook sign-in response, or from its "result" object. Along the way it
 * writes the user's id, email, names, country, token, source and UV link flags into
 * ElrorixApplication. The User is then built partly from those stored values.
 */
package net.elrorix.android.data.parser;

import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the Facebook user JSONObject.
 */
public class FacebookUserParser implements Parser<User> {

    /**
     * Besides building the User, this stores the id, email, names, country, token and UV link
     * flags in ElrorixApplication as side effects. It does so even when the values are empty or
     * null.
     */
    @Override
    public User parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = (jsonResponse.has("result")) ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        String userId = jo.optString("user_id");
        ElrorixApplication.setUserID(userId);

        String email = jo.optString("email");
        ElrorixApplication.setCurrentUserEmail(email);

        // The stored country is only replaced when the response has one; otherwise the previous
        // value stays.
        if (jo.has("country")) {
            ElrorixApplication.setUserCountry(jo.getString("country"));
        }

        String firstname = jo.optString("first_name", null);
        ElrorixApplication.setCurrentUserFirstname(firstname);

        String lastname = jo.optString("last_name", null);
        ElrorixApplication.setCurrentUserLastname(lastname);

        // With "auth_token", the token is stored and the source is {"FB"}. Without it, the source
        // becomes {"FB", "DC2"} and the stored token is left unchanged.
        String[] usersource = { "FB" };
        if ((jo != null) && jo.has("auth_token")) {
            ElrorixApplication.setAuthToken(jo.getString("auth_token"));
        } else {
            usersource = new String[2];
            usersource[0] = "FB";
            usersource[1] = "DC2";
        }

        ElrorixApplication.setUserSource(usersource);

        Locale l = ElrorixApplication.getLocale();
        // The JSON "locale" string is passed whole to new Locale(...) as a language; otherwise the
        // application's current locale is used.
        if (jo != null && jo.has("locale")) {
            l = new Locale(jo.getString("locale"));
        }

        boolean isLinkPrompt = false;
        boolean isUvLinked = false;
        if(jo != null) {
            isLinkPrompt = jo.optBoolean("uv_link_prompt", false);
            ElrorixApplication.setUvLinkPrompt(isLinkPrompt);
            isUvLinked = jo.optBoolean("uv_linked", false);
            ElrorixApplication.setUvLinked(isUvLinked);
        }
        // The token is read back from ElrorixApplication, so this must follow setAuthToken;
        // without a new token, the User gets whatever token was stored before.
        User mUsr = new User(ElrorixApplication.getAuthToken(), email,
                firstname, lastname, userId, usersource, l, isLinkPrompt,
                isUvLinked, null, null, null, null, null);
        if (jo != null && jo.has("warning")) {
            JSONObject warningObj = jo.getJSONObject("warning");
            String errorCode = warningObj.optString("code");
            // optString gives "" for a missing code, so a warning without a code attaches nothing.
            if (!StringHelper.isEmpty(errorCode)) {
                mUsr.setErrorCode(errorCode);
            }
        }
        return mUsr;
    }
}
