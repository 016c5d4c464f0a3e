/*
 * Web view screen that reads can_cancel from its launch intent in initUI and ignores the back
 * button when that value is false.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.webkit.WebView;

public class ManageUVWebViewActivity extends WebViewActivity {
	boolean bCanCancel = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		// If the can_cancel extra is missing, getBoolean returns false, which disables back.
		bCanCancel = callerIntent.getExtras().getBoolean("can_cancel");
		if(!bCanCancel) {
		}
	}

	@Override
	public void onBackPressed() {
		if (bCanCancel)
			super.onBackPressed();
	}

	@Override
	public void loadNativeBridgeUrl(WebView webView) {
		super.loadNativeBridgeUrl(webView);
	}
}
