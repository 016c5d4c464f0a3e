/*
 * Models a signed-in account: identity, auth token, locale, link flags, playback language
 * preferences and consent keys. Both constructors normalise input the same way, defaulting an
 * empty source list to DC2 and copying the terms-of-use country list, but only the first parses a
 * birth date and sets a country. The isX and canChangePassword checks all read the user_source
 * array, so their answers depend on which sources the account lists. Every field is fixed at
 * construction except the GDPR consent list, which withUserGdprConsentList attaches afterwards.
 */
package net.elrorix.android.model.flixmodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class User extends ElrorixData {
    private final String auth_token;
    private final String email;
    private final String first_name;
    private final String last_name;
    private final String user_id;
    private final String country;
    private final Date day_of_Birth;
    // has to be string array
    // may contain {"FB", "ELRORIX", "GOOGLE_PLUS", "UV", "DC2"}
    private final String[] user_source;
    private final Locale locale;
    private final boolean uvLinkPrompt;
    private final boolean uvLinked;
    private final String uvPrimaryEmail;
    private final String audioPref;
    private final String subtitlePref;
    /**
     * The only field that is not final; it stays null until withUserGdprConsentList sets it.
     */
    private List<UserConsent> userGdprConsentList;

    public static final String SOURCE_ELRORIX = "ELRORIX";
    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE = "GOOGLE_PLUS";
    public static final String SOURCE_UV = "UV";
    public static final String SOURCE_DC2 = "DC2";

    /**
     * Owned by this object: the constructors copy the caller's entries into it, so later changes
     * to the passed list do not reach it.
     */
    private final List<String> touCountryList = new ArrayList<String>();
    private final List<String> userConsentsList;

    public User(String auth_token, String email, String first_name,
            String last_name, String user_id, String country, String day_of_Birth, String[] user_source,
            Locale locale, boolean uv_link_prompt, boolean uv_linked, List<String> touCountryList,
            String uvPrimaryEmail, String audioPref, String subtitlePref, List<String> userConsentsList) {
        this.auth_token = auth_token;
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.user_id = user_id;
        this.country = country;
        this.locale = locale;
        // A null or empty array becomes {DC2}, so the source checks below never see an empty
        // array; for example, an empty array makes isFacebookConnected false and canChangePassword
        // true.
        this.user_source = (user_source == null || user_source.length <= 0) ? new String[]{SOURCE_DC2}
            : user_source;
        Date dob = null;
        try {
            // Expects month, day and year separated by dashes; a null or unparseable string throws
            // inside the try and leaves the birth date null rather than failing construction.
            SimpleDateFormat dobSDF = new SimpleDateFormat("MM-dd-yyyy");
            dob = dobSDF.parse(day_of_Birth);
        } catch (Exception e) {}
        this.day_of_Birth = dob;
        this.uvLinkPrompt = uv_link_prompt;
        this.uvLinked = uv_linked;
        // A null list leaves touCountryList empty rather than null.
        if (touCountryList != null) {
            this.touCountryList.addAll(touCountryList);
        }
        this.uvPrimaryEmail = uvPrimaryEmail;
        this.audioPref = audioPref;
        this.subtitlePref = subtitlePref;
        // Stored as passed, not copied, so it may be null and is shared with the caller.
        this.userConsentsList = userConsentsList;
    }

    public User(String auth_token, String email, String first_name,
            String last_name, String user_id, String[] user_source,
            Locale locale, boolean uv_link_prompt, boolean uv_linked, List<String> touCountryList,
            String uvPrimaryEmail, String audioPref, String subtitlePref, List<String> userConsentsList) {
        this.auth_token = auth_token;
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.user_id = user_id;
        // This variant has no country or birth date: country is the empty string and
        // getDay_of_Birth returns null.
        this.country = "";
        this.day_of_Birth = null;
        this.locale = locale;
        this.user_source = (user_source == null || user_source.length <= 0) ? new String[]{SOURCE_DC2}
            : user_source;
        this.uvLinkPrompt = uv_link_prompt;
        this.uvLinked = uv_linked;

        if (touCountryList != null) {
            this.touCountryList.addAll(touCountryList);
        }

        this.uvPrimaryEmail = uvPrimaryEmail;
        this.audioPref = audioPref;
        this.subtitlePref = subtitlePref;
        this.userConsentsList = userConsentsList;
    }

    /**
     * Returns true for every user, whatever the source.
     */
    public Boolean isNameEditable() {
        return true;
    }

    public Boolean isFacebookConnected() {
        // Exact, case-sensitive match against the source names; {"FB","ELRORIX"} counts as
        // connected.
        return Arrays.asList(user_source).contains(SOURCE_FACEBOOK);
    }

    /*
     * Facebook linking is not allowed once the user has a Elrorix account source.
     */
    public Boolean isFacebookConnectAllowed() {
        return !Arrays.asList(user_source).contains(SOURCE_ELRORIX);
    }

    public Boolean isGoogleSignedIn() {
        return Arrays.asList(user_source).contains(SOURCE_GOOGLE);
    }

    public Boolean canChangePassword() {
        // && binds tighter than ||, so this means (neither FB nor Google) or ELRORIX. So
        // {"FB","ELRORIX"} gives true, {"GOOGLE_PLUS"} gives false and {"DC2"} gives true.
        return !isFacebookConnected() && !isGoogleSignedIn() || Arrays.asList(user_source).contains(SOURCE_ELRORIX);
    }

    public String getCountry() {
        return country;
    }

    public Date getDay_of_Birth() {
        return day_of_Birth;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public Locale getUserLocale() {
        return locale;
    }

    public boolean isUvLinkPrompt() {
        return uvLinkPrompt;
    }

    public boolean isUvLinked() {
        return uvLinked;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this User.
     */
    public List<String> getTouCountryList() {
        return touCountryList;
    }

    public String getUvPrimaryEmail() {
        return uvPrimaryEmail;
    }

    public String getAudioPref() {
        return audioPref;
    }

    public String getSubtitlePref() {
        return subtitlePref;
    }

    public List<String> getUserConsentsList() {
        return userConsentsList;
    }

    /**
     * Mutates this instance and returns it so the call can be chained after a constructor; passing
     * null clears the list.
     */
    public User withUserGdprConsentList(List<UserConsent> userGdprConsentList) {
        this.userGdprConsentList = userGdprConsentList;
        return this;
    }

    public List<UserConsent> getUserGdprConsentList() {
        return userGdprConsentList;
    }
}
