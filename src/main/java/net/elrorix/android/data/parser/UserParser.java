/*
 * Parses a user object. When it has a user_id, its fields are copied into ElrorixApplication's
 * signed-in state before the returned User is built. All fields are read first. Optional ones are
 * stored only if the response carried them, so a partial response leaves the earlier country,
 * source, terms countries and language preferences in place. The current user data is saved last,
 * after any warning code is attached.
 */
package net.elrorix.android.data.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.model.flixmodel.UserConsent;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a user of the account endpoints and web view callbacks ("result" if present, else the
 * root). A user with a non-empty user_id is also stored in ElrorixApplication as the signed-in
 * user; a response without auth_token keeps the stored token.
 */
public class UserParser implements Parser<User> {

    @Override
    public User parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        // A missing user_id gives empty text; the checks below treat that as no signed-in user, so
        // nothing is stored.
        String userId = jo.optString("user_id");
        String email = jo.optString("email");
        // The names fall back to null, unlike email and country, which fall back to empty text.
        String firstname = jo.optString("first_name", null);
        String lastname = jo.optString("last_name", null);
        String country = jo.optString("country", "");

        String[] usersource = null;
        JSONArray sourceArr = jo.optJSONArray("user_source");
        if (sourceArr != null) {
            usersource = new String[sourceArr.length()];
            for (int i = 0; i < usersource.length; i++) {
                usersource[i] = sourceArr.getString(i);
            }
        }

        // The app locale is the default. A locale field replaces it, and its whole text is used as
        // the language.
        Locale l = ElrorixApplication.getLocale();
        if (jo.has("locale")) {
            l = new Locale(jo.getString("locale"));
        }

        // "tou_countries_list" is a comma-separated string, as in the web view callbacks.
        List<String> touList = null;
        String tou = jo.optString("tou_countries_list", "");
        if (!StringHelper.isEmpty(tou)) {
            // "US,CA,GB" gives three entries. Spaces are kept, so "US, CA" yields " CA", and
            // Arrays.asList makes the list fixed in size.
            touList = Arrays.asList(tou.split(","));
        }

        List<String> consentKeys = new ArrayList<String>();
        JSONArray consentArr = jo.optJSONArray("user_consents");
        // Consent keys stay an empty list, not null, when the array is absent.
        for (int i = 0; consentArr != null && i < consentArr.length(); i++) {
            consentKeys.add(consentArr.getString(i));
        }

        // Never null: callers walk the list.
        List<UserConsent> gdprConsents = new ArrayList<UserConsent>();
        JSONArray gdprArr = jo.optJSONArray("gdpr_consents");
        if (gdprArr != null) {
            // Gson parses consent dates with this pattern, which has no milliseconds, unlike the
            // offer-date pattern.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ").create();
            // The TypeToken makes Gson build UserConsent objects rather than generic maps.
            gdprConsents = gson.fromJson(gdprArr.toString(),
                    new TypeToken<ArrayList<UserConsent>>(){}.getType());
        }

        String audioPref = jo.optString("audio_language", null);
        String subtitlePref = jo.optString("subtitle_language", null);
        // Both flags default to false. Unlike the preferences, they are always stored for a
        // signed-in user, so a response without them clears them.
        boolean isLinkPrompt = jo.optBoolean("uv_link_prompt", false);
        boolean isUvLinked = jo.optBoolean("uv_linked", false);

        if (!StringHelper.isEmpty(userId)) {
            ElrorixApplication.setUserID(userId);
            ElrorixApplication.setCurrentUserEmail(email);
            ElrorixApplication.setCurrentUserFirstname(firstname);
            ElrorixApplication.setCurrentUserLastname(lastname);
            // Checked with has, so that a response without country does not overwrite the stored
            // one with the empty default.
            if (jo.has("country")) {
                ElrorixApplication.setUserCountry(country);
            }
            if (jo.has("auth_token")) {
                ElrorixApplication.setAuthToken(jo.getString("auth_token"));
            }
            if (usersource != null) {
                ElrorixApplication.setUserSource(usersource);
            }
            if (touList != null) {
                // touList is non-null only when tou_countries_list had text.
                ElrorixApplication.setUserTou(touList.toArray(new String[touList.size()]));
            }
            if (audioPref != null) {
                ElrorixApplication.setGlobalAudioPref(audioPref);
            }
            if (subtitlePref != null) {
                ElrorixApplication.setGlobalSubtitlePref(subtitlePref);
            }
            ElrorixApplication.setUvLinkPrompt(isLinkPrompt);
            ElrorixApplication.setUvLinked(isUvLinked);
        }

        // The token is the stored one: this response's token if it was stored just above,
        // otherwise the token already held.
        User user = new User(ElrorixApplication.getAuthToken(), email, firstname, lastname,
                userId, country, jo.optString("dob", null), usersource, l, isLinkPrompt,
                isUvLinked, touList, jo.optString("uv_primary_email", null), audioPref,
                subtitlePref, consentKeys).withUserGdprConsentList(gdprConsents);
        if (jo.has("warning")) {
            // A warning, if present, must be an object, or getJSONObject throws; an empty code is
            // ignored.
            String errorCode = jo.getJSONObject("warning").optString("code");
            if (!StringHelper.isEmpty(errorCode)) {
                user.setErrorCode(errorCode);
            }
        }
        if (!StringHelper.isEmpty(userId)) {
            // Stored after the warning code is set, so the saved user carries that code.
            ElrorixApplication.setCurrentUserData(user);
        }
        return user;
    }
}
