/*
 * Hosts a single WebView that loads the FLIX_URL intent extra with authorization headers, and
 * reuses that WebView across orientation changes. onCreate reads the intent flags, resets cookies
 * and calls initUI, which attaches the WebView and wires its page and progress clients.
 * FWebViewClient counts pending loads so that focus and the native bridge call happen only when
 * the last load finishes. JavascriptHandler lets page scripts close the activity or report errors.
 * Back, forward and refresh come from clicks, menu items or the back key, depending on the intent
 * flags.
 */
package net.elrorix.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elrorix.video.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;
import net.elrorix.android.view.common.TabbedActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewActivity extends TabbedActivity implements
				View.OnClickListener, ElrorixOptionItemsResponseInterface {

	/**
	 * Set from the CALLER_NAME extra at the end of initUI.
	 */
	protected String callerName;
	/**
	 * True between onResume and onPause, and false after onDestroy; onReceivedError shows its
	 * dialog only while this is true.
	 */
	protected boolean isRunning;
	protected WebView webView;
	private FrameLayout webViewHolder;
	protected Intent callerIntent;
	private ProgressBar pb;
	protected Locale locale;
	protected String authToken;
	protected String deviceid;
	private boolean bUseNavigationButtons = true;
	private boolean bHideActionBar = false;
	private boolean bDisableBackButton = false;
	/**
	 * Reset on every onCreate; the error dialog is shown only while this is false.
	 */
	private boolean errorShown;

	private final static String CURRENT_PAGE = "currentPage";
	
	/**
	 * Intent extra keys read in onCreate: whether the nav menu items show (default true), whether
	 * the action bar is hidden (default false), and whether the back key only steps through web
	 * history (default false).
	 */
	public final static String USE_NAVIGATION_BUTTONS ="use_navigation_buttons";
	public final static String HIDE_ACTION_BAR ="hide_action_bar";
	public final static String DISABLE_BACK_BUTTON ="disable_back_button";
	/**
	 * Called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// The flags are read before initUI and the menu callbacks, because both of those depend on
		// them.
		bUseNavigationButtons = getIntent().getBooleanExtra(USE_NAVIGATION_BUTTONS, true);
		bHideActionBar = getIntent().getBooleanExtra(HIDE_ACTION_BAR, false);
		bDisableBackButton = getIntent().getBooleanExtra(DISABLE_BACK_BUTTON, false);
		if (bUseNavigationButtons) {
		}
		
		setContentView(R.layout.webview_nonavigation);
		
		locale = Localizer.getLocale();
		authToken = ElrorixApplication.getAuthToken();
		deviceid = ElrorixApplication.getDeviceID();
		errorShown = false;

		//using last non configuration instance might not be the best way to hold persistent state accross orientation changes.
		webView = (WebView) getLastCustomNonConfigurationInstance();	
		
		// Remote debugging of web contents is turned on only when the app is built debuggable.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		
		// Each creation starts with the cookie store emptied before the first request is made in
		// initUI.
		CookieManager cMgr = CookieManager.getInstance();
		cMgr.removeAllCookie();
        cMgr.acceptCookie();
		
		initUI();
		// Phones are locked to portrait, so only tablets rotate and go through the retained
		// WebView path.
		if (!TabletUtils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if (bHideActionBar && this.getSupportActionBar() != null ) {
			this.getSupportActionBar().hide();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		// The app-wide reload flag is consumed once. It is cleared before reloading, so a later
		// resume does not reload again until something sets it.
		if (ElrorixApplication.isWebviewReload()&& webView != null) {
			ElrorixApplication.setWebviewReload(false);
			webView.reload();
		}

	}


	// retain the webview across device orientation changes
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The same WebView is returned from getLastCustomNonConfigurationInstance in the next
		// onCreate. This keeps the page and its history over a rotation instead of reloading
		// FLIX_URL into a fresh view.
		return webView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_phone_menu, menu);
		
		// Every known item is hidden first, then only the ids from getVisibleMenuItems are shown
		// as action buttons. If that method returns null, no item is visible.
		if (menu != null) {
			// First we hide all the items by default and then we check for our
			// supported items. IF we have supported items then we make them
			// visible
			for (int i = 0; i < (ElrorixOptionItemsResponseInterface.allMenuItems).length; i++) {
				menu.findItem(ElrorixOptionItemsResponseInterface.allMenuItems[i]).setVisible(false);
				menu.findItem(ElrorixOptionItemsResponseInterface.allMenuItems[i]).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}

			int[] visibleItems = getVisibleMenuItems();

			if (visibleItems != null && visibleItems.length > 0) {
				for (int i = 0; i < visibleItems.length; i++) {
					menu.findItem(visibleItems[i]).setVisible(true);
					menu.findItem(visibleItems[i]).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}

		return true;
	}
	
	
	public void onConfigurationChanged(Configuration newConfig) {
		ElrorixLogger.d("FlxMain", "WebViewActivity.onConfigurationChanged");
		if (webView != null) {
		}
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Precondition: the intent must carry extras, and FLIX_URL is expected among them, because
	 * getExtras() is dereferenced without a check.
	 */
	protected void initUI() {
		callerIntent = getIntent();
		webViewHolder = (FrameLayout) findViewById(R.id.webViewholder_tab);
		pb = (ProgressBar) findViewById(R.id.pb);
		
		// A new WebView is built only when none was retained. A retained one is given new clients
		// bound to this activity instance and added to the new holder.
		if (webView == null) {
			ElrorixLogger.d("FlxMain", "WebViewActivity.initUI: webview initialized");
			webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		webView.setWebViewClient(new FWebViewClient());  		
		webView.setWebChromeClient(new FWebViewClientChrome(pb));
		// This works for a retained view only because onDestroy removed it from the old holder,
		// since a View with a parent cannot be added again.
		webViewHolder.addView(webView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		
		if(callerIntent.getExtras().getBoolean("ZOOM_TAG"))
			webView.getSettings().setBuiltInZoomControls(true);
		
		
		// Exposes the handler to page scripts under the name flxvid. Only the methods marked
		// @JavascriptInterface are the ones scripts can call.
		webView.addJavascriptInterface(getJsHandler(), "flxvid");

		ElrorixLogger.d("FlxMain", "WebViewActivity.initUI: loadUrl: " + callerIntent.getExtras().getString("FLIX_URL"));
		Map<String, String> headers = generateHeaders();
		// The first request carries the full header set from generateHeaders. Later navigations go
		// through generateHeadersFor instead.
		webView.loadUrl(callerIntent.getExtras().getString("FLIX_URL"),headers);

		if (callerIntent != null) {
			callerName = callerIntent.getStringExtra("CALLER_NAME");
		}
	} //end of initUI

	public JavascriptHandler getJsHandler(){
		return new JavascriptHandler();
	}	
	
	protected class JavascriptHandler {

		  JavascriptHandler() {
		  }

		  /**
		   * Parses jsonData as an array and reads content_id from its first object. A parse
		   * failure is caught and ignored.
		   */
		  public void onRedemptionComplete(final String jsonData){
				runOnUiThread(new Runnable(){
					public void run() {
					}
				});		
				
				try {
					JSONArray jsonObj = new JSONArray(jsonData);
					String contentUUID = jsonObj.optJSONObject(0).getString(
							"content_id");
				} catch (JSONException e) {
				}
				
		  }

		  public void onAlreadyRedeemed(){
				 
		  }
		  /**
		   * Lets the page close this activity when authentication fails.
		   */
		  @JavascriptInterface public void onAuthenticationError(){
			  WebViewActivity.this.finish();
		  }
		  public void onRegistrationComplete(){
			  
		  }
		  
		  @JavascriptInterface public void appLoaded() {
			  ElrorixLogger.d("FlxMain", "WebViewActivity: Web App Loaded ");
		  }

		  public void navigate(String path){
			  
		  }
		  
		  /**
		   * Turns the JSON error text from the page into a DaoException and routes it through the
		   * app's shared exception handling, with this activity as context.
		   */
		  @JavascriptInterface public void error(String errJson) {
			  ElrorixLogger.e("FlxMain", "WebViewActivity.error: " + errJson);
			  DaoException ex = DaoException.create(errJson);
			  ExceptionHandler.handleException(ex, WebViewActivity.this, null);	
		  }
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				// Back and forward act only when the WebView holds focus and has history in that
				// direction; otherwise the click does nothing.
				if (webView.isFocused() && webView.canGoBack()) {
					webView.goBack();
				}
				break;
			case R.id.forward:
				if (webView.isFocused() && webView.canGoForward()) {
					webView.goForward();
				}
				break;
			case R.id.reload:
				webView.reload();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Normally the back key is passed to the parent activity when this one is embedded, or
		// else handled by default. With DISABLE_BACK_BUTTON set, it only steps back through web
		// history and never leaves the screen.
		if (!bDisableBackButton) {
			if (getParent() != null) {
				getParent().onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else if (webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		}		
	}
	

	/**
	 * Builds the request headers from the cached token and device id. For example, with token t,
	 * id d and Attached_UDID true, Authorization is "t:d". Without that extra, Authorization is
	 * "t". The upper-cased udid key always gets d whenever d is non-empty.
	 */
	protected Map<String, String> generateHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		boolean shouldAttachUDID = callerIntent.getExtras().getBoolean("Attached_UDID", false);
		if (shouldAttachUDID && !StringHelper.isEmpty(authToken)
				&& !StringHelper.isEmpty(deviceid)) {
			headers.put("Authorization", authToken + ":" + deviceid);
		} else if (!StringHelper.isEmpty(authToken)) {
			headers.put("Authorization", authToken);
		}
		if (!StringHelper.isEmpty(deviceid)) {
			headers.put("udid".toUpperCase(), deviceid);
		}
		
		return headers;
	}

	/**
	 * Returns the full headers only for URLs whose host and scheme match FLIX_URL, ignoring case.
	 * Any other target, or a null URL, gets an empty map, so the token stays within the start
	 * site's origin.
	 */
	private Map<String, String> generateHeadersFor(String url) {
		String baseUrl = callerIntent.getStringExtra("FLIX_URL");
		if (url != null && baseUrl != null) {
			Uri target = Uri.parse(url);
			Uri origin = Uri.parse(baseUrl);
			if (target.getHost() != null && target.getHost().equalsIgnoreCase(origin.getHost())
					&& target.getScheme() != null && target.getScheme().equalsIgnoreCase(origin.getScheme())) {
				return generateHeaders();
			}
		}
		return new HashMap<String, String>();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void loadNativeBridgeUrl(WebView view) {
		String javaNativeBridgeCall = callerIntent
				.getStringExtra("JAVA_NATIVEBRIDGE");
		String intentUrl = callerIntent.getStringExtra("FLIX_URL");
		// make sure native bridge paramete is available and load url request
		// matches intent request
		if ((!StringHelper.isEmpty(javaNativeBridgeCall)) && intentUrl.equals(webView.getUrl())) {
			// call nativeBridge on webcontent ready and context matches
			view.loadUrl(javaNativeBridgeCall);
			ElrorixLogger.d("FlxMain", "loadNativeBridgeUrl:" + javaNativeBridgeCall);
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard opened by the page before the activity leaves the foreground.
		imm.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onDestroy() {
			
		if (webView != null) {
			webView.stopLoading();
			//remove the webview from parent
			webViewHolder.removeView(webView);
		}
		

		this.setVisible(false);
		super.onDestroy();
		isRunning = false;
	}
	
	private class FWebViewClient extends WebViewClient {
		/**
		 * Number of loads still pending. Links routed through shouldOverrideUrlLoading add one,
		 * onPageStarted raises it to at least one, and onPageFinished takes one off. For example,
		 * initial load: start gives 1, finish gives 0. Redirect mid-load: start 1, override 2,
		 * finish 1, start stays 1, finish 0. Focus and the bridge call fire only at 0.
		 */
		private int loadingViews = 0;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			ElrorixLogger.d("FlxMain", "WebViewActivity.onPageStarted: " + url + " loading #:" + loadingViews);
			loadingViews = Math.max(loadingViews, 1);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ElrorixLogger.d("FlxMain", "WebViewActivity.shouldOverrideUrlLoading: " + url + " loading #:" + loadingViews);
			loadingViews++;
			// Every navigation is reloaded by hand so that headers can be attached, and returning
			// true stops the WebView from loading the URL itself.
			webView.loadUrl(url,generateHeadersFor(url));
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			ElrorixLogger.e("FlxMain", "WebViewActivity.onReceivedError: " + errorCode + ": " + description + " at " + failingUrl);
			if (!errorShown && isRunning) {
				DialogBuilder.createDialog(WebViewActivity.this, DialogBuilder.URL_SERVER_ERROR).show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			ElrorixLogger.d("FlxMain", "WebViewActivity.onPageFinished: " + url + " loading #:" + loadingViews);
			loadingViews--;
			if (loadingViews == 0) {
				// set focus on page contents for keyboard navigation
				view.requestFocus(View.FOCUS_DOWN);
				loadNativeBridgeUrl(view);
			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	}
	
	private class FWebViewClientChrome extends WebChromeClient{
		private ProgressBar pb;
		public FWebViewClientChrome(ProgressBar pb){
			  this.pb = pb;
		  }	  
		
	    public void onProgressChanged (WebView view, int newProgress){
	    	// The bar is made visible when progress starts below 100 while it is hidden, and it is
	    	// hidden again once progress reaches 100.
	    	if(newProgress < 100 && pb.getVisibility() == ProgressBar.GONE){
	    		pb.setVisibility(ProgressBar.VISIBLE);
	    	}
	    	pb.setProgress(newProgress);
	    	if(newProgress == 100){
	    		pb.setVisibility(ProgressBar.GONE);
	    	}
	    }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return onSelectItem(item);
    }
    
    public boolean onSelectItem(MenuItem item) {
		boolean bReturn = true;
		if (item.getItemId() == R.id.menuBack) {
			if (webView.isFocused() && webView.canGoBack()) {
				webView.goBack();
			}
		} else if (item.getItemId() == R.id.menuForward) {
			if (webView.isFocused() && webView.canGoForward()) {
				webView.goForward();
			}
		} else if (item.getItemId() == R.id.menuRefresh) {
			webView.reload();
		} else if (item.getOrder() == 0) {
			this.onBackPressed();
		} else {
			bReturn = false;
		}

		return bReturn;
	}
    
	
	@Override
    public void clearSearch() {
    	
    }

	@Override
	public boolean shouldHandleSearch() {
		return false;
	}

	@Override
	public ContentsCollection handleSearchTyping(String cs) {
		return null;
	}

	@Override
	public void handleSearchEnter(String cs) {
	}

	@Override
	public void handleSearchSelect(ElrorixContent content) {
	}

	@Override
	public int[] getVisibleMenuItems() {

		// With navigation buttons enabled, refresh, back and forward are shown. Null leaves every
		// menu item hidden.
		if (bUseNavigationButtons) {
			int[] mSupportedItems = { R.id.menuRefresh, R.id.menuBack, R.id.menuForward };
			return mSupportedItems;
		} else {
			return null;
		}

	}       
	
} //end of WebViewActivity
