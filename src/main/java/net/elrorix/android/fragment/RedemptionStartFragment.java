/*
 * Runs the first screen of a redemption flow. The user types a code and taps the redeem button,
 * and the code is validated on a worker thread through TokenDAO; on success a
 * CONFIRM_REDEMPTION_REQUEST message is handed to the controller. Each step is posted as a message
 * to mEventhandler, whether it comes from the click handler, the worker or the JavaScript bridge.
 * When the server returns DC_400 or DC_500, a WebView loads captcha.html. After that, each redeem
 * tap injects script that reads the challenge and response fields and calls back through the
 * "flxvid" bridge. The bridge stores both values in shared fields and posts
 * VALIDATE_REDEMPTION_CODE_WITH_CAPTCHA, which triggers the validation. The text watcher enables
 * the redeem button only while the trimmed input is non-blank.
 */
package net.elrorix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorix.video.R;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.JavascriptCallback;
import net.elrorix.android.view.OfferDetailActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.WebViewActivity;

/**
 * First step of the redemption flow. The user enters a code, may be asked to solve a captcha, and
 * the code is validated. On success, message CONFIRM_REDEMPTION_REQUEST is passed to
 * controllerInterface, which runs the confirmation step.
 */
public class RedemptionStartFragment extends RedemptionFlowFragment implements TextWatcher, View.OnClickListener {

    /**
     * Holds the code the user enters; it is trimmed before every validation, and its visibility is
     * copied to the code layout, the redeem button and the more-info link.
     */
    protected EditText mRedemptionCodeText;
    private Button mRedemptionBtn;

    private LinearLayout mCaptchaPlaceHolder;
    private WebView mCaptChaWebView;
    /**
     * The challenge and response are written by the JavaScript bridge and read by the worker
     * thread inside doValidateToken; both are reset to empty strings before each redeem attempt.
     */
    private String mCaptchaChallenge;
    private String mCaptchaResponse;

    private CaptchaWebChromeClient mCaptchaWebChromeClient;
    private CaptchaWebViewClient mCaptchaWebClient;
    /**
     * Set only through setCaptChaEnabled; it decides whether a redeem tap validates directly or
     * first asks the captcha page for its values.
     */
    private boolean mIsCaptchaEnabled;
    private TextView moreTextView;

    /**
     * The Handler is built without a Looper argument, so it uses the looper of the thread that
     * constructs the fragment; the worker thread and the bridge post messages here instead of
     * touching views themselves.
     */
    private final Handler mEventhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_CAPTCHA_BOX:
                    setCaptChaEnabled(true);
                    break;

                case VALIDATE_REDEMPTION_CODE_WITH_CAPTCHA:
                    // The page has reported its challenge and response through the bridge.
                    doValidateToken(mRedemptionCodeText.getText().toString().trim());
                    break;

                case VALIDATE_REDEMPTION_CODE:
                    // Clearing both values first means a plain validation sends empty strings. In
                    // the captcha case, the page callback fills them again before validation runs.
                    mCaptchaChallenge = "";
                    mCaptchaResponse = "";
                    if (mIsCaptchaEnabled) {
                        // Read the captcha challenge and response from the page; the page
                        // reports them through the javascript callback
                        mCaptChaWebView
                                .loadUrl("javascript:( function () { var challenge = document.getElementById('recaptcha_challenge_field').value;"
                                        + "var response = document.getElementById('recaptcha_response_field').value; "
                                        + "window.flxvid.getCapchaChallengeResponse(challenge, response); } ) ()");
                    }
                    else {
                        // Validate the trimmed code without captcha
                        doValidateToken(mRedemptionCodeText.getText().toString().trim());
                    }
                    break;

                case RELOAD_CAPTCHA_BOX:
                    setCaptChaEnabled(true);
                    // setCaptChaEnabled starts loading captcha.html again, and reload then
                    // refreshes the page, so the user gets a new challenge after DC_501.
                    mCaptChaWebView.reload();
                    break;

                // Confirm redemption message
                case RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST:
                    // The controller receives the same message object, with what still set to
                    // CONFIRM_REDEMPTION_REQUEST.
                    handleConfirmRedemption(msg);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * These codes must stay distinct from each other and from CONFIRM_REDEMPTION_REQUEST, the
     * confirm message handed on to the controller.
     */
    private static final int SHOW_CAPTCHA_BOX = 16;
    private static final int VALIDATE_REDEMPTION_CODE = 14;
    private static final int VALIDATE_REDEMPTION_CODE_WITH_CAPTCHA = 15;
    private static final int RELOAD_CAPTCHA_BOX = 17;

    private boolean javascriptInterfaceBroken = false;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Title
        TextView titleTextNameView = (TextView) v.findViewById(R.id.textView_title_name);
        if (titleTextNameView != null) {
            titleTextNameView.setText(controllerInterface.getTitleName());
        }

        // Title Photo
        ImageView titlePosterImageView = (ImageView) v.findViewById(R.id.imageView_title_poster);
        if (false == StringHelper.isEmpty(controllerInterface.getPosterURL())) {
            Picasso.with(ElrorixApplication.getContext()).load(controllerInterface.getPosterURL()).fit().centerInside().into(titlePosterImageView);
        }

        // Redemption Code field
        mRedemptionCodeText = (EditText) v.findViewById(R.id.editText_redeem_code);
        mRedemptionCodeText.setHint(Localizer.get(KEYS.REDEEM_ENTERCODE));
        mRedemptionCodeText.addTextChangedListener(this);
        // The code field uses INVISIBLE rather than GONE, so its space is kept in the layout; the
        // top text line below uses GONE instead.
        if (controllerInterface.getContentIsCurrent()) {
            mRedemptionCodeText.setVisibility(View.VISIBLE);
        }
        else {
            mRedemptionCodeText.setVisibility(View.INVISIBLE);
        }

        View redeemCodeView = v.findViewById(R.id.redeem_code_layout);
        if (redeemCodeView != null) {
            // The surrounding layout follows the field, so both are shown or hidden together.
            redeemCodeView.setVisibility(mRedemptionCodeText.getVisibility());
        }

        // Captcha
        mCaptchaPlaceHolder = (LinearLayout) v.findViewById(R.id.webview_redeem_captcha_ph);
        // The web view is created once per fragment instance and reused if the view is recreated.
        // onDestroyView detaches it so it can be added to a new placeholder. If it still has a parent,
        // addView throws, and the catch below only logs that.
        if (mCaptChaWebView == null) {
            // Built with the activity context and hidden until the server asks for a captcha.
            mCaptChaWebView = new WebView(getActivity());
            mCaptChaWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mCaptChaWebView.setVisibility(View.GONE);
        }
        // Captcha
        try {
            mCaptchaPlaceHolder.addView(mCaptChaWebView);
        } catch (Exception e) {
            ElrorixLogger.e("FlxMain", e.getLocalizedMessage());
        }

        // TextView top
        TextView redeemText1 = (TextView) v.findViewById(R.id.textView_redeem_text1);
        if (redeemText1 != null) {
            redeemText1.setText(Localizer.get(KEYS.REDEEM_ENTERCODE));
            if (controllerInterface.getContentIsCurrent()) {
                redeemText1.setVisibility(View.VISIBLE);
            }
            else {
                redeemText1.setVisibility(View.GONE);
            }
        }

        // TextView 3
        TextView redeemText3 = (TextView) v.findViewById(R.id.textView_redeem_text3);
        if (redeemText3 != null) {
            if (controllerInterface.getContentIsCurrent()) {
                redeemText3.setText(Localizer.get(KEYS.REDEEM_YOUVE_SELECTED));
            }
            else {
                redeemText3.setText(Localizer.get(KEYS.FILTER_COMING_SOON));
            }
        }

        // TextView middle
        TextView redeemText2 = (TextView) v.findViewById(R.id.textView_redeem_text2);
        if (redeemText2 != null) {
            if (controllerInterface.getContentIsCurrent()) {
                redeemText2.setText(Localizer.get(KEYS.REDEEM_INFO));
            }
            else {
                redeemText2.setText(Localizer.get(KEYS.REDEEM_CHECK_BACK_LATER));
            }
        }

        // Button
        this.mRedemptionBtn = (Button) v.findViewById(R.id.button_redeem);
        if (mRedemptionBtn != null) {
            this.mRedemptionBtn.setText(Localizer.get(KEYS.REDEEM_CONTINUEBTN));
            // The button is shown or hidden along with the code field.
            this.mRedemptionBtn.setVisibility(mRedemptionCodeText.getVisibility());
        }
        // The watcher fires only on later edits, so it is called once here to set the button's
        // starting state and click listener. It must run after mRedemptionBtn is assigned, because
        // afterTextChanged uses the button without a null check.
        afterTextChanged(this.mRedemptionCodeText.getText());

        // TextView More Button
        moreTextView = (TextView) v.findViewById(R.id.textView_redeem_more);
        if (moreTextView != null) {
            moreTextView.setText(Localizer.get(KEYS.REDEEM_MORE_INFO));
            moreTextView.setOnClickListener(this);

            // hide more info button if we don't have a CID
            if (StringHelper.isEmpty(controllerInterface.getContentID())) {
                // INVISIBLE keeps the link's space while hiding it when there is no content ID.
                moreTextView.setVisibility(View.INVISIBLE);
            }
            else {
                moreTextView.setVisibility(mRedemptionCodeText.getVisibility());
            }
        }

        // TextView HelpText Button
        Button helpTextView = (Button) v.findViewById(R.id.textView_redeem_need_help_text);
        if (helpTextView != null) {
            helpTextView.setText(Localizer.get(KEYS.REDEEM_HELPREDEEM));
            helpTextView.setOnClickListener(this);
        }

        // If there's a token, use it.
        if (false == StringHelper.isEmpty(controllerInterface.getToken())) {
            // setText fires afterTextChanged through the watcher, which enables the button before
            // it takes focus.
            mRedemptionCodeText.setText(controllerInterface.getToken());
            mRedemptionBtn.requestFocus();    // focus the button for the preset code
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.redemption_page;
    }

    @Override
    public void onDestroyView() {
        if (mCaptChaWebView != null) {
            // Detaching the reused web view lets the next onViewCreated add it to a new
            // placeholder.
            mCaptchaPlaceHolder.removeView(mCaptChaWebView);
        }
        super.onDestroyView();
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        // The redeem button only has this listener while the input is non-blank, and the check
        // below repeats that test on the trimmed text.
        switch (view.getId()) {
        // "More Info" Button respond
            case R.id.textView_redeem_more:
                Intent offerDetailIntent = new Intent(getActivity(), OfferDetailActivity.class);
                offerDetailIntent.putExtra("name", controllerInterface.getTitleName());
                offerDetailIntent.putExtra("poster_url", controllerInterface.getPosterURL());
                offerDetailIntent.putExtra("cid", controllerInterface.getContentID());
                startActivity(offerDetailIntent);
                break;

            case R.id.button_redeem:
                if (false == StringHelper.isEmpty(mRedemptionCodeText.getText().toString().trim())) {
                    // The progress dialog is dismissed later by the worker's DaoException branch,
                    // the result listener, or handleConfirmRedemption.
                    DialogBuilder.showProgressDialog(getActivity());

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRedemptionCodeText.getWindowToken(), 0);
                    // Validation is not started here; the handler decides whether to go straight
                    // to doValidateToken or through the captcha page first.
                    mEventhandler.sendEmptyMessage(VALIDATE_REDEMPTION_CODE);
                }
                break;

            case R.id.textView_redeem_need_help_text:
                Intent webViewActivityIntent = new Intent(getActivity(), WebViewActivity.class);
                String redemptionURL = ElrorixAPI.getRedemptionHelpPageUrl();
                webViewActivityIntent.putExtra("FLIX_URL", redemptionURL);
                webViewActivityIntent.putExtra("ZOOM_TAG", true);
                // CLEAR_TOP brings an existing WebViewActivity to the front instead of stacking a
                // second one on top of it.
                webViewActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(webViewActivityIntent);
                break;
        }
    }

    /**
     * Stores the token on the controller and validates it on a worker thread. Success returns
     * true, saves the result and posts CONFIRM_REDEMPTION_REQUEST. DC_400 and DC_500 show the
     * captcha box, and DC_501 reloads it. Any other DaoException goes to ExceptionHandler. A
     * DaoException returns false, and other exceptions reach onExceptionOnUI.
     */
    private void doValidateToken(final String token) {

        // The controller keeps the last attempted code even when validation later fails.
        controllerInterface.setToken(token);

        GAnalytics.trackEvent("RedemptionValidation", "Attempt", "");

        // The Callable runs on the worker. The listener receives its Boolean, or any exception
        // other than DaoException, which is not caught inside call().
        Worker.execute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    // get the actual validate token result which contains the name
                    ValidateTokenResult validateTokenResult = TokenDAO.validateToken(token, controllerInterface.getOfferGUID(), mCaptchaChallenge, mCaptchaResponse);
                    GAnalytics.trackEvent("RedemptionValidation", "Success", validateTokenResult.getName());
                    controllerInterface.setValudateTokenResult(validateTokenResult);

                    // notify our own handler to start the confirmation process
                    Message m = new Message();
                    // The handler routes this message to handleConfirmRedemption, which passes it
                    // on to the controller.
                    m.what = RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST;
                    mEventhandler.sendMessage(m);
                    return true;
                } catch (DaoException de) {
                    // The dialog is dismissed before any info or error dialog is shown;
                    // onResultOnUI dismisses it again.
                    DialogBuilder.dismissDialog();

                    // The null check keeps the equals calls from failing on a DaoException that
                    // carries no code. For example, DC_400 posts SHOW_CAPTCHA_BOX, which loads
                    // captcha.html; the next tap injects script, the bridge posts
                    // VALIDATE_REDEMPTION_CODE_WITH_CAPTCHA, and doValidateToken runs again with
                    // the page's values.
                    if (de.getErrorCodeString() != null) {
                        if (de.getErrorCodeString().equals("DC_400")
                                || de.getErrorCodeString().equals("DC_500")) {
                            // Captcha required: show the captcha box
                            mEventhandler.sendEmptyMessage(SHOW_CAPTCHA_BOX);
                            DialogBuilder.showInfoDialog(getActivity(), "", Localizer.get(KEYS.REDEEM_CAPTCHA_REQUIRED));
                            GAnalytics.trackEvent("RedemptionValidation", "Fail", de.getErrorCodeString());
                        } else if (de.getErrorCodeString().equals("DC_501")){
                            // Invalid Captcha challenge/response. Pass back to the user.
                            mEventhandler.sendEmptyMessage(RELOAD_CAPTCHA_BOX);
                            GAnalytics.trackEvent("RedemptionValidation", "Fail", de.getErrorCodeString());
                            // Unlike DC_400 and DC_500, which show the captcha-required info
                            // dialog, DC_501 also goes to the general exception handler.
                            ExceptionHandler.handleException(de, getActivity(), RedemptionStartFragment.this);
                        }
                        else {
                            ExceptionHandler.handleException(de, getActivity(),
                                    RedemptionStartFragment.this);
                            GAnalytics.trackEvent("RedemptionValidation", "Fail", de.getMessage() + " " + de.getErrorCodeString());
                        }
                    } else {
                        ExceptionHandler.handleException(de, getActivity(),
                                RedemptionStartFragment.this);
                        GAnalytics.trackEvent("RedemptionValidation", "Fail", de.getMessage());
                    }
                    // Every DaoException path ends here, so the result listener receives false.
                    return false;
                }
            }

        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                // The dialog is dismissed for both results. Confirmation itself is driven by the
                // CONFIRM_REDEMPTION_REQUEST message, not by this result.
                DialogBuilder.dismissDialog();

                // Nothing follows success here, because the confirm message was already posted
                // from the worker.
                if (result) {
                    // all handled in the code above
                }
            }

            @Override
            public <E extends Exception> void onExceptionOnUI(E exception) {
                // Only exceptions that escape call() arrive here, since a DaoException is caught
                // and turned into false.
                DialogBuilder.dismissDialog();
                ExceptionHandler.handleException(exception, getActivity(), RedemptionStartFragment.this);
            }
        });
    }

    protected void handleConfirmRedemption(Message msg) {
        // The dialog opened by the redeem tap is closed before the controller takes over the flow.
        DialogBuilder.dismissDialog();
        controllerInterface.handleFragmentMessage(this, msg);
    }


    // Shows or hides the captcha box and sets the captcha flag to match.
    protected void setCaptChaEnabled(boolean bEnable) {
        // The flag is set before the branch, so the next redeem tap already follows the captcha
        // path.
        mIsCaptchaEnabled = bEnable;
        if (bEnable) {
            mCaptChaWebView.setVisibility(View.VISIBLE);
            mCaptChaWebView.getSettings().setSupportZoom(true);
            // JavaScript must be on for the injected locale call, the field-reading script and the
            // bridge callback.
            mCaptChaWebView.getSettings().setJavaScriptEnabled(true);
            // The clients are created once and then reused, because this method runs again on
            // every SHOW_CAPTCHA_BOX and RELOAD_CAPTCHA_BOX.
            if (null == mCaptchaWebClient) {
                mCaptchaWebClient = new CaptchaWebViewClient();
                mCaptChaWebView.setWebViewClient(mCaptchaWebClient);
            }

            if (!javascriptInterfaceBroken) {
              // Bridge for the captcha page's challenge/response callback
              mCaptChaWebView.addJavascriptInterface(new IJavascriptHandler(), "flxvid");
            }

            if (null == mCaptchaWebChromeClient) {
                mCaptchaWebChromeClient = new CaptchaWebChromeClient();
                mCaptChaWebView.setWebChromeClient(mCaptchaWebChromeClient);
            }
            // Each call reloads the captcha page from the configured web view base URL.
            mCaptChaWebView.loadUrl(F.getWebViewBaseUrl() + "/captcha.html");
        } else {
            mCaptChaWebView.setVisibility(View.GONE);
        }

    }

    private class CaptchaWebChromeClient extends WebChromeClient {

    }

    private class CaptchaWebViewClient extends WebViewClient {
        /**
         * bRan is reset when each page load starts, so the locale is injected only once per load
         * even if onPageFinished fires more than once.
         */
        boolean bRan = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            bRan = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL stops the captcha view from navigating anywhere; a link
            // clicked inside the page does nothing.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (false == bRan) {
                // Pass the current locale to the captcha page
                view.loadUrl("javascript:FLX.NativeBridge.setLanguageLocale('" + Localizer.getLocale() + "');");
                bRan = true;
            }
        }
    }


    final class IJavascriptHandler implements JavascriptCallback {
        @JavascriptInterface
        public void getCapchaChallengeResponse(String challenge, String response) {
            // WebView calls bridge methods on a background thread, not the UI thread, so this
            // method only stores the values and lets the handler start validation.
            mCaptchaChallenge = challenge;
            mCaptchaResponse = response;
            mEventhandler.sendEmptyMessage(VALIDATE_REDEMPTION_CODE_WITH_CAPTCHA);
        }
    }

    // TextWatcher
    @Override
    public void afterTextChanged(Editable edit) {
        // Input made only of spaces counts as empty once trimmed. In that case the button is
        // disabled and loses its listener, so no validation can start from it.
        if ("".equals(mRedemptionCodeText.getText().toString().trim())) {
            mRedemptionBtn.setEnabled(false);
            mRedemptionBtn.setTextColor(getResources().getColor(R.color.elrorix_grey));
            mRedemptionBtn.setOnClickListener(null);
        } else {
            mRedemptionBtn.setEnabled(true);
            mRedemptionBtn.setTextColor(getResources().getColor(R.color.white));
            mRedemptionBtn.setOnClickListener(this);
        }
    }

    /**
     * TextWatcher requires these two methods; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
