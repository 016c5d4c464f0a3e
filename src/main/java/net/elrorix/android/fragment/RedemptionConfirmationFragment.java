/*
 * Shows the details of a validated redemption token and walks the user from the continue button
 * through to token consumption. Every step is a message on m_Eventhandler. A click posts
 * SHOULD_GO_TO_WEBVIEW_TASK, and shouldGoToWebView then decides on a worker whether a UV linking
 * or re-permission web view is needed. A -1 result moves on through START_CONSUME_TOKEN_TASK, the
 * opt-in decision and CONFIRM_REDEMPTION_REQUEST to FINISH_CONSUME_TOKEN_TASK. Web views and the
 * opt-in activity report back through onActivityResult, which re-enters the same message chain,
 * while currentUser is fetched in the background from onResume for the opt-in decision.
 */
package net.elrorix.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.PicassoTrustAll;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.RedemptionConfirmationOptinActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.WebViewActivity;

/**
 * Redemption confirmation screen
 */
public class RedemptionConfirmationFragment extends RedemptionFlowFragment implements
        DialogBuilder.DialogListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Message codes private to m_Eventhandler, whose switch also uses RedemptionFlowActivity
     * request codes as case labels, so these values must stay distinct from those or the switch
     * will not compile.
     */
    protected static final int START_CONSUME_TOKEN_TASK = 9812;
    protected static final int FINISH_CONSUME_TOKEN_TASK = 9824;
    protected static final int SHOULD_GO_TO_WEBVIEW_TASK = 9836;

    /**
     * Taken from controllerInterface in onViewCreated and read by every later step (name, offer
     * type, consent key, distribution countries, JSON response), so the controller must hold a
     * result before the view is created.
     */
    protected ValidateTokenResult tokenResult;
    /**
     * Written on a worker thread by doGetUserDetail and read by doShowOptinPopup; while still null
     * there, the application's cached user data is used instead.
     */
    private User currentUser;
    /**
     * Set to true only by FINISH_CONSUME_TOKEN_TASK, and read by onDestroyView to decide whether
     * the controller's token result is cleared.
     */
    private boolean bConsumeSuccess = false;

    private boolean tabletTag;
    /**
     * Reset to false on each view creation and switched to true as soon as doConsumeToken begins
     * an attempt.
     */
    protected boolean finishActivityOnNeutralButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view lookup below is null-checked, so a layout lacking one of these ids just skips
        // that field; the synopsis and poster are also skipped when the token result has no text
        // or URL for them.
        this.tabletTag = TabletUtils.isTablet();
        this.finishActivityOnNeutralButton = false;
        tokenResult = controllerInterface.getValidateTokenResult();

        TextView redeemTitle = (TextView) view.findViewById(R.id.textView_redeem_text1);
        if (redeemTitle != null) {
            redeemTitle.setText(Localizer.get(KEYS.REDEEM_CONFIRM_TITLE));
        }

        TextView title = (TextView) view.findViewById(R.id.textView_title_name);
        if (title != null) {
            title.setText(tokenResult.getName());
        }

        TextView synopsisTxtView = (TextView) view.findViewById(R.id.textView_redeem_synopsis);
        if (synopsisTxtView != null && !StringHelper.isEmpty(tokenResult.getSynopsis())) {
            synopsisTxtView.setText(tokenResult.getSynopsis());
        }

        TextView redeemInfo = (TextView) view.findViewById(R.id.textView_redeem_text2);
        if (redeemInfo != null) {
            redeemInfo.setText(Localizer.get(KEYS.REDEEM_CONFIRM_TEXT_LOGGEDIN));
        }

        ImageView poster = (ImageView) view
                .findViewById(R.id.imageView_redeem_confirm_poster);
        if (poster != null
                && !StringHelper.isEmpty(tokenResult.getBiggestPosterURL())) {
            PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(),
                    tokenResult.getBiggestPosterURL(), poster);
        }

        Button continueBtn = (Button) view.findViewById(R.id.button_redeem_continue);
        if (continueBtn != null) {
            continueBtn.setText(Localizer.get(KEYS.REDEEM_CONTINUEBTN));
            // Both buttons share onClick(View), which tells them apart by view id.
            continueBtn.setOnClickListener(this);
        }

        Button helpBtn = (Button) view.findViewById(R.id.textView_redeem_not_want_text);
        if (helpBtn != null) {
            helpBtn.setText(Localizer.get(KEYS.REDEEM_HELPREDEEM));
            helpBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing only after a successful consumption keeps the validated result on the
        // controller when the view is destroyed before redeeming, so a later view can still read
        // it.
        if (this.bConsumeSuccess) {
            controllerInterface.setValudateTokenResult(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user fetch runs only when the auth token is neither null nor empty; otherwise
        // currentUser stays null until doShowOptinPopup falls back to the cached user data.
        if (ElrorixApplication.getAuthToken() != null && !"".equals(ElrorixApplication.getAuthToken())) {
            doGetUserDetail();
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.redemption_confirmation_page;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_redeem_continue:
                // Continue does not consume directly: it first runs the web-view check with the
                // offer-type check switched on, so an unlinked DC_UV offer is routed to linking
                // before anything else.
                m_Eventhandler.sendMessage(
                        Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, true)
                );
                break;
            case R.id.textView_redeem_not_want_text:
                // Opens the redemption help page in WebViewActivity, passing the URL as FLIX_URL
                // and ZOOM_TAG as true, with FLAG_ACTIVITY_CLEAR_TOP set on the intent.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                String helpURL = ElrorixAPI.getRedemptionHelpPageUrl();
                intent.putExtra("FLIX_URL", helpURL);
                intent.putExtra("ZOOM_TAG", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the fragment; worker code posts here to continue the flow there.
     */
    protected final Handler m_Eventhandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case START_CONSUME_TOKEN_TASK:
                    // The UV requirement is met, so the flow goes on to the opt-in decision;
                    // otherwise the controller is told REDEMPTION_LOGGED_IN and the
                    // UV-link-required dialog is shown with this fragment as its listener.
                    if (shouldConsumeToken()) {
                        doShowOptinPopup();
                    } else {
                        DialogBuilder.dismissDialog();

                        // Launch a popup saying "Link ultraviolet and try consuming again"
                        controllerInterface.handleFragmentMessage(RedemptionConfirmationFragment.this,
                                Message.obtain(null, RedemptionFlowActivity.REDEMPTION_LOGGED_IN));
                        DialogBuilder.showUVLinkRequiredDialog(getActivity(), true,
                                RedemptionConfirmationFragment.this);
                    }
                    break;
                case RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST:
                    // The progress dialog stays up until FINISH_CONSUME_TOKEN_TASK or a failure
                    // path dismisses it.
                    DialogBuilder.showProgressDialog(getActivity());
                    doConsumeToken(controllerInterface.getToken(),
                            controllerInterface.getOfferGUID());
                    break;
                case FINISH_CONSUME_TOKEN_TASK:
                    DialogBuilder.dismissDialog();
                    bConsumeSuccess = true;

                    // Consumed
                    controllerInterface.handleFragmentMessage(RedemptionConfirmationFragment.this,
                                                              Message.obtain(null, RedemptionFlowActivity.REDEMPTION_DONE));
                    break;
                case RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST_OPTIN:
                    Intent intent = new Intent(getActivity(), RedemptionConfirmationOptinActivity.class);
                    // The opt-in screen receives the token's content provider, and its result
                    // comes back in onActivityResult under this same request code.
                    intent.putExtra("content_provider", controllerInterface.getValidateTokenResult().getContentProvider()); //Content Provider
                    startActivityForResult(intent, RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST_OPTIN);
                    break;
                case SHOULD_GO_TO_WEBVIEW_TASK:
                    // msg.obj must carry a Boolean, so every sender of SHOULD_GO_TO_WEBVIEW_TASK
                    // builds the message with Message.obtain and true or false.
                    final boolean checkOfferType = (Boolean) msg.obj;
                    shouldGoToWebView(new ResultListener<Integer>() {
                        @Override
                        public void onResult(Integer resultCode) {

                            // Mapping: -1 means no web view is needed and consumption starts, 1401
                            // opens UV linking with the token's JSON response, 1403 opens
                            // re-permission with its distribution countries, and any other value
                            // does nothing.
                            if (resultCode == -1) {
                                m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
                            } else if (resultCode == 1401) {
                                DialogBuilder.dismissDialog();
                                Starter.launchUVLinkingWebView(RedemptionConfirmationFragment.this, tokenResult.getJsonResponse());
                            } else if (resultCode == 1403) {
                                DialogBuilder.dismissDialog();
                                Starter.launchRepermissionWebView(RedemptionConfirmationFragment.this, tokenResult.getJsonResponse(), tokenResult.getDistributionCountryList());
                            }
                        }

                        @Override
                        public <E extends Exception> void onException(E exception) {
                            // A DaoException with error code UV_40009 dismisses the dialog and
                            // opens the relink web view; every other error, DAO or not, goes to
                            // ExceptionHandler and its stack trace is printed.
                            if(exception instanceof DaoException) {
                                String errCode = ((DaoException) exception).getErrorCodeString();

                                if ("UV_40009".equals(errCode)) {
                                    ElrorixLogger.d("FlxMain", "RedemptionConfirmationViewActivity.shouldGoToWebView: UV_40009");

                                    DialogBuilder.dismissDialog();

                                    // Launch webview
                                    Starter.launchUVRelinkWebViewActivity(RedemptionConfirmationFragment.this);

                                } else {
                                    ExceptionHandler.handleException(exception, getActivity(), RedemptionConfirmationFragment.this);
                                    exception.printStackTrace();
                                }
                            } else {
                                ExceptionHandler.handleException(exception, getActivity(), RedemptionConfirmationFragment.this);
                                exception.printStackTrace();
                            }
                        }
                    }, checkOfferType);
                    break;
            }
        }
    };

    protected void doGetUserDetail() {
        Worker.execute(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Passes true to getUserDetail only for a DC_UV offer; the useful outcome
                        // is the side effect on currentUser, and a failure goes to
                        // ExceptionHandler on the UI.
                        currentUser = UserDao.getUserDetail(ValidateTokenResult.OfferType.DC_UV.toString().equals(tokenResult.getOfferType()));
                        return (currentUser != null && currentUser.getUser_id() != null
                                && currentUser.getUser_id().length() > 0);
                    }
                },
                new ResultListenerOnUI<Boolean>() {
                    @Override
                    public void onResultOnUI(final Boolean success) {
                    }

                    @Override
                    public <E extends Exception> void onExceptionOnUI(E exception) {
                        ExceptionHandler.handleException(exception, getActivity(), RedemptionConfirmationFragment.this);
                    }
                }
        );
    }

    // Popup or not the optin dialog
    protected void doShowOptinPopup() {

        // Example: with consent key "K" and "K" in the user's consents list, the opt-in is skipped
        // and CONFIRM_REDEMPTION_REQUEST is posted; with an empty key or a key the user lacks, the
        // opt-in is shown only when the app config enables it for the token's content provider.
        Message msg = new Message();
        msg.what = RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST_OPTIN;
        boolean bShowOptin = true;
        if (this.currentUser == null) {
            this.currentUser = ElrorixApplication.getCurrentUserData();
        }
        if (this.currentUser != null
                && currentUser.getUserConsentsList() != null
                && !StringHelper.isEmpty(tokenResult.getUserConsentKey())
                && currentUser.getUserConsentsList()
                .contains(tokenResult.getUserConsentKey())) {
            bShowOptin = false;
        } else {
            // if optin dialog needed, do not show if flag not in config for
            // corresponding provider
            if (!ElrorixApplication.getElrorixConfig().hasOptInForProvider(tokenResult.getContentProvider())) {
                bShowOptin = false;
            }
        }
        if (bShowOptin) {
            m_Eventhandler.sendMessage(msg);
        } else {
            m_Eventhandler.sendEmptyMessage(RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST);
        }
    }

    protected boolean shouldConsumeToken() {
        //The offer type is not DC_UV or it is and we have a valid UV link, consume the offer
        return !tokenResult.getOfferType().equals(ValidateTokenResult.OfferType.DC_UV.toString()) || (ElrorixApplication.getUvLinked() && !ElrorixApplication.getForceUVRelinkRequired());
    }

    private void doConsumeToken(String token, String offerGuid) {
        // Set before the check below, so it is true even when the attempt is redirected back to
        // the web-view check.
        this.finishActivityOnNeutralButton = true;
        GAnalytics.trackEvent("RedemptionConsumption", "Attempt", tokenResult.getName());
        // Checked again here because the link state can change between START_CONSUME_TOKEN_TASK
        // and this call; if it no longer holds, the flow goes back to the full web-view check.
        if (shouldConsumeToken()) {
            Worker.execute(new Callable<Boolean>() {
                               @Override
                               public Boolean call() throws Exception {

                                   Boolean returnBoolean;
                                   try {
                                       // Runs on the worker: on success it stores the
                                       // ContentLocker on the controller and posts
                                       // FINISH_CONSUME_TOKEN_TASK through the handler; a
                                       // DaoException is tracked as Fail, handled, and returned as
                                       // false, so it never reaches onExceptionOnUI.
                                       ContentLocker result = TokenDAO.consumeToken(controllerInterface.getToken(), controllerInterface.getOfferGUID(),
                                                                                    controllerInterface.getIsOptIn(), tokenResult.getContentProvider());
                                       controllerInterface.setRedeemedContent(result);
                                       GAnalytics.trackEvent("RedemptionConsumption", "Success", tokenResult.getName());
                                       m_Eventhandler.sendEmptyMessage(FINISH_CONSUME_TOKEN_TASK);
                                       returnBoolean = true;
                                   } catch (DaoException de) {
                                       GAnalytics.trackEvent("RedemptionConsumption", "Fail", tokenResult.getName());
                                       ExceptionHandler.handleException(de, getActivity(), RedemptionConfirmationFragment.this);
                                       returnBoolean = false;
                                   }
                                   return returnBoolean;
                               }
                           },
                    new ResultListenerOnUI<Boolean>() {

                        public void onResultOnUI(final Boolean success) {
                            if (success) {

                            }
                        }

                        @Override
                        public <E extends Exception> void onExceptionOnUI(E exception) {
                            DialogBuilder.dismissDialog();
                            // Only exceptions other than DaoException land here; the progress
                            // dialog is dismissed and the controller receives a message whose what
                            // is -1.
                            ExceptionHandler.handleException(exception, getActivity(), RedemptionConfirmationFragment.this);

                            Message msg = new Message();
                            msg.what = -1;
                            controllerInterface.handleFragmentMessage(RedemptionConfirmationFragment.this, msg);
                        }
                    }

            );
        } else {
            m_Eventhandler.sendMessage(
                    Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, true)
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1401, 1403 and 1405 share this switch with the opt-in request; each one
        // re-enters m_Eventhandler rather than consuming directly.
        switch (requestCode) {
            case RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST_OPTIN:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing optIn extra counts as false, and consumption then proceeds through
                    // CONFIRM_REDEMPTION_REQUEST either way.
                    controllerInterface.setIsOptIn(data.getBooleanExtra("optIn", false));
                    Message msg = new Message();
                    msg.what = RedemptionFlowActivity.CONFIRM_REDEMPTION_REQUEST;
                    m_Eventhandler.sendMessage(msg);
                } else {
                    // A cancelled opt-in only dismisses the dialog, so no consumption is
                    // attempted.
                    DialogBuilder.dismissDialog();
                }
                break;
            case 1401:
                // UV linking finished, try consuming the token again
                if (resultCode == Activity.RESULT_OK) {
                    m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling linking on a DC_UV offer re-runs the check with false, skipping
                    // the UV test; if the terms-of-use check then gives -1,
                    // START_CONSUME_TOKEN_TASK still fails shouldConsumeToken and shows the
                    // UV-link-required dialog.
                    if (ValidateTokenResult.OfferType.DC_UV.toString().equals(tokenResult.getOfferType())) {
                        m_Eventhandler.sendMessage(
                                Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, false)
                        );
                    }
                }
                break;
            case 1403:
                // Re-permission finished, try consuming the token again
                if (resultCode == Activity.RESULT_OK) {
                    // Any result other than RESULT_OK leaves the flow where it is.
                    m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
                }
                break;
            case 1405:
                // Let you consume token regardless if they did not link
                m_Eventhandler.sendMessage(
                        Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, true)
                );
                break;

            default:
                break;
        }

    }

    @Override
    public void onPositiveButtonClick(int requestCode) {
        // Ignore
    }

    @Override
    public void onNeutralButtonClick(int which) {
        // Ignore
    }

    @Override
    public void onNegativeButtonClick(int which) {
        // Ignore
    }

    /**
     * Re-runs the full check with the offer-type test on, so an unlinked DC_UV offer leads to the
     * UV linking web view again.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User has clicked the button on "Link Ultraviolet and try again to consume the offer"
        m_Eventhandler.sendMessage(
                Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, true)
        );
    }

    /**
     * Checks if a user should have to link UV or re-accept the terms of use
     * @param listener - listener to fire the results return
     * @param               checkOfferType - True if it should check if the offer is UV only
     *
     */
    public void shouldGoToWebView(final ResultListener<Integer> listener, final boolean checkOfferType) {

        // The decision runs in Worker.execute and is handed to the caller's listener as an integer
        // code; it reads tokenResult and application-wide UV and terms-of-use state.
        Worker.execute(
                new Callable<Integer>() {

                    @Override
                    public Integer call() throws Exception {

                        int results;
                        // UV only offer without a valid UV link: linking is required
                        if (checkOfferType && ValidateTokenResult.OfferType.DC_UV.toString().equals(tokenResult.getOfferType())
                                && (!ElrorixApplication.getUvLinked() || ElrorixApplication.getForceUVRelinkRequired())) {
                            results = 1401;
                        } else {
                            // When the user has accepted no terms-of-use ids at all, the result is
                            // 1403 without looking at the token's countries.
                            if (ElrorixApplication.getUserTou().length > 0) {
                                List<String> userTouIds = new ArrayList<String>();
                                userTouIds.addAll(Arrays.asList(ElrorixApplication
                                        .getUserTou()));

                                // Re-permission check:
                                // 1: get the distribution country list of the token
                                // 2: compare them with the ones stored in UserTou
                                // 3: if none matches, re-permission is needed.
                                boolean bShowOptin = true;
                                // A null or empty distribution list leaves bShowOptin true, so it
                                // also ends in 1403. Example: countries [US, CA] against accepted
                                // ids [CA] match on CA and return -1.
                                if (tokenResult.getDistributionCountryList() != null
                                        && tokenResult.getDistributionCountryList().size() > 0) {
                                    for (String tokenAvilCountry : tokenResult
                                            .getDistributionCountryList()) {
                                        if (userTouIds.contains(tokenAvilCountry)) {
                                            bShowOptin = false;
                                            break;
                                        }
                                    }
                                }

                                if (!bShowOptin) {
                                    // A distribution country is already accepted, no web view needed
                                    return -1;
                                }
                            }
                            // Reached either when no accepted id matches a distribution country or
                            // when there are no accepted ids at all.
                            results = 1403;
                        }
                        return results;
                    }
                },
                listener
        );
    }
}
