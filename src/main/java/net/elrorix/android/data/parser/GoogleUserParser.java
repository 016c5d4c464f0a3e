package net.elrorix.android.data.parser;

import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides building the User, this stores the signed-in user's fields in ElrorixApplication as a
 * side effect.
 */
public class GoogleUserParser implements Parser<User> {

    @Override
    public User parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        String userId = jo.optString("user_id");
        ElrorixApplication.setUserID(userId);

        String email = jo.optString("email");
        ElrorixApplication.setCurrentUserEmail(email);

        // The stored country changes only when the key is present; otherwise the earlier value
        // stays.
        if( jo.has("country") )
            ElrorixApplication.setUserCountry(jo.getString("country"));


        String firstname = jo.optString("first_name", null);
        ElrorixApplication.setCurrentUserFirstname(firstname);
        String lastname = jo.optString("last_name", null);
        ElrorixApplication.setCurrentUserLastname(lastname);

        String[] usersource = new String[] { "GOOGLE_PLUS" };

        // not sure what this case is for
        if (jo != null && jo.has("auth_token")) {
            String authToken = jo.getString("auth_token");
            ElrorixApplication.setAuthToken(authToken);
            usersource = new String[] { "GOOGLE_PLUS" };
        } else {
            usersource = new String[] { "GOOGLE_PLUS", "DC2" };
        }

        ElrorixApplication.setUserSource(usersource);


        Locale locale = ElrorixApplication.getLocale();
        if (jo != null && jo.has("locale")) {
            final String localeString = jo.getString("locale");
            // The whole string becomes the language argument; it is not split at "_" as in
            // GeoParser.
            locale = new Locale(localeString);
        }

        boolean uvLinkPrompt = false;
        boolean uvLinked = false;
        if (jo != null) {
            uvLinkPrompt = jo.optBoolean("uv_link_prompt", false);
            ElrorixApplication.setUvLinkPrompt(uvLinkPrompt);
            uvLinked = jo.optBoolean("uv_linked", false);
            ElrorixApplication.setUvLinked(uvLinked);
        }


        // The token is read back from ElrorixApplication, so it is either the one just set or an
        // earlier one.
        User user = new User(ElrorixApplication.getAuthToken(), email, firstname,
                lastname, userId, usersource, locale, uvLinkPrompt, uvLinked,
                null, null, null, null, null);
        // As in FacebookUserParser, a non-empty warning code (DC_123: not registered yet) is set
        // on the user.
        JSONObject warning = jo.optJSONObject("warning");
        if (warning != null && !StringHelper.isEmpty(warning.optString("code"))) {
            user.setErrorCode(warning.optString("code"));
        }
        return user;
    }
}
