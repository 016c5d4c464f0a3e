/*
 * Reports user actions to Adobe Mobile analytics. Each static method fills a Hashtable of context
 * data and passes it to Analytics.trackAction under one of the ACTION_ names. The static
 * initializer hands the application context to Config when the class is first used, so it has
 * already run before any tracking call. KEY_ constants name the data slots, VAL_ constants are the
 * values written into them, and prop1 carries a country in every call.
 */
package net.elrorix.android.analytics;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.Hashtable;

import net.elrorix.android.ElrorixApplication;

public class Omniture {
    
    static {
        // Runs once at class initialization, which Java completes before the first static method
        // below can execute.
        Config.setContext(ElrorixApplication.getContext());
    }
    
    public static final String ACTION_UVLINK = "UVLink";
    public static final String ACTION_REDEMPTION_FAILED = "RedemptionFailed";
    public static final String ACTION_REDEMPTION_ATTEMPTED = "RedemptionAttempted";
    public static final String ACTION_REPERMISSION = "Repermission";

    public static final String VAL_DC2UV_LINK = "dc2_uv_link";
    public static final String VAL_DC2UV_UNLINK = "dc2_uv_unlink";
    public static final String VAL_OFFER_NOT_VALID = "offer_not_valid_for_physical_location";
    public static final String VAL_DC2UV_LINK_VIA_PROFILE = "dc2_uv_link_via_profile";
    public static final String VAL_DC2UV_LINK_VIA_LOGIN = "dc2_uv_link_via_login'";
    public static final String VAL_DC2UV_LINK_VIA_COLLECTION = "dc2_uv_link_via_collection";
    public static final String VAL_DC2UV_LINK_VIA_MIXED_REDEMPTION = "dc2_uv_link_via_mixed_title_redemption";
    public static final String VAL_DC2UV_LINK_VIA_UV_REDEMPTION = "dc2_uv_link_via_uv_title_redemption";
    public static final String VAL_REPERMISSION = "repermission";
    public static final String VAL_REDEEM = "redeem";
    public static final String VAL_SUCCESS = "success";
    public static final String VAL_LOCATION_UNKNOWN = "location_could_not_be_determined";

    public static final String KEY_PROP1 = "prop1";
    public static final String KEY_EVAR6 = "eVar6";
    public static final String KEY_EVENT4 = "event4";
    public static final String KEY_EVENT5 = "event5";
    public static final String KEY_PROP2 = "prop2";

    public static void trackUvLink() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Hashtable rejects null values, so put throws NullPointerException if getUserCountry
        // returns null; the same holds for every country or event string put in this class.
        data.put(KEY_PROP1, ElrorixApplication.getUserCountry());
        data.put(KEY_EVAR6, VAL_DC2UV_LINK);
        data.put(KEY_EVENT5, VAL_SUCCESS);
        Analytics.trackAction(ACTION_UVLINK, data);
    }
    
    /**
     * Same payload as trackUvLink(), except that eVar6 takes the caller's string, for example
     * VAL_DC2UV_LINK_VIA_PROFILE, instead of VAL_DC2UV_LINK.
     */
    public static void trackUvLink(String event) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put(KEY_PROP1, ElrorixApplication.getUserCountry());
        data.put(KEY_EVAR6, event);
        data.put(KEY_EVENT5, VAL_SUCCESS);
        Analytics.trackAction(ACTION_UVLINK, data);
    }

    public static void trackRedemptionFailed(String country) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put(KEY_PROP1, ElrorixApplication.getUserCountry());
        data.put(KEY_EVAR6, VAL_REDEEM);
        // The failure reason goes into event4, while the success calls use event5.
        data.put(KEY_EVENT4, VAL_OFFER_NOT_VALID);
        Analytics.trackAction(ACTION_REDEMPTION_FAILED, data);
    }

    /**
     * Sends only the country and the redeem marker, with neither event4 nor event5 set.
     */
    public static void trackRedemptionAttempted() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put(KEY_PROP1, ElrorixApplication.getUserCountry());
        data.put(KEY_EVAR6, VAL_REDEEM);
        Analytics.trackAction(ACTION_REDEMPTION_ATTEMPTED, data);
    }

    public static void trackRepermission(String country) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Here prop1 comes from the argument, not from ElrorixApplication.
        data.put(KEY_PROP1, country);
        data.put(KEY_EVAR6, VAL_REPERMISSION);
        data.put(KEY_EVENT5, VAL_SUCCESS);
        Analytics.trackAction(ACTION_REPERMISSION, data);
    }

}
