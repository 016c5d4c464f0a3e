/*
 * Hosts the UV account-linking web page and its JavaScript bridge. onCreate reads an optional
 * JSON_STRING extra and chooses an analytics category and Omniture key from the calling class
 * name; loadNativeBridgeUrl later passes that JSON to the page. Bridge callbacks handle linking,
 * unlinking, repermission, cancellation and auth-token refresh. Link and unlink update the app's
 * UV-linked state and analytics, then finish with RESULT_OK, while cancel and back finish with
 * RESULT_CANCELED.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.analytics.Omniture;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.parser.UserParser;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView used for account linking.
 * Elrorix account linking
 * 
 */
public class UVLinkingWebViewActivity extends WebViewActivity {

	/**
	 * Null unless callerName matches one of the callers checked in onCreate; used as the category
	 * for every link success or failure event.
	 */
	private String GANALYTICS_UV_LINK_CATEGORY;
	/**
	 * A null key makes uvLinkSuccess use the keyless Omniture.trackUvLink overload instead of the
	 * caller-specific one.
	 */
	private String OMNITURE_KEY;
	/**
	 * The JSON_STRING extra from the caller; it is parsed for offer_type when the caller is the
	 * redemption flow and forwarded to the page in loadNativeBridgeUrl.
	 */
	private String validateTokenJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (callerIntent != null) {
			validateTokenJson = callerIntent.getStringExtra("JSON_STRING");//when redeeming
			// uv-link initiations, e.g. login landing page, account settings page, etc.
			if (callerName != null) {
				// Matching uses indexOf, so any callerName that contains the fully qualified class
				// name counts, and the first matching branch wins.
				if (callerName.indexOf(LandingPageFragment.class.getName()) > -1) {
					GANALYTICS_UV_LINK_CATEGORY = "UVLink-Login";
					OMNITURE_KEY = "dc2_uv_link_via_login";
				}
				else if (callerName.indexOf(RedemptionFlowActivity.class.getName()) > -1 || 
						callerName.indexOf(RedemptionFlowActivity.class.getName()) > -1) {
					// The category is set before parsing, so missing or malformed JSON still
					// yields UVLink-Redemption; it becomes UVLink-Redemption-UV, with its Omniture
					// key, only when offer_type equals DC_UV ignoring case.
					GANALYTICS_UV_LINK_CATEGORY = "UVLink-Redemption";
					try {
						JSONObject jsonObj = new JSONObject(validateTokenJson);
						if (ValidateTokenResult.OfferType.DC_UV.toString().equalsIgnoreCase(jsonObj.optString("offer_type"))) {
							GANALYTICS_UV_LINK_CATEGORY = "UVLink-Redemption-UV";
							OMNITURE_KEY = "dc2_uv_link_via_uv_title_redemption";
						}
					} catch (Exception ex) {
						// Any parse failure is only logged, keeping the category chosen above and
						// leaving OMNITURE_KEY null.
						ElrorixLogger.d("FlxMain", "UVLinkingWebViewActivity: " + ex.getMessage() + " - JSONException when parsing json: " + validateTokenJson);
					}
				} 
				else if (callerName.indexOf(CollectionTabFragment.class.getName()) > -1) {
					GANALYTICS_UV_LINK_CATEGORY = "UVLink-Collection";
					OMNITURE_KEY = "dc2_uv_link_via_collection";
				}
				else if (callerName.indexOf(ProfileViewActivity.class.getName()) > -1) {
					GANALYTICS_UV_LINK_CATEGORY = "UVLink-Profile";
					OMNITURE_KEY = "dc2_uv_link_via_profile";
				}

			}
			
		}

	}

	@Override
	public JavascriptHandler getJsHandler() {
		return new UVLinkingJavascriptHandler();
	}

	@Override
	public void loadNativeBridgeUrl(WebView w) {
		super.loadNativeBridgeUrl(w);
		if (validateTokenJson != null) {
			// escape backslashes first so the json stays intact inside the single-quoted js string
			String loadUrl = "javascript:FLX.NativeBridge.setRedemptionResponse('"
							+ validateTokenJson.replace("\\", "\\\\").replaceAll("'", "\\\\'") + "');";
			w.loadUrl(loadUrl);
			ElrorixLogger.d("FlxMain", "loadNativeBridgeUrl:" + loadUrl);
		}
	}
	
	/**
	 * Back always ends the activity with RESULT_CANCELED, the same as the page's cancelUVLink.
	 */
	@Override
	public void onBackPressed() {
		doCancelWebView();
	}

    public void doCancelWebView() {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

	protected class UVLinkingJavascriptHandler extends JavascriptHandler {

		@JavascriptInterface
		public void resetAuthToken() {
			// authToken and webView come from the superclass; nothing is sent to the page when no
			// token is held.
			if (authToken != null) {
				final String loadUrl = "javascript:FLX.NativeBridge.setAuthToken('" + authToken + "');";
				// Bridge calls come on the web view's own thread; the web view is used on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl(loadUrl);
					}
				});
			}
		}

		@JavascriptInterface
		public void cancelUVLink() {
			doCancelWebView();
		}

		/**
		 * getString throws when auth_token or email is missing, which skips the success steps and
		 * records a Fail event. On success the collections tab is reloaded and the forced-relink
		 * flag cleared. The activity finishes with RESULT_OK on both paths.
		 */
		@JavascriptInterface
		public void uvLinkSuccess(String response) {
			ElrorixLogger.d("FlxMain", "UVLinkingWebViewActivity.uvLinkSuccess");
			// 'response' is a json string containing the registration data.
			try {
				JSONObject jsonObj = new JSONObject(response);
				jsonObj.getString("auth_token");
				String email = jsonObj.getString("email");
				new UserParser().parse(jsonObj);
				// Sets the linked flag to true regardless of the parsed user, unlike the
				// registration flow, which reads it from the parsed user.
				ElrorixApplication.setUvLinked(true);
				AbstractStartupActivity.getInstance().loadCollectionsTab(true);
				GAnalytics.trackEvent(GANALYTICS_UV_LINK_CATEGORY, "Success", email);
				ElrorixApplication.setForceUVRelinkRequired(false);//make sure after successful linking, the condition is off
				if (OMNITURE_KEY == null) {
					Omniture.trackUvLink();
				} else {
					Omniture.trackUvLink(OMNITURE_KEY);
				}
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", jex.getLocalizedMessage());
				GAnalytics.trackEvent(GANALYTICS_UV_LINK_CATEGORY, "Fail", jex.getLocalizedMessage());
			}
			UVLinkingWebViewActivity.this.setResult(RESULT_OK);
			UVLinkingWebViewActivity.this.finish();
		}

		@Override
		@JavascriptInterface
		public void appLoaded() {
			ElrorixLogger.d("FlxMain", "UVLinkingWebViewActivity: Web App Loaded ");
		}

        /**
         * Works out which countries are new for analytics, then stores the full server list. For
         * example, stored [US] with response "US,CA" tracks "CA" and stores [US, CA], while two
         * new countries would be tracked as "[CA, GB]". Unlike link and unlink, this callback
         * leaves the activity open.
         */
        @JavascriptInterface
		public void repermissionSuccess(String response) {
			ElrorixLogger.d("FlxMain", "UVLinkingWebViewActivity.repermissionSuccess: " + response);
			try {
				JSONObject jsonObj = new JSONObject(response);
				new UserParser().parse(jsonObj);
				String touCommaDelimited = jsonObj.getString("tou_countries_list");
				// keep only the tou countries not already known for the user
				List<String> touAdded = new ArrayList<String>(Arrays.asList(touCommaDelimited.split(",")));
				if (ElrorixApplication.getUserTou() != null) {
					touAdded.removeAll(Arrays.asList(ElrorixApplication.getUserTou()));
				}
				// Must come after removeAll; storing first would make every country look already
				// known and leave touAdded empty.
				ElrorixApplication.setUserTou(touCommaDelimited.split(","));
				GAnalytics.trackEvent("Repermission", "Success", ElrorixApplication.getCurrentUserEmail());
				Omniture.trackRepermission(touAdded.size() == 1 ? touAdded.get(0) : touAdded.toString());
				
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", jex.getLocalizedMessage());
				GAnalytics.trackEvent("Repermission", "Fail", jex.getLocalizedMessage());
			} catch (Exception ex) {
				ElrorixLogger.e("FlxMain", ex.getLocalizedMessage(), ex);
			}
		}
		
		/**
		 * On success the linked flag is cleared and UV content is removed from the local database.
		 * A JSONException skips both steps, but the activity still finishes with RESULT_OK.
		 */
		@JavascriptInterface
		public void uvUnlinkSuccess(String response) {
			ElrorixLogger.d("FlxMain", "UVLinkingWebViewActivity.uvUnlinkSuccess" + response);
			try {
				JSONObject jsonObj = new JSONObject(response);
				new UserParser().parse(jsonObj);
				ElrorixApplication.setUvLinked(false);
				GAnalytics.trackEvent("UVLink-Registration", "Success", ElrorixApplication.getCurrentUserEmail());
				Omniture.trackUvLink("dc2_uv_unlink");
				ContentDAO.deleteUVContentFromDB();
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", jex.getLocalizedMessage());
				GAnalytics.trackEvent("UVLink-Registration", "Fail", jex.getLocalizedMessage());
			}
			UVLinkingWebViewActivity.this.setResult(RESULT_OK);
			UVLinkingWebViewActivity.this.finish();
		}
		
	}

}
