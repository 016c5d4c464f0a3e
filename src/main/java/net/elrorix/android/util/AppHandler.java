/*
 * Opens in-app help pages in WebViewActivity, either for the screen the user is on or for a fixed
 * help topic. Both entry points follow the same path: when offline they show the no-internet
 * dialog and stop. Otherwise they build an intent carrying the page URL under FLIX_URL and
 * ZOOM_TAG set to true, then start it with FLAG_ACTIVITY_CLEAR_TOP.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.content.Intent;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.AbstractAnalytics;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.WebViewActivity;

public class AppHandler {

	public static void handleHelpClick(Activity activity, Class helpFromActivityCls) {
        if (!ElrorixApplication.isConnected()) {
            DialogBuilder.showNoInternetDialog(activity);
        } else {
        	// The analytics screen name of the calling class becomes the article slug: for a name
        	// such as "Movie Details (Tablet)" the spaces become dashes, the parentheses are
        	// dropped and the result is lowercased, giving "movie-details-tablet".
        	String helpName = AbstractAnalytics.getScreenViewName(helpFromActivityCls.getSimpleName());
            Intent webViewIntent = new Intent(activity, WebViewActivity.class);
            if (!StringHelper.isEmpty(helpName)) {
            	webViewIntent.putExtra("FLIX_URL",
                		ElrorixAPI.getHelpArticlePageUrl(helpName.replace(" ", "-").replace("(", "").replace(")", "").toLowerCase()));
            	
            } else {
            	// When no screen name is found, the general help page opens instead of an article.
            	webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getHelpPageUrl());
            }
            webViewIntent.putExtra("ZOOM_TAG", true);
            // If a WebViewActivity is already in the task, the activities above it are closed
            // rather than another copy being stacked on top.
            webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(webViewIntent);
        }
    }
	
	public static void handleHelpClickOnTopic(Activity activity, HelpTopics topic) {
        if (!ElrorixApplication.isConnected()) {
            DialogBuilder.showNoInternetDialog(activity);
        } else {
            Intent webViewIntent = new Intent(activity, WebViewActivity.class);
            // A null topic falls back to the general help page, the same as the empty-name case in
            // handleHelpClick.
            if (topic != null) {
                webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getHelpArticlePageUrl(topic.subPath));
            } else {
                webViewIntent.putExtra("FLIX_URL", ElrorixAPI.getHelpPageUrl());
            }
            webViewIntent.putExtra("ZOOM_TAG", true);
            webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(webViewIntent);
        }
    }

	public enum HelpTopics {
		HELP_FULL_COLLECTION ("not-seeing-full-collection"),
		HELP_UV_LINKING ("uv-linking"),
		HELP_UV_MANAGE ("uv-manage");
		
		/** Path of the help article, appended to the help base URL. */
		public final String subPath;
		HelpTopics(String path) {
			subPath = path;
		}
	}
}
