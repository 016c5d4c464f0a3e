/*
 * Wraps the app's user-account server calls, such as login, profile and preference updates,
 * password reset, consent, geo-IP and sync-status lookups, as static methods on top of
 * AbstractDAO's request helpers. Each method builds a JSONObject body, sends it as a GET, POST or
 * PUT with a parser suited to the reply, and gets back a User, Boolean or String. Login methods
 * return their result directly to the caller, who therefore owns threading. The update and lookup
 * methods run their request on Worker and report through a ResultListener. GeoIPCheckParser also
 * writes the country it finds into ElrorixApplication state.
 */
package net.elrorix.android.data.dao;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.FacebookUserParser;
import net.elrorix.android.data.parser.GenericParser;
import net.elrorix.android.data.parser.GoogleUserParser;
import net.elrorix.android.data.parser.UVSyncStatusParser;
import net.elrorix.android.data.parser.UserParser;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.model.flixmodel.UserConsent;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDao extends AbstractDAO {

    /**
     * Runs on Worker and reports true to the listener when at least one consent in the current
     * user's GDPR list is marked required but not granted. An empty list yields false.
     */
    public static void isConsentRequiredOnAppLoad(final ResultListener<Boolean> resultListener) {
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                User currentUser;
                boolean isConsentRequired = false;
                // Without a login the user is looked up anonymously by device, so the Device-Id
                // header identifies the caller and shouldAuth is false. A logged-in user is
                // fetched through the normal find URL with shouldAuth true.
                if (!ElrorixApplication.isLoggedin()) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Device-Id", ElrorixApplication.getDeviceID());
                    currentUser = getResultFromGET(ElrorixAPI.getUserFindAnonymousURL(),
                            new UserParser(), null, false, headers);
                } else {
                    currentUser = getResultFromGET(ElrorixAPI.getUserFindURL(false), new UserParser(),
                            null, true);
                }

                // The loop does not stop at the first match, but the result is the same because
                // the flag only ever turns from false to true.
                for (UserConsent uc : currentUser.getUserGdprConsentList()) {
                    if (uc.getIsRequired() && !uc.getIsConsentGranted()) {
                        isConsentRequired = true;
                    }
                }
                return isConsentRequired;
            }
        }, resultListener);
    }

    /**
     * Runs the request on the calling thread and returns the parsed User, or throws DaoException
     * if the body cannot be built or the request fails.
     */
    public static User login(String username, String password, boolean consentsAccepted)
            throws DaoException {
        JSONObject json = new JSONObject();
        try {
            json.put("email", username);
            json.put("password", password);
            // The session is requested for 365 days. The same device, locale and version fields
            // are repeated by every login variant in this class.
            json.put("expire_in_days", 365);
            json.put("locale", Localizer.getLocale().toString());
            json.put("udid", ElrorixApplication.getDeviceID());
            json.put("client_type", F.CLIENT_TYPE_RESULT);
            json.put("device_type", Build.MODEL + " " + F.API_LEVEL);
            json.put("language", Localizer.getLocale().getLanguage());
            json.put("client_version", ElrorixApplication.getVersionName() + " "
                    + ElrorixApplication.getVersionCode());
            // Both opt-in flags are sent together and only when the caller passes true. When it
            // passes false the keys are left out entirely rather than sent as false.
            if (consentsAccepted) {
                json.put("wb_terms_opt_in", true);
                json.put("wb_privacy_opt_in", true);
            }
        } catch (JSONException e) {
            throw DaoException.create(e);
        }
        // shouldAuth is false because this call is what establishes the session.
        User response = getResultFromPOST(ElrorixAPI.getUserLoginURL(), new UserParser(), json,
                false);
        return response;
    }

    /**
     * Uses the same login URL as login(), but the identity comes from a Elrorix id and auth
     * token. No consent flags are ever sent from here.
     */
    public static User loginWithUSElrorixInfo(String flixUserId, String flixAuthToken)
            throws DaoException {
        // The body mirrors login() but puts the Elrorix id and auth token where the email and
        // password would be.
        JSONObject json = new JSONObject();
        try {
            json.put("elrorix_auth_token", flixAuthToken);
            json.put("elrorix_id", flixUserId);
            json.put("expire_in_days", 365);
            json.put("locale", Localizer.getLocale().toString());
            json.put("udid", ElrorixApplication.getDeviceID());
            json.put("client_type", F.CLIENT_TYPE_RESULT);
            json.put("device_type", Build.MODEL + " " + F.API_LEVEL);
            json.put("language", Localizer.getLocale().getLanguage());
            json.put("client_version", ElrorixApplication.getVersionName() + " "
                    + ElrorixApplication.getVersionCode());
        } catch (JSONException e) {
            throw DaoException.create(e);
        }
        User response = getResultFromPOST(ElrorixAPI.getUserLoginURL(), new UserParser(), json,
                false);
        return response;
    }

    /**
     * Uses the Facebook login URL and FacebookUserParser, but otherwise sends the same device,
     * locale and consent fields as login().
     */
    public static User loginFBUser(String fb_id, String access_token, boolean consentsAccepted)
            throws DaoException {
        JSONObject json = new JSONObject();
        try {
            json.put("fb_user_id", fb_id);
            json.put("fb_access_token", access_token);
            json.put("expire_in_days", 365);
            json.put("locale", Localizer.getLocale().toString());
            json.put("udid", ElrorixApplication.getDeviceID());
            json.put("client_type", F.CLIENT_TYPE_RESULT);
            json.put("device_type", Build.MODEL + " " + F.API_LEVEL);
            json.put("language", Localizer.getLocale().getLanguage());
            json.put("client_version", ElrorixApplication.getVersionName() + " "
                    + ElrorixApplication.getVersionCode());
            if (consentsAccepted) {
                json.put("wb_terms_opt_in", true);
                json.put("wb_privacy_opt_in", true);
            }
        } catch (JSONException e) {
            throw DaoException.create(e);
        }
        User response = getResultFromPOST(ElrorixAPI.getFBUserLoginURL(), new FacebookUserParser(),
                json, false);
        return response;
    }

    /**
     * The Facebook id is read from ElrorixApplication rather than passed in, so it must already be
     * stored before this runs. Only the access token comes from the caller.
     */
    public static User linkUserWithFB(String access_token) throws DaoException {
        JSONObject json = new JSONObject();
        try {
            json.put("fb_user_id", ElrorixApplication.getFacebookId());
            json.put("fb_access_token", access_token);
        } catch (JSONException e) {
            throw DaoException.create(e);
        }
        // Unlike the login calls, this passes true for shouldAuth.
        User response = getResultFromPOST(ElrorixAPI.getLinkFBURL(), new FacebookUserParser(),
                json, true);
        return response;
    }

    /**
     * Mirrors loginFBUser with Google fields, the Google login URL and GoogleUserParser.
     */
    public static User loginGoogleUser(String id, String access_token, boolean consentsAccepted)
            throws DaoException {
        JSONObject json = new JSONObject();
        try {
            json.put("google_id", id);
            json.put("google_access_token", access_token);
            json.put("expire_in_days", 365);
            json.put("locale", Localizer.getLocale().toString());
            json.put("udid", ElrorixApplication.getDeviceID());
            json.put("client_type", F.CLIENT_TYPE_RESULT);
            json.put("device_type", Build.MODEL + " " + F.API_LEVEL);
            json.put("language", Localizer.getLocale().getLanguage());
            json.put("client_version", ElrorixApplication.getVersionName() + " "
                    + ElrorixApplication.getVersionCode());
            if (consentsAccepted) {
                json.put("wb_terms_opt_in", true);
                json.put("wb_privacy_opt_in", true);
            }
        } catch (JSONException e) {
            throw DaoException.create(e);
        }
        User response = getResultFromPOST(ElrorixAPI.getGoogleUserLoginURL(),
                new GoogleUserParser(), json, false);
        return response;
    }

    /**
     * uvDetails only selects the variant of the find URL. The body is an empty JSONObject, where
     * isConsentRequiredOnAppLoad passes null.
     */
    public static User getUserDetail(boolean uvDetails) throws DaoException {
        JSONObject json = new JSONObject();
        User response = getResultFromGET(ElrorixAPI.getUserFindURL(uvDetails), new UserParser(),
                json, true);
        return response;
    }

    public static void updateUserInfo(final String newFirstname,
                                      final String newLastname,
                                      final String newEmailAddress,
                                      ResultListener<User> resultListener) {
        Worker.execute(new Callable<User>() {
            @Override
            public User call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    // Names are URL-encoded before being put in the JSON, so "Ann Lee" is sent as
                    // "Ann+Lee". The email is sent as given.
                    json.put("first_name", URLEncoder.encode(newFirstname, "UTF-8"));
                    json.put("last_name", URLEncoder.encode(newLastname, "UTF-8"));
                    json.put("email", newEmailAddress);
                } catch (JSONException e) {
                    throw DaoException.create(e);
                } catch (UnsupportedEncodingException ue) {
                    throw DaoException.create(ue);
                }
                User updatedUser = getResultFromPOST(ElrorixAPI.getUserUpdateURL(),
                        new UserParser(), json, true);
                return updatedUser;
            }
        }, resultListener);
    }

    public static void updateUserPassword(final String oldPassword,
                                          final String password,
                                          ResultListener<User> resultListener) {
        Worker.execute(new Callable<User>() {
            @Override
            public User call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    // Both passwords are URL-encoded, e.g. "p&ss" becomes "p%26ss".
                    json.put("old_password", URLEncoder.encode(oldPassword, "UTF-8"));
                    json.put("password", URLEncoder.encode(password, "UTF-8"));
                } catch (JSONException e) {
                    throw DaoException.create(e);
                } catch (UnsupportedEncodingException ue) {
                    throw DaoException.create(ue);
                }
                User updatedUser = getResultFromPOST(ElrorixAPI.getUserUpdatePasswordURL(),
                        new UserParser(), json, true);
                return updatedUser;
            }
        }, resultListener);
    }

    public static void resetUserPassword(final String userEmail,
                                         ResultListener<Boolean> resultListener) {
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    json.put("email", userEmail);
                } catch (JSONException e) {
                    throw DaoException.create(e);
                }
                // No authentication is requested, since the user asking for a reset is not signed
                // in. GenericParser turns the reply into the Boolean reported to the listener.
                Boolean success = getResultFromPOST(ElrorixAPI.getUserResetPasswordURL(),
                        new GenericParser(), json, false);
                return success;
            }
        }, resultListener);
    }

    /**
     * Posts to the same update URL as updateUserInfo, with names encoded the same way, but sends
     * the universal_opt_in flag instead of an email.
     */
    public static void updateUserInfoWithNBCOptin(final String newFirstname,
                                                  final String newLastname,
                                                  final boolean universalOptin,
                                                  ResultListener<User> resultListener) {
        Worker.execute(new Callable<User>() {
            @Override
            public User call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    json.put("first_name", URLEncoder.encode(newFirstname, "UTF-8"));
                    json.put("last_name", URLEncoder.encode(newLastname, "UTF-8"));
                    json.put("universal_opt_in", universalOptin);
                } catch (JSONException e) {
                    throw DaoException.create(e);
                } catch (UnsupportedEncodingException ue) {
                    throw DaoException.create(ue);
                }
                User updatedUser = getResultFromPOST(ElrorixAPI.getUserUpdateURL(),
                        new UserParser(), json, true);
                return updatedUser;
            }
        }, resultListener);
    }

    /**
     * Also posts to the general user-update URL. The language values are sent unencoded and apply
     * account-wide.
     */
    public static void updateUserGlobalAudioSubtitlePref(final String audioPref,
                                                         final String subtitlePref,
                                                         ResultListener<User> resultListener) {
        Worker.execute(new Callable<User>() {
            @Override
            public User call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    json.put("audio_language", audioPref);
                    json.put("subtitle_language", subtitlePref);
                } catch (JSONException e) {
                    throw DaoException.create(e);
                }
                User updatedUser = getResultFromPOST(ElrorixAPI.getUserUpdateURL(),
                        new UserParser(), json, true);
                return updatedUser;
            }
        }, resultListener);
    }

    /**
     * Differs from the global preference call by using PUT to a URL built from rightsId and by
     * returning only a success Boolean instead of a User.
     */
    public static void updateUserContentMediaPref(final String rightsId,
                                                  final String audioPref,
                                                  final String subtitlePref,
                                                  ResultListener<Boolean> resultListener) {
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject json = new JSONObject();
                try {
                    json.put("audio_language", audioPref);
                    json.put("subtitle_language", subtitlePref);
                } catch (JSONException e) {
                    throw DaoException.create(e);
                }
                Boolean success = getResultFromPUT(ElrorixAPI.getUserContentMediaPrefURL(rightsId),
                        new GenericParser(), json, true);
                return success;
            }
        }, resultListener);
    }

    public static void checkGeoIP(ResultListener<String> resultListener) {
        Worker.execute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // No authentication is sent. GeoIPCheckParser both extracts the country and
                // updates app state as a side effect of parsing.
                String countryCode = getResultFromGET(ElrorixAPI.getGeoIPCheckURL(),
                        new GeoIPCheckParser(), null, false);
                return countryCode;
            }
        }, resultListener);
    }

    /**
     * UVSyncStatusParser reduces the authenticated reply to a Boolean for the listener.
     */
    public static void getUserSyncStatus(ResultListener<Boolean> resultListener) {
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return getResultFromGET(ElrorixAPI.getUserSyncStatusURL(),
                        new UVSyncStatusParser(), null, true);
            }
        }, resultListener);
    }

    /**
     * Reads the "country" field from a reply that may be wrapped in a "result" object or may be
     * the bare object itself.
     */
    private static class GeoIPCheckParser implements Parser<String> {

        @Override
        public String parse(JSONObject jsonResponse) throws JSONException {
            String countryCode;
            JSONObject result = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") :
                    jsonResponse;
            // getString throws JSONException when "country" is missing, so that reply fails
            // instead of returning null.
            countryCode = result.getString("country");
            // "XX" marks an unknown country
            if (!StringHelper.isEmpty(countryCode) && !countryCode.equalsIgnoreCase("XX")) {
                // Only a real code is stored and triggers a reset of the startup activity's
                // drawer. The raw value, including "XX", is still returned to the caller.
                ElrorixApplication.setClientCountryCode(countryCode);
                AbstractStartupActivity.getInstance().resetDrawer();
            }
            return countryCode;
        }
    }
}
