/*
 * Shows an opt-in confirmation page during redemption for one content provider, named by the
 * "content_provider" extra. The header shows that provider's name, taken from the server config
 * when it has one and otherwise from DefaultProviderOptinLinks. When the provider has
 * studio-specific opt-in text, that text is shown in a WebView with a checkbox, and its link
 * target is the provider's privacy policy URL for the current locale. Continue returns RESULT_OK
 * with an "optIn" flag that combines the incoming flag and the checkbox. Links tapped in the
 * opt-in text open in WebViewActivity rather than inside the embedded view.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.DefaultProviderOptinLinks;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

public class RedemptionConfirmationOptinActivity extends ElrorixActivity
		implements View.OnClickListener {
	/**
	 * Provider key from the launch extras; it selects the provider name, the privacy policy URL
	 * and the studio opt-in text.
	 */
	String contentProvider;
	private CheckBox studioOptinCheckbox;
	private WebView studioOptinWebView;
	private StudioOptInTextWebViewClient studioWebViewClient;
	/**
	 * Opt-in state passed in by the caller; it is ORed with the studio checkbox when the result is
	 * returned.
	 */
	private boolean bOptIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent startIntent = getIntent();
		if(startIntent != null)
		{
			bOptIn = startIntent.getBooleanExtra("optIn", false);
		}
		
		setContentView(R.layout.redemption_optin_page);		
		// The window is stretched to fill the screen in both directions, overriding whatever size
		// the theme would give this activity's window.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		Bundle bundle = startIntent.getExtras();
    	if( bundle != null )
    	{
    		contentProvider = bundle.getString("content_provider");
    	}

        Button confirmBtn = (Button) findViewById(R.id.button_redeem_continue);
        if(confirmBtn != null)
        {
   		  confirmBtn.setText(Localizer.get(KEYS.REDEEM_CONTINUEBTN));
   		  confirmBtn.setOnClickListener(this);
        }

        TextView headerTextView = (TextView) findViewById(R.id.textView_redeem_optin_header);
        if(headerTextView != null)
        {
         	// fetch the content provider name
        	String providerName = null;
        	ElrorixConfig elrorixConfig = ElrorixApplication.getElrorixConfig();
        	// Lookup order is config first and built-in defaults second; the defaults are used
        	// both when there is no config and when the config has no name for this provider.
        	if(elrorixConfig != null && elrorixConfig.getProviderName(contentProvider) != null)
        	{
        		providerName = elrorixConfig.getProviderName(contentProvider);
        	}
        	else
        	{
        		providerName = DefaultProviderOptinLinks.getProviderName(contentProvider);
        	}
        	
        	// set the text
    		String headerString = StringHelper.formatStringWithParameterMappings(Localizer.get(KEYS.OPTIN_HEADER), new String[] {"provider_name"}, new String[] {providerName} );
    		headerTextView.setText(headerString);
        }		
    	
        // The studio section is optional: when it stays hidden, studioOptinCheckbox remains null
        // and isStudioOptinChecked depends only on the incoming flag.
        LinearLayout studioSpecificOptinLayout = (LinearLayout) findViewById(R.id.studio_specific_optin_linearlayout);
        if(studioSpecificOptinLayout != null)
        {
	        // figure out if we have OptIn Provider-specific info to show or not
	        String studioPrivacyPolicyUrl = getStudioPrivacyPolicyUrl(contentProvider);
	
	        // An empty or missing studio opt-in string means the provider has nothing extra to
	        // show, so the whole section is removed from the layout.
	        if (StringHelper.isEmpty(Localizer.getStudioOptInString(contentProvider)))
	        {
	        	studioSpecificOptinLayout.setVisibility(View.GONE);
	        }
	        else
	        {
	        	studioOptinCheckbox = (CheckBox)findViewById(R.id.checkBox_studio_specific_optin);
	        	
				// set the webview to show the provider-specific opt-in text of this studio
	            studioOptinWebView = (WebView)findViewById(R.id.webView_studio_specific_optin);
	            studioWebViewClient = new StudioOptInTextWebViewClient();
	            studioOptinWebView.setWebViewClient(studioWebViewClient);
	            // The body margin and padding are zeroed so the text lines up with the surrounding
	            // layout; formatStudioOptinText has already HTML-encoded the text parts around the
	            // link.
	            studioOptinWebView.loadData("<html><body style=\"margin: 0; padding: 0; \">" + formatStudioOptinText(contentProvider, studioPrivacyPolicyUrl) + "</body></html>", "text/html; charset=UTF-8", null);
	            WebSettings webViewSettings = studioOptinWebView.getSettings();
	            // The font size comes from an integer resource and the background colour is set to
	            // match the inactive background, so the WebView blends into the native layout.
	            webViewSettings.setDefaultFontSize(getResources().getInteger(R.integer.nbc_optin_font_size));
	            studioOptinWebView.setBackgroundColor(getResources().getColor(R.color.bg_inactive));
	            
	            //set layout to visible
	        	studioSpecificOptinLayout.setVisibility(View.VISIBLE);
	        }
        }
	}
		
    /**
     * Entering and leaving both use a plain fade in and fade out, as a two-element array of the
     * incoming and outgoing animation resources.
     */
    @Override
    protected int[] getTransitInAnimations() {
    	int[] animations = new int[2];
    	animations[0] = R.anim.abc_fade_in;
    	animations[1] = R.anim.abc_fade_out;
        return animations;
    }
    
    @Override
    protected int[] getTransitOutAnimations() {
    	int[] animations = new int[2];
    	animations[0] = R.anim.abc_fade_in;
    	animations[1] = R.anim.abc_fade_out;
        return animations;
    }
	
	/**
	 * Builds the locale string the server lookup expects. For the US locale it is rebuilt from the
	 * user's country: if that country's domain had "fr" as its first language and the country were
	 * "CA", the string would become "fr_CA". Other locales are used as they are. Then, as with the
	 * provider name, the config URL is preferred and DefaultProviderOptinLinks is the fallback.
	 */
	private String getStudioPrivacyPolicyUrl(String contentProvider) 
	{
		// fetch the string to use for locale info
		String localeString = ElrorixApplication.getLocale().toString();
		
		// additional processing to make sure we use the locale string the way
		// that is expected by the server
		if (Locale.US.equals(ElrorixApplication.getLocale())) 
		{
			Localizer.Domains domain = Localizer.Domains.languagesFromCountry(ElrorixApplication.getUserCountry());
			if(domain != null)
			{
				// Only the first language listed for the country's domain is used.
				localeString = domain.languages[0] + "_" + ElrorixApplication.getUserCountry();
			}
		}
		
		String privacyPolicyUrl = null;
		
		// fetch the privacy policy
    	ElrorixConfig elrorixConfig = ElrorixApplication.getElrorixConfig();
    	if(elrorixConfig != null && elrorixConfig.getPrivacyPolicyURL(contentProvider, localeString) != null)
    	{
    		privacyPolicyUrl = elrorixConfig.getPrivacyPolicyURL(contentProvider, localeString);
    	}
    	else
    	{
    		privacyPolicyUrl = DefaultProviderOptinLinks.getPrivacyPolicyURL(contentProvider, localeString);
    	}
		
		return privacyPolicyUrl;
	}


	/**
	 * Replaces the first "%s(link text)" token with an anchor to the privacy policy URL and
	 * HTML-encodes the text on both sides of it. For "Read %s(privacy policy) now." the token
	 * starts at index 5 and the ')' is at 22, giving prefix "Read ", link text "privacy policy"
	 * (indexes 8 to 21) and suffix " now.".
	 */
	private String formatStudioOptinText(String contentProvider, String studioPrivacyPolicyUrl) 
	{
		String studioOptInString = Localizer.getStudioOptInString(contentProvider);
		try 
		{
		    // get the indexes of the replacement token
		    int startIndex = studioOptInString.indexOf("%s(");
		    // The search for ')' starts at the token, so a ')' earlier in the text does not end
		    // the link.
		    int endIndex = studioOptInString.indexOf(")", startIndex);
		    // Without a "%s(" token, startIndex is -1 and substring throws; the catch below then
		    // returns the raw string unchanged.
		    String prefix = TextUtils.htmlEncode(studioOptInString.substring(0, startIndex));
		    String linkText = TextUtils.htmlEncode(studioOptInString.substring(startIndex + 3, endIndex));
            String suffix = TextUtils.htmlEncode(studioOptInString.substring(endIndex + 1));  
            studioOptInString = prefix + "<a href=\"" + studioPrivacyPolicyUrl + "\">" + linkText + "</a>" + suffix;
        } 
		catch (Exception ex) 
		{
            // in case of error (such as misplaced percent sign) send back the raw string
        }
		
		return studioOptInString;
	}

	// checks the combination of the following settings to determine if the optin box was selected or not:
	// 	the user's optin setting which is sent into this activity
	//	the Studio-specific optin box
	public boolean isStudioOptinChecked()
	{
		// Because this is an OR, an incoming opt-in of true always gives true, whether the studio
		// box is checked or absent; the checkbox can only add consent, never remove it.
		return (studioOptinCheckbox != null && studioOptinCheckbox.isChecked()) || bOptIn;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.button_redeem_continue:
				Intent intent = new Intent();
				// The result is returned under the same "optIn" key that was read from the
				// launching intent.
				intent.putExtra("optIn", isStudioOptinChecked());
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Routes link taps from the opt-in text out of the small embedded WebView.
	 */
	private class StudioOptInTextWebViewClient extends WebViewClient 
    {
    	@Override
	    public void onPageFinished(WebView view, String url) 
	    {
	    }
	    
    	@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        super.onPageStarted(view, url, favicon);
	    }

    	// links in the opt-in text are opened in the in-app web view
    	@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
    		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing WebViewActivity in the task and clears
    		// the activities above it, rather than stacking another copy.
    		Intent privacyPolicyIntent = new Intent(RedemptionConfirmationOptinActivity.this, WebViewActivity.class);
    		privacyPolicyIntent.putExtra("FLIX_URL", url);
    		privacyPolicyIntent.putExtra("ZOOM_TAG", true);
    		privacyPolicyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(privacyPolicyIntent);
    		
	    	// Returning true stops the embedded WebView from loading the link itself.
	    	return true;
	    }
    }
}
