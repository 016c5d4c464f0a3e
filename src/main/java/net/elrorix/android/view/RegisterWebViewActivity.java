/*
 * Hosts the account registration web page and answers its JavaScript bridge calls. onCreate reads
 * an optional JSON_STRING extra, and loadNativeBridgeUrl passes that JSON to the page's
 * FLX.NativeBridge.setRedemptionResponse once the superclass has loaded its bridge. The page
 * reports completion through onRegistrationComplete or uvLinkSuccess, and both go through one
 * private method. That method parses the user, records the UV-linked flag and analytics, then
 * closes the activity with RESULT_OK. repermissionSuccess only stores the user's terms-of-use
 * country list and leaves the activity open.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.analytics.Omniture;
import net.elrorix.android.data.parser.UserParser;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView used for account registration.
 * Elrorix account registration or Creating a Ultraviolet account.
 * 
 */
public class RegisterWebViewActivity extends WebViewActivity {
	public static final String EMAIL_LOGIN = "email_login";
	public static final String PASSWORD_LOGIN = "password_login";
	public static final String FACEBOOK_USER_VALUES = "fb_user_values";
	public static final String FACEBOOK_REG_KEY = "is_fb_reg";
	
	/**
	 * Taken from the caller intent's JSON_STRING extra in onCreate; it stays null when the extra
	 * is absent, and then no redemption response is pushed to the page.
	 */
	private String validateTokenJson;//when linking from Web Redemption

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (callerIntent != null) {
			validateTokenJson = callerIntent.getStringExtra("JSON_STRING");//when linking from Web Redemption
		}
	}

	@Override
	public JavascriptHandler getJsHandler() {
		return new RegistrationJavascriptHandler();
	}

	@Override
	public void loadNativeBridgeUrl(WebView w) {
		super.loadNativeBridgeUrl(w);
		// Runs after the superclass's loadNativeBridgeUrl; for example, a value containing it's
		// reaches the page as it\'s, so the quote does not close the argument string early.
		if (validateTokenJson != null) {
			// escape backslashes first so the json stays intact inside the single-quoted js string
			String loadUrl = "javascript:FLX.NativeBridge.setRedemptionResponse('"
							+ validateTokenJson.replace("\\", "\\\\").replaceAll("'", "\\\\'") + "');";
			w.loadUrl(loadUrl);
			ElrorixLogger.d("FlxMain", "loadNativeBridgeUrl:" + loadUrl);
		}
	}
	
	/**
	 * A fresh instance is returned by each getJsHandler call, so handler methods keep no state of
	 * their own and act through the outer activity.
	 */
	final class RegistrationJavascriptHandler extends JavascriptHandler {
		
		/** Handler when native registration is complete. */
		@JavascriptInterface
		public void onRegistrationComplete(String response) {
			onRegistrationComplete_priv(response, false);
		}
		
		/** Handler when uv-aio linking is complete. */
		@JavascriptInterface
		public void uvLinkSuccess(String response) {
			onRegistrationComplete_priv(response, true);
		}
		
		/** Handler when registration is complete. */
		private void onRegistrationComplete_priv(String response, boolean uvLink) {
			// getString throws when auth_token or email is missing, which sends control to the
			// Fail event. If parsing gets that far, the parsed user's isUvLinked overrides the
			// uvLink argument, so the argument only chooses the Fail category when parsing stops
			// earlier.
			ElrorixLogger.d("FlxMain", "RegisterWebViewActivity.onRegistrationComplete_priv: uvLink=" + uvLink);
			// 'response' is a json string containing the registration data.
			boolean _uvLink = uvLink;
			try {
				JSONObject jsonObj = new JSONObject(response);
				jsonObj.getString("auth_token");
				String email = jsonObj.getString("email");
				User user = new UserParser().parse(jsonObj);
				_uvLink = user.isUvLinked();
				ElrorixApplication.setUvLinked(user.isUvLinked());
				if (_uvLink) {
					GAnalytics.trackEvent("UVLink-Registration", "Success", email);
					Omniture.trackUvLink();
				} else {
					GAnalytics.trackEvent("Registration", "Success", email);
				}
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", jex.getLocalizedMessage());
				if (_uvLink) {
					GAnalytics.trackEvent("UVLink-Registration", "Fail", jex.getLocalizedMessage());	
				} else {
					GAnalytics.trackEvent("Registration", "Fail", jex.getLocalizedMessage());
				}
			}
			
			// Reached after success and failure alike, so the tab reset flag is set and the
			// activity always finishes with RESULT_OK.
			ElrorixApplication.setResetTab(true);
			RegisterWebViewActivity.this.setResult(RESULT_OK);
			RegisterWebViewActivity.this.finish();
		}
		
		@Override
		@JavascriptInterface
		public void appLoaded() {
			ElrorixLogger.d("FlxMain", "RegisterWebViewActivity: Web App Loaded ");
		}

        /**
         * Expects a JSON array whose first element holds a comma-separated tou_countries_list; for
         * example, [{"tou_countries_list":"US,CA"}] stores [US, CA], replacing any earlier list
         * rather than merging with it.
         */
        @JavascriptInterface
		public void repermissionSuccess(String response) {
			ElrorixLogger.d("FlxMain", "RegisterWebViewActivity.repermissionSuccess: " + response);
			// response is json encoded string
			// need to parse json to get "tou_countries_list"
			try {
				JSONArray jsonArray = new JSONArray(response);
				JSONObject jsonObj = jsonArray.optJSONObject(0);
				String[] touArray = jsonObj.getString("tou_countries_list").split(",");
				ElrorixApplication.setUserTou(touArray);
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", "RegisterWebViewActivity.repermissionSuccess: " + jex.getLocalizedMessage());
			}
			
		}
		
	}

}
