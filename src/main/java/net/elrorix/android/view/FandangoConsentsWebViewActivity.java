/*
 * A WebView screen for a legal consent page. getJsHandler gives the base WebViewActivity a handler
 * with two JavaScript-callable methods that close the screen: agreeing returns RESULT_OK and
 * cancelling returns the default result.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import net.elrorix.android.util.utils.ElrorixLogger;

public class FandangoConsentsWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public WebViewActivity.JavascriptHandler getJsHandler() {
        // Builds a new handler on each call; as an inner class it can call this activity's
        // setResult and finish.
        return new FandangoConsentsWebViewActivity.FandangoConsentsJavascriptHandler();
    }

    protected class FandangoConsentsJavascriptHandler extends WebViewActivity.JavascriptHandler {

        FandangoConsentsJavascriptHandler() {
            super();
        }

        /**
         * Page JavaScript calls these methods on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void legalConsentAgree() {
            ElrorixLogger.d("FlxMain", "FandangoConsentsWebViewActivity.legalConsentAgree: ");
            // The result must be set before finish() for the caller to receive RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }

        @JavascriptInterface
        public void legalConsentCancel() {
            ElrorixLogger.d("FlxMain", "FandangoConsentsWebViewActivity.legalConsentCancel");
            // No result is set here, so the caller receives the default RESULT_CANCELED.
            finish();
        }
    }
}
