package net.elrorix.android.view;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.analytics.Omniture;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView used for repermission accounts.
 * Elrorix account repermission for use in other countries
 * 
 */
public class RepermissionWebViewActivity extends UVLinkingWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public JavascriptHandler getJsHandler() {
		return new RepermissionJavascriptHandler();
	}

	/**
	 * Replaces the inherited repermission handling: new countries are added to the stored list and
	 * the screen closes on success.
	 */
	protected class RepermissionJavascriptHandler extends UVLinkingJavascriptHandler {

		@Override
		@JavascriptInterface
		public void repermissionSuccess(String response) {
			ElrorixLogger.d("FlxMain", "RepermissionWebViewActivity.repermissionSuccess: " + response);
			// response is json object string
			// need to parse json to get "tou_countries_list"
			try {
				JSONObject jsonObj = new JSONObject(response);
				// The key is read with the brackets as written. The value is a comma-separated
				// string.
				List<String> touAdded = Arrays.asList(jsonObj.getString("tou_countries_list[]").split(","));

				// add to existing tou list
				List<String> touNew = new ArrayList<String>();
				// Existing entries come first, then the added ones, with no de-duplication. With
				// no stored list the result is just the added countries.
				if (ElrorixApplication.getUserTou() != null) {
					// get the current TOU and add to the list
					touNew.addAll(Arrays.asList(ElrorixApplication.getUserTou()));
				}
				// add the tou added to the list
				touNew.addAll(touAdded);
				// now we have a full TOU
				
				ElrorixApplication.setUserTou(touNew.toArray(new String[touNew.size()]));
				GAnalytics.trackEvent("Repermission", "Success", ElrorixApplication.getCurrentUserEmail());
				// A single added country is tracked by name. Several are tracked as the list text,
				// e.g. "[A, B]".
				Omniture.trackRepermission(touAdded.size() == 1 ? touAdded.get(0) : touAdded.toString());
				RepermissionWebViewActivity.this.setResult(RESULT_OK);
				RepermissionWebViewActivity.this.finish();
				
			} catch (JSONException jex) {
				ElrorixLogger.e("FlxMain", jex.getLocalizedMessage());
				GAnalytics.trackEvent("Repermission", "Fail", jex.getLocalizedMessage());
				ExceptionHandler.handleException(jex, RepermissionWebViewActivity.this, null);
			} catch (Exception ex) {
				ElrorixLogger.e("FlxMain", ex.getLocalizedMessage(), ex);
				ExceptionHandler.handleException(ex, RepermissionWebViewActivity.this, null);
			}
			
		}

		@JavascriptInterface
		public void cancelRepermission() {
			ElrorixLogger.d("FlxMain", "RepermissionWebViewActivity.cancelRepermission");
			doCancelWebView();
		}
	}

}
