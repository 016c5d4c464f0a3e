/*
 * Starts other screens and outside apps through Intents, using static helpers that keep no state
 * of their own; the only shared state they touch is the current content and reset-tab flag on
 * ElrorixApplication. Most web-view launchers come in Activity and Fragment overloads that feed
 * one private method, and the Fragment overloads pass fragment.getActivity() as the intent
 * context. Each private method builds an intent with a URL from F, ElrorixAPI or another source,
 * adds flags and extras, and starts it for a result. The result goes to the fragment when one is
 * given, else to the activity, under a request code that the receiving onActivityResult must
 * match.
 */
package net.elrorix.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import net.elrorix.android.model.flixmodel.AbstractVideoAssetContent;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.ActivityManager;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.GoogleApiDetector;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.CastPlayerActivity;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.FandangoConsentsWebViewActivity;
import net.elrorix.android.view.ManageUVWebViewActivity;
import net.elrorix.android.view.RegisterWebViewActivity;
import net.elrorix.android.view.RepermissionWebViewActivity;
import net.elrorix.android.view.UVLinkingWebViewActivity;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public class Starter {
	
	
    public static void launchFlxLogin(Context context) {
    }
    
    public static void launchFbLogin(Context context) {
    }
    
    /**
     * Open in Default Browser
     */
    public static void launchBrowserForResult(String url, Activity activity) {
        // ACTION_VIEW on the parsed Uri lets the system pick the app that handles the URL, and
        // NEW_TASK starts it in its own task; any result comes back under request code 1402.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(browserIntent, 1402);

    }
    
    /**
     * Google Maps, Clean up spaces to plus for maps.google.com
     */
    public static void launchMaps(String address, Context context) {
        // For example, the text "city hall" becomes "city+hall" before it is placed in the query.
        address = StringHelper.replaceSpace(address, "+");
        String uri;
        // When GoogleApiDetector reports vanilla Android, the Google Maps web URL is used;
        // otherwise a geo URI with 0,0 coordinates and a q search term lets an installed map app
        // resolve the search.
        if (GoogleApiDetector.instance().isVanillaAndroid()) {
            uri = "http://maps.google.com/maps?q=" + address;
        } else {
            uri = "geo:0,0?q=" + address;
        }
        Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // This call does not go through tryLaunch, so an ActivityNotFoundException reaches the
        // caller when no app handles the URI.
        context.startActivity(googleIntent);
    }

    public static void launchDownloadManager(Context context) {
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        
        // The call goes through tryLaunch, so a device without a downloads viewer only logs a
        // warning.
        tryLaunch(context, intent);
    }

    public static void launchSystemWirelessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        
        // As with the downloads viewer, a missing settings screen is logged rather than thrown.
        tryLaunch(context, intent);
    }
    
    public static void tryLaunch(Context context, Intent intent) {
        // Only ActivityNotFoundException is caught and logged at warning level together with the
        // intent, so callers get no signal when nothing handles it. Other exceptions still
        // propagate.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ElrorixLogger.w("FlxMain", "Failed to start " + intent, e);
        }
    }
    
    public static void forceClose() {
    	// This kills this app's own process at once, so lifecycle callbacks such as onDestroy do
    	// not run and any unsaved state is lost.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    
    
    /**
     * Opens the detail screen that matches the content type (season, episode or movie).
     */
    public static void launchTitleDetailActivity(ContentLocker content, Context context) {     
        // The intent carries no extras, so the detail screen can only get the selection from
        // ElrorixApplication, and it must be stored before startActivity.
        ElrorixApplication.setCurrentContent(content);
		Intent intent;
		// Any type other than SEASON or EPISODE, including a null type, falls through to the movie
		// screen. Each activity class comes from ActivityManager rather than being named here.
		if (ElrorixContent.ContentType.SEASON.equals(content.getType())) {
			intent = new Intent(context, ActivityManager.getSeasonDetailsActivity());
		} else if (ElrorixContent.ContentType.EPISODE.equals(content.getType())) {
			intent = new Intent(context, ActivityManager.getEpisodesDetailsActivity());
		} else {
			intent = new Intent(context, ActivityManager.getMovieDetailsActivity());
		}
        context.startActivity(intent);
    }

    public static void launchFlixterActivity(Context context) {
        // NEW_TASK together with CLEAR_TOP lets this start from a context that is not an activity,
        // and it finishes the activities above an existing instance in the task.
        Intent intent = new Intent(context, ActivityManager.getFlixterActivity())
        		.setFlags(
        				Intent.FLAG_ACTIVITY_NEW_TASK |
        				Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // The reset-tab flag is set only while AbstractStartupActivity has a live instance, and
        // only after the start request has been sent.
        if (AbstractStartupActivity.getInstance() != null) {
            ElrorixApplication.setResetTab(true);
        }
    }

    public static void launchCountryGateActivity(Context context) {
        // These are the same flags as launchFlixterActivity, but the country gate is named
        // directly and no application state is changed.
        Intent it = new Intent(context, CountryGateViewActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(it);
    }
    
    
    public static void launchBootstrapActivity(Context context) {
		// The package's own launcher intent is used, so the activity the manifest marks as
		// launcher starts without being named here.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// Clears backstack
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
    }
    
    public static void launchBootStrapActivityFromDownload(Context context) {
		// Unlike launchBootstrapActivity, the bootstrap class comes from ActivityManager, and only
		// NEW_TASK is set, with no CLEAR_TOP, so the back stack above it is not cleared.
		Intent intent = new Intent(context, ActivityManager.getBootstrapActivity())
				.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
    }
    
    /*
     * Launch Register WebView
     */
    public static void launchRegisterWebView(Activity activity, String jsonErrors) {
    	// Plain registration: isFbReg is false and no fbValues are passed.
    	launchRegisterWebView(activity, jsonErrors, false, null);
    }
    
    public static void launchRegisterWebView(Fragment fragment, String jsonErrors) { 
    	launchRegisterWebView(fragment, jsonErrors, false, null);
    }
    
    
    /**
     * Shared by the Activity and Fragment overloads. The activity supplies the intent context and
     * CALLER_NAME. When fragment is non-null the result for request code REGISTRATION_REQUEST goes
     * to the fragment's onActivityResult, otherwise to the activity's.
     */
    private static void launchRegisterWebView(Activity activity, Fragment fragment, String errorValues, boolean isFbReg, String fbValues) {
        // Null or empty error JSON and fbValues leave their keys off entirely, while is_fb_reg is
        // always put, so the web view can test for presence.
        Intent intent = new Intent(activity, RegisterWebViewActivity.class);
    	intent.putExtra("use_navigation_buttons", true);
    	intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/register?webview=true");
		intent.putExtra("ZOOM_TAG", true);

    	if (errorValues !=null && errorValues.length() > 0) {
            intent.putExtra("JSON_STRING", errorValues);
    	}
    	if (fbValues !=null && fbValues.length() > 0) {
            intent.putExtra("fb_user_values", fbValues);
    	}
        intent.putExtra("is_fb_reg", isFbReg); 

        intent.putExtra("CALLER_NAME",activity.getClass().getName());
        // CLEAR_TOP without NEW_TASK finishes any activities above an existing
        // RegisterWebViewActivity in the current task before it is shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, ElrorixLoginUtils.REGISTRATION_REQUEST);
        }
        else {
            activity.startActivityForResult(intent, ElrorixLoginUtils.REGISTRATION_REQUEST);
        }
    }

    public static void launchRegisterWebView(Activity activity, 
    		String errorValues, boolean isFbReg, String fbValues) { 
    	launchRegisterWebView(activity, null, errorValues, isFbReg, fbValues);
    }

    public static void launchRegisterWebView(Fragment fragment,
    		String errorValues, boolean isFbReg, String fbValues) {
    	// The fragment must be attached, because its activity provides the intent context and
    	// CALLER_NAME.
    	launchRegisterWebView(fragment.getActivity(), fragment, errorValues, isFbReg, fbValues);
    }

    /**
     * Reports with request code US_ELRORIX_USER_LOGIN_FLOW and loads from F.getBaseURL(), not the
     * webview base URL.
     */
    private static void launchRegisterWebViewUSElrorix(Activity activity, Fragment fragment, String errorValues, String email, String password) {
        Intent intent = new Intent(activity, RegisterWebViewActivity.class);
    	intent.putExtra("use_navigation_buttons", true);
    	intent.putExtra("FLIX_URL", F.getBaseURL()+"/us_optin.html");
		intent.putExtra("ZOOM_TAG", true);
		
    	if (errorValues !=null && errorValues.length() > 0) {
            intent.putExtra("JSON_STRING", errorValues);
    	}
        // Unlike the error JSON, email and password are put even when null or empty.
        intent.putExtra("email_login", email); 
        intent.putExtra("password_login", password); 

        intent.putExtra("CALLER_NAME",activity.getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW);
        }
        else {
            activity.startActivityForResult(intent, ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW);
        }
    }
    
    public static void launchRegisterWebViewUSElrorix(Activity activity, String errorValues, String email, String password) { 
    	launchRegisterWebViewUSElrorix(activity, null, errorValues, email, password);
    }
    
    public static void launchRegisterWebViewUSElrorix(Fragment fragment, String errorValues, String email, String password) { 
    	launchRegisterWebViewUSElrorix(fragment.getActivity(), fragment, errorValues, email, password);
    }

    
    /**
     * Launch UV linking WebView
     */
    public static void launchUVLinkingWebView(Activity activity, Fragment fragment, String jsonErrors) {
        Intent intent = new Intent(activity, UVLinkingWebViewActivity.class);
    	intent.putExtra("use_navigation_buttons", true);
    	// This is the same URL as the relink flow, but here error JSON may be passed, there is no
    	// can_cancel extra, and the result comes back under request code 1401.
    	intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/uv/link?webview=true");
		intent.putExtra("ZOOM_TAG", true);

    	if (jsonErrors !=null && jsonErrors.length() > 0) {
            intent.putExtra("JSON_STRING", jsonErrors);
    	}
        intent.putExtra("CALLER_NAME",activity.getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fragment != null) {
        	fragment.startActivityForResult(intent, 1401);
        }
        else {
        	activity.startActivityForResult(intent, 1401);
        }
    }
    
    public static void launchUVLinkingWebView(Activity activity, String jsonErrors) { 
    	launchUVLinkingWebView(activity, null, jsonErrors);
    }
    
    public static void launchUVLinkingWebView(Fragment fragment, String jsonErrors) { 
    	launchUVLinkingWebView(fragment.getActivity(), fragment, jsonErrors);
    }
    
    
    private static void launchRepermissionWebView(Activity activity, Fragment fragment, String errorValues, ArrayList<String> countryNameList) {
    	// Countries are passed as a comma-separated list
    	String countryListStr = "";
    	// For example, a list of "France" and "Spain" gives "France,Spain", and a null or empty
    	// list leaves the string empty.
    	if (countryNameList != null && countryNameList.size() > 0) {
    		for (int i = 0; i < countryNameList.size(); i++) {
    			if (i>0) {
    				countryListStr += ",";
    			}
    			countryListStr += countryNameList.get(i);
    		}
    	}
        Intent intent = new Intent(activity, RepermissionWebViewActivity.class);
    	intent.putExtra("use_navigation_buttons", true);

    	// With no countries, the query ends at webview=true. Otherwise "&countries=" and the
    	// joined string are appended as they stand.
    	if (StringHelper.isEmpty(countryListStr)) {
    		intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/repermission?webview=true");
    	}
    	else {
    		intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/repermission?webview=true&countries="+countryListStr);
    	}

		intent.putExtra("ZOOM_TAG", true);

    	if (errorValues !=null && errorValues.length() > 0) {
            intent.putExtra("JSON_STRING", errorValues);
    	}
        // Unlike the register and linking views, no CALLER_NAME is put. The result arrives under
        // request code 1403.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, 1403);
        }
        else {
            activity.startActivityForResult(intent, 1403);
        }
    }

    public static void launchRepermissionWebView(Fragment fragment, String errorValues, ArrayList<String> countryNameList) {
    	launchRepermissionWebView(fragment.getActivity(), fragment, errorValues, countryNameList);
    }
    
    
    /**
     * Launch ManageUV WebView 
     */
    private static void launchManageUVWebView(Activity activity, Fragment fragment, boolean canCancel) {
        Intent intent = new Intent(activity, ManageUVWebViewActivity.class);
    	intent.putExtra("use_navigation_buttons", true);
    	// The URL comes from ElrorixAPI rather than the webview base URL. Attached_UDID is set,
    	// and cancelling is governed by can_cancel.
    	intent.putExtra("FLIX_URL", ElrorixAPI.getManageUvURL());

		intent.putExtra("ZOOM_TAG", true);

    	intent.putExtra("Attached_UDID", true);

    	intent.putExtra("can_cancel", canCancel);

        // The result arrives under request code 1404.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, 1404);
        }
        else {
            activity.startActivityForResult(intent, 1404);
        }
    }
    
    public static void launchManageUVWebView(Fragment fragment) {
    	// The one-argument overload lets the user cancel by default.
    	launchManageUVWebView(fragment, true);
    }
    
    public static void launchManageUVWebView(Fragment fragment, boolean canCancel) {
    	launchManageUVWebView(fragment.getActivity(), fragment, canCancel);
    }
    
    
    
    /*
     * Opens the UV linking page again, reporting back with its own request code.
     */
    private static void launchUVRelinkWebViewActivity(Activity activity, Fragment fragment, boolean canCancel) {
        // This reuses UVLinkingWebViewActivity and the linking URL, but adds can_cancel, sends no
        // error JSON and reports under request code 1405, so callers can tell a relink from a
        // first link by its request code.
        Intent intent = new Intent(activity, UVLinkingWebViewActivity.class);
    	intent.putExtra("can_cancel", canCancel);
    	intent.putExtra("use_navigation_buttons", true);
    	intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/uv/link?webview=true");
		intent.putExtra("ZOOM_TAG", true);

        intent.putExtra("CALLER_NAME",activity.getClass().getName());

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, 1405);
        }
        else {
            activity.startActivityForResult(intent, 1405);
        }
    }

    public static void launchUVRelinkWebViewActivity(Activity activity) {
    	// Both single-argument overloads default canCancel to true.
    	launchUVRelinkWebViewActivity(activity, true);
    }

    public static void launchUVRelinkWebViewActivity(Activity activity, boolean canCancel) {
    	launchUVRelinkWebViewActivity(activity, null, canCancel);
    }
    

    public static void launchUVRelinkWebViewActivity(Fragment fragment) {
    	launchUVRelinkWebViewActivity(fragment, true);
    }

    public static void launchUVRelinkWebViewActivity(Fragment fragment, boolean canCancel) {
    	launchUVRelinkWebViewActivity(fragment.getActivity(), fragment, canCancel);
    }
    

    /*
     * Launch Fandango consents WebView
     */
    public static void launchFandangoConsentsWebView(Activity activity) { 
        launchFandangoConsentsWebView(activity, null);
    }
    
    public static void launchFandangoConsentsWebView(Fragment fragment) { 
        launchFandangoConsentsWebView(fragment.getActivity(), fragment);
    }
    
    public static void launchFandangoConsentsWebView(Activity activity, Fragment fragment) {
        Intent intent = new Intent(activity, FandangoConsentsWebViewActivity.class);
    	// Navigation buttons are turned off here, while the register, linking and manage views
    	// turn them on.
    	intent.putExtra("use_navigation_buttons", false);
    	intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/legal/consent?webview=true");
		intent.putExtra("ZOOM_TAG", true);

		intent.putExtra("CALLER_NAME",activity.getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	// Request code SHOW_FANDANGO_CONSENTS is shared with the consent splash screen, so
        	// results from both arrive under the same code.
        	fragment.startActivityForResult(intent, ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS);
        }
        else {
            activity.startActivityForResult(intent, ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS);
        }
    }
    
    /*
     * Shows the consent splash page without action bar, navigation or back button.
     */
    public static void launchConsentSplashScreen(Activity activity) { 
        launchConsentSplashScreen(activity, null);
    }
    
    public static void launchConsentSplashScreen(Fragment fragment) { 
        launchConsentSplashScreen(fragment.getActivity(), fragment);
    }
    
    public static void launchConsentSplashScreen(Activity activity, Fragment fragment) {
        Intent intent = new Intent(activity, FandangoConsentsWebViewActivity.class);
    	intent.putExtra("FLIX_URL", F.getWebViewBaseUrl()+"/splash?webview=true");
    	intent.putExtra("hide_action_bar", true);
    	intent.putExtra("use_navigation_buttons", false);
    	// Along with hiding the action bar, this sets Attached_UDID and returns under request code
    	// SHOW_FANDANGO_CONSENTS, the same as the consents page.
    	intent.putExtra("disable_back_button", true);
    	intent.putExtra("Attached_UDID", true);

     	// Unlike the consents page, the splash puts no CALLER_NAME or ZOOM_TAG extra.
     	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (fragment != null) {
        	fragment.startActivityForResult(intent, ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS);
        }
        else {
            activity.startActivityForResult(intent, ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS);
        }
    }
    
    public static void launchCastPlayer(Activity activity, ContentLocker right, final Handler castServiceDao) {
		// Content that is not castable starts nothing. The cast screen gets only rights_id, which
		// is left off when it is empty, and it is started with startActivity, so no result comes
		// back.
		if (right.isCastable()) {
			Intent intent = new Intent(activity, CastPlayerActivity.class);
			if (right != null && !StringHelper.isEmpty(right.getRightsId())) {
				intent.putExtra("rights_id", right.getRightsId());
			}
		    activity.startActivity(intent);
		}
    }
    
    public static void launchCastTrailerPlayer(Activity activity, AbstractVideoAssetContent avac, final Handler castServiceDao) {
		Intent intent = new Intent(activity, CastPlayerActivity.class);
    	intent.setDataAndType(Uri.parse(
    			avac.getTrailerURL()), "video/*");
    	intent.putExtra("flx_movie_id", avac.getFlxMovieId());
		intent.putExtra("trailer_url", avac.getTrailerURL());
		intent.putExtra("release_type", avac.getReportReleaseType());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	activity.startActivity(intent);
    }
    
    

}
