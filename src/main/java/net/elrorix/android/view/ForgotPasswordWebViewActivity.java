/*
 * A web view activity whose page can report a finished password reset through JavaScript.
 */
package net.elrorix.android.view;

import android.webkit.JavascriptInterface;

public class ForgotPasswordWebViewActivity extends WebViewActivity {

    @Override
    public JavascriptHandler getJsHandler() {
        return new ForgotPasswordJavascriptHandler();
    }

    final class ForgotPasswordJavascriptHandler extends JavascriptHandler {

        /**
         * Page script can call this, and it ends the activity with RESULT_OK.
         */
        @JavascriptInterface
        public void onForgotPasswordSuccess() {
            ForgotPasswordWebViewActivity.this.setResult(RESULT_OK);
            ForgotPasswordWebViewActivity.this.finish();
        }

    }

}
