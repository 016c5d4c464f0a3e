/*
 * Holds the shared vocabulary for analytics reporting: action, category and screen-name strings,
 * plus a lookup from a screen class's simple name to the name reported for it. The lookup table is
 * built once, when the class is initialized, from AnalyticClassMap.analyticClassMapArray.
 * GAnalytics and KruxAnalytics extend this class and read screenNameMap directly. When they find
 * no entry for a class name, they report the raw class name instead. getDeviceType gives the phone
 * or tablet label that Krux sends with each user.
 */
package net.elrorix.android.analytics;

import java.util.HashMap;

import net.elrorix.android.util.TabletUtils;

/*
 * Standard values for Analytics event report
 */

public abstract class AbstractAnalytics {
    /**
     * Generic action labels for the action field of an event, as opposed to the *_CATEGORY values
     * that name an event's category.
     */
    public static final String ATTEMPT_ACTION = "Attempt";
    public static final String CANCEL_ACTION = "Cancel";
    public static final String FAIL_ACTION = "Fail";
    public static final String SUCCESS_ACTION = "Success";
    public static final String LOGOUT_ACTION = "Logout";
    public static final String BEGIN_ACTION = "Begin";
    public static final String END_ACTION = "End";
    public static final String VIEW_ALL_ACTION = "All";
    public static final String DELETE_ACTION = "Delete";

    public static final String FANDANGO_CONSENTS = "Fandango Consents";

    public static final String ANALYTICS_MAA_CATALOG = "MAA Catalog";

    // Homescreen
    public static final String ANALYTICS_LANDING_PAGE = "Mobile Landing";

    // Authentication
    public static final String AUTHENTICATION_CATEGORY = "Authentication";
    /**
     * The ANALYTICS_* values are the report keys in AnalyticClassMap, so they end up as screen
     * names; LOGIN_CATEGORY below holds the same text but is named as an event category, and the
     * two can be changed independently.
     */
    public static final String ANALYTICS_LOGIN = "Login";
    public static final String LOGIN_CATEGORY = "Login";
    public static final String ANALYTICS_REGISTER_WEBVIEW = "Registration";
    public static final String REGISTRATION_CATEGORY = "Registration";
    public static final String ANALYTICS_FORGOT_PASSWORD_WEBVIEW = "Forgot Password";
    public static final String FACEBOOK_CONNECT_CATEGORY = "FacebookConnect";
    public static final String GOOGLE_SIGNIN_CATEGORY = "GoogleSignIn";
    public static final String ANALYTICS_LOGIN_GATE = "Login Gate";
    public static final String ANALYTICS_UVLINKING_WEBVIEW = "UV Linking";
    public static final String ANALYTICS_REDEMPTION_LOGIN = "Redemption (Login)";
    public static final String UVLINK_LOGIN_CATEGORY = "UVLink-Login";
    public static final String UVLINK_REGISTRATION_CATEGORY = "UVLink-Registration";
    public static final String ANALYTICS_REPERMISSION_WEBVIEW = "Repermission";
    public static final String REPERMISSION_CATEGORY = "Repermission";
    public static final String UVLINK_REDEMPTION_CATEGORY = "UVLink-Redemption";
    public static final String UVLINK_COLLECTION_CATEGORY = "UVLink-Collection";
    public static final String UVLINK_UNLINK_CATEGORY = "UVLink-Unlink";
    public static final String UVLINK_PROFILE_CATEGORY = "UVLink-Profile";
    public static final String UVLINK_REDEMPTION_UV_CATEGORY = "UVLink-Redemption-UV";
    public static final String UVLINK_REDEMPTION_MIXED_CATEGORY = "UVLink-Redemption-Mixed";

    // Tab: Collection
    public static final String COLLECTION_CATEGORY = "Collections";
    public static final String ANALYTICS_COLLECTION = "Collection";
    public static final String ANALYTICS_COLLECTION_DOWNLOAD = "Collection (Downloaded)";
    public static final String VIEW_DOWNLOADED_ACTION = "Downloaded";
    public static final String COLLECTION_SORT_CATEGORY = "Collection-Sort";
    public static final String COLLECTION_FILTER_CATEGORY = "Collection-Filter";
    public static final String COLLECTION_SEARCH_CATEGORY = "Collection-Search";
    public static final String STREAM_CONTENT_CATEGORY = "Stream";
    public static final String STREAM_DEFINITION_SELECT_CATEGORY = "Stream-Definition-Select";
    public static final String DOWNLOAD_CONTENT_CATEGORY = "Download";
    public static final String DOWNLOAD_DEFINITION_SELECT_CATEGORY = "Download-Definition-Select";
    public static final String AUDIO_SUBTITLE_SELECT_CATEGORY = "AudioSubtitle-Select";

    public static final String OFFER_SORT_CATEGORY = "Offer-Sort";
    public static final String OFFER_FILTER_CATEGORY = "Offer-Filter";
    public static final String OFFER_SEARCH_CATEGORY = "Offer-Search";
    public static final String OFFER_SELECTION_CATEGORY = "OfferSelection";

    // Tab: Setting
    public static final String ANALYTICS_PROFILE = "Profile";
    public static final String ANALYTICS_CHANGE_PASSWORD = "Edit Password";
    public static final String ANALYTICS_SETTING = "Settings";
    public static final String ANALYTICS_PREFERENCES = "App Preferences";
    public static final String ANALYTICS_CHANGE_NAME = "Edit Name";
    public static final String ANALYTICS_ABOUT = "About";
    public static final String ANALYTICS_HELP = "Help";
    public static final String ANALYTICS_LEGAL = "Legal";

    // Redemption flow
    public static final String REDEMPTION_CONSUMPTION_CATEGORY = "RedemptionConsumption";
    public static final String REDEMPTION_VALIDATION_CATEGORY = "RedemptionValidation";
    public static final String ANALYTICS_MOVIE_DETAILS = "Title Details";
    public static final String ANALYTICS_OFFER_SELECTION = "Offer Selection";
    public static final String ANALYTICS_PLAYER = "Video Player";
    public static final String ANALYTICS_AUDIO_SUBTITLE_SELECTION = "Audio and Subtitle Selection";
    public static final String ANALYTICS_DEFINITION_SELECTION = "Definition Selection View";
    public static final String ANALYTICS_REDEMPTION_INPUT = "Redemption (Input)";
    public static final String ANALYTICS_REDEMPTION_CONFIRMATION = "Redemption (Confirmation)";
    public static final String ANALYTICS_REDEMPTION_CONGRATULATIONS = "Redemption (Congratulations)";
    public static final String ANALYTICS_UV_PROMO = "UV Promo";

    // MovieDetail
    public static final String VIEW_TITLE_DETAILS_ACTION = "view film details";

    public static final String ANDROID_PLAYBACK_ERROR = "Android-Playback-Error";

    //Manage UV
    public static final String ANALYTICS_MANAGE_UV_WEBVIEW = "Manage UV Profile";

    // Trailer
    public static final String PLAYER_CATEGORY = "Player";
    public static final String ANALYTICS_TRAILER_PLAYER_VIEW = "Trailer Player View";

    /**
     * Maps a class's simple name (for example "LoginDialogView") to its report key ("Login");
     * filled once in the static block below and never changed afterwards by the code shown here.
     */
    protected static HashMap<String, String> screenNameMap;

    static {
        // The String constants of this class are compile-time constants, so AnalyticClassMap can
        // read them without setting off this class's initialization again; the array is therefore
        // complete by the time it is read. HashMap.put replaces an earlier value, so if a simple
        // name appears twice in the array, the later entry's key is the one kept.
        screenNameMap = new HashMap<String, String>();
        for (AnalyticClassMap classMap : AnalyticClassMap.analyticClassMapArray) {
            screenNameMap.put(classMap.className, classMap.reportKey);
        }
    }

    /**
     * Labels returned by getDeviceType; KruxAnalytics sends them as the "DeviceType" user
     * attribute.
     */
    protected static final String DEVICE_TYPE_PHONE = "Android Mobile";
    protected static final String DEVICE_TYPE_TABLET = "Android Tablet";


    public static String getDeviceType() {
        // TabletUtils.isTablet() decides which label is returned: "Android Tablet" when it is
        // true, "Android Mobile" otherwise.
        return TabletUtils.isTablet() == true ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    /**
     * Static methods are hidden, not overridden: GAnalytics.trackPageViewByClassName runs only
     * when the call names GAnalytics, and a call made through AbstractAnalytics runs this empty
     * body and reports nothing.
     */
    public static void trackPageViewByClassName(String className) {
    }

    public static String getScreenViewName(String className) {
        // Returns null for a class with no entry, for example
        // getScreenViewName("CollectionAllFragment") gives "Collection" but an unmapped name gives
        // null; callers that need a value must fall back themselves, as the tracking methods in
        // the subclasses do.
        return screenNameMap.get(className);
    }
}
