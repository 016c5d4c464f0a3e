/*
 * Drives a screen's login and sign-up buttons. A click opens the email login dialog or the
 * registration web view, or starts Facebook authorization or Google Plus sign-in, and social
 * logins then call the app's backend on a Worker thread. Background results return through
 * ResultListenerOnUI callbacks that post message codes to mHandler, which dismisses the progress
 * dialog and opens the next screen or notifies the caller's handler. Results of launched screens
 * must be forwarded to handleActivityResult, either directly or through the static
 * handleSocialLoginSuccess. Google Plus sign-in also needs the host to forward the GoogleApiClient
 * callbacks onConnected, onConnectionFailed and onConnectionSuspended.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.ConfigDAO;
import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.data.parser.UserParser;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.LoginDialogView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens to all four buttons it is given, and onClick tells them apart by comparing
 * the clicked view with each stored button.
 */
public class ElrorixLoginUtils implements View.OnClickListener {
    /**
     * Records which social flow started the last backend login, so that an OK result from the
     * consents screen can retry that same flow; only FACEBOOK and GOOLGE_LOGIN are assigned in
     * this class.
     */
    public enum LoginFlowType {
        UNDEFINED, FACEBOOK, GOOLGE_LOGIN, EMAIL, ELRORIX
    };

    /*
     * Stores instances of all the ElrorixLoginUtils objects that have been
     * created before. These instances help in tracking the activity results
     * arising from social signups.
     */
    private static final List<ElrorixLoginUtils> loginUtilses = new ArrayList<ElrorixLoginUtils>();

    /** Request Codes: used for activity results */
    public static final int LOGIN_COMPLETE = 101;
    /**
     * These codes double as Message.what values for mHandler, and LoginDialogView returns
     * US_ELRORIX_USER_LOGIN_FLOW and DISPLAY_UV_LINKING as result codes. Each must stay distinct
     * and must differ from Activity.RESULT_OK (-1).
     */
    public static final int LAUNCH_FLIXSTERACTIVITY = 102;
    /**
     * Posted to mHandler when the backend says a social user must register first, which opens the
     * registration web view with the stored token and Facebook values.
     */
    public static final int SOCIAL_LOGIN_REGISTRATION_REQUIRED = 103;
    public static final int US_ELRORIX_USER_LOGIN_FLOW = 104;
    /**
     * As a request code, an OK result reloads user details and completes login, and any other
     * result logs the user out.
     */
    public static final int REGISTRATION_REQUEST = 105;
    /**
     * Request code for LoginDialogView; its result code selects the USElrorix flow, UV linking or
     * plain completion.
     */
    public static final int LOGIN_DIALOG_REQUEST = 106;
    public static final int DISPLAY_UV_LINKING = 107;
    public static final int UV_LINKING_ACCOUNT_EXISTED = 108;
    public static final int UV_LINKING_ACCOUNT_NEW = 109;
    public static final int SHOW_FANDANGO_CONSENTS = 110;
    /**
     * Posted only after a failed ticket login; handleMessage has no case for it, so its only
     * effect is dismissing the progress dialog.
     */
    public static final int LOGIN_FAILED = 201;
    public static final int FORGOT_PASSWORD_FLOW = 100;

    /** Platforms for user login */
    private static final String USER_PLATFORM_FACEBOOK = "FBK";
    /**
     * Compared with the stored ticket platform in loginWithElrorixTicketInfo to choose the
     * Facebook or Google backend login.
     */
    private static final String USER_PLATFORM_GOOGLEPLUS = "GGL";
    private static final String USER_PLATFORM_ELRORIX = "FLX";
    /** Facebook login button is clicked */
    private boolean isFacebookLogin = false;

    /** Google Plus Sign-in variables */
    private ConnectionResult gApiConnectionResult;
    /**
     * True while a Google resolution or recovery screen is showing, which stops onConnected and
     * onConnectionFailed from starting another login or resolution; cleared by a Google result in
     * handleActivityResult, a declined consents screen, or a failed resolution launch.
     */
    private boolean gApiIntentInProgress = false;
    /**
     * Set by the sign-in click so a following onConnectionFailed shows a resolution screen;
     * cleared by onConnected and by a cancelled resolution, so failures that arrive without a
     * click are only saved.
     */
    private boolean googleSignInClicked = false;
    /**
     * googleUerId and googleToken keep the last fetched Google credentials so a consents OK can
     * retry the backend login without fetching them again; LOGIN_COMPLETE clears both.
     */
    private String googleUerId;
    private String googleToken;

    private boolean isLoggingIn = false;

    /**
     * Written by doLoginFacebook, doLoginGooglePlus and loginFVWithGoogleInfoAsync, and read only
     * when the consents result arrives.
     */
    protected LoginFlowType loginFlowType = LoginFlowType.UNDEFINED;

    /** Id of button that is clicked, for which activity result was received */
    private int clickedButtonId = -1;

    /** Buttons */
    private final Button m_loginButton;
    private final Button m_facebookLoginButton;
    private final Button m_signupButton;
    private final Button googleSignInButton;

    /** Activities for starting other activities. */
    private Activity m_targetActivity;
    /**
     * May be null; the Google branches of onClick and handleActivityResult then do no Google work.
     */
    private GoogleApiClient googleApiClient;

    /** Username and pwd in case of USElrorix users */
    private String m_username;
    /**
     * Filled from the LoginDialogView result extras and handed, with the username, to the
     * USElrorix registration web view.
     */
    private String m_password;

    /** Handler to be notified after successful/unsuccessful login */
    private Handler m_loginFinishedHandler;

    /**
     * Json containing a token for authentication before migrating a
     * USElrorixUser to FandangoUV
     */
    private String validateTokenJson;

    /**
     * Fragment that launches this instance. Needed for delivering activity
     * results to the fragment.
     */
    private Fragment activtyResponderFragment;
    /**
     * First holds the raw /me response, then a reduced JSON of selected profile fields; it is
     * written on the Worker thread and read on the UI thread when registration is required.
     */
    private String facebookValues = "";
    /**
     * Reset on every click and set true just before the consents retry, so loginGoogleUser and the
     * DC_126 branch of the Google login see the accepted state.
     */
    private boolean isConcentsAccepted = false;

    /**
     * Built without a Looper argument, so it binds to the Looper of the constructing thread;
     * instances must therefore be created on a thread with a Looper, such as the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message dismisses the shared progress dialog first, even codes that match no
            // case below.
            DialogBuilder.dismissDialog();
            boolean checkOfferType = false;
            // When set, msg.obj must be a Boolean, since it is cast here and forwarded as the
            // LAUNCH_FLIXSTERACTIVITY payload; in this class only onRegistrationCompleted sets it,
            // to false, and empty messages give false.
            if(msg.obj != null){
            	checkOfferType = (Boolean) msg.obj;
            }
            switch (msg.what) {
                case LOGIN_COMPLETE:
                    // Forgets the Google credentials once login is done, so a later consents
                    // result can't reuse them.
                    googleUerId = null;
                    googleToken = null;
                    // With no config loaded yet, it is fetched first and LAUNCH_FLIXSTERACTIVITY
                    // follows only on success; a failed fetch ends the flow here.
                    if (ElrorixApplication.getElrorixConfig() == null) {
                        ConfigDAO.getElrorixConfig(new ResultListenerOnUI<ElrorixConfig>() {
                            @Override
                            public void onResultOnUI(ElrorixConfig result) {
                                mHandler.sendEmptyMessage(LAUNCH_FLIXSTERACTIVITY);
                            }
                            @Override
                            public void onExceptionOnUI(Exception result) {
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(LAUNCH_FLIXSTERACTIVITY);
                    }
                    break;
                case LAUNCH_FLIXSTERACTIVITY:
                    // A caller-supplied handler takes over navigation; without one, a
                    // LoginDialogView host is closed and the startup page reloads itself.
                    if (m_loginFinishedHandler != null) {
                        m_loginFinishedHandler.sendMessage(Message.obtain(
                                null, LAUNCH_FLIXSTERACTIVITY, checkOfferType));
                    } else {
                        if (m_targetActivity instanceof LoginDialogView) {
                            m_targetActivity.finish();
                        }
                        AbstractStartupActivity.getInstance()
                        .reloadStartupPage();
                    }
                    break;
                case SOCIAL_LOGIN_REGISTRATION_REQUIRED:
                    // validateTokenJson may be null for instances built without it, and
                    // facebookValues keeps whatever the last Facebook attempt stored, or the empty
                    // string if none ran.
                    Starter.launchRegisterWebView(m_targetActivity,
                            validateTokenJson, true, facebookValues);
                    break;
                case US_ELRORIX_USER_LOGIN_FLOW:
                    Starter.launchRegisterWebViewUSElrorix(
                            m_targetActivity, validateTokenJson,
                            m_username, m_password);
                    break;
                case DISPLAY_UV_LINKING:
                    // The fragment, null for activity-based instances, is passed so the linking
                    // screen's result can come back to it.
                    Starter.launchUVLinkingWebView(
                            ElrorixLoginUtils.this.m_targetActivity,
                            ElrorixLoginUtils.this.activtyResponderFragment,
                            ElrorixLoginUtils.this.validateTokenJson);
                    break;
            }
        }
    };

    /**
     * Every constructor ends here, so every instance is registered in the static list. Any button
     * may be null, and it is then neither listened to nor matched in onClick; handle may be null,
     * in which case LAUNCH_FLIXSTERACTIVITY reloads the startup page itself.
     */
    public ElrorixLoginUtils(Activity yourActivity, Button loginBtn,
            Button fbLoginBtn, Button signupBtn, Button gplusLoginBtn,
            GoogleApiClient gplusApiClnt, Handler handle) {
        m_loginButton = loginBtn;
        m_facebookLoginButton = fbLoginBtn;
        m_signupButton = signupBtn;
        m_targetActivity = yourActivity;
        googleSignInButton = gplusLoginBtn;
        if (m_loginButton != null)
            m_loginButton.setOnClickListener(this);
        if (m_facebookLoginButton != null)
            m_facebookLoginButton.setOnClickListener(this);
        if (m_signupButton != null)
            m_signupButton.setOnClickListener(this);
        if (googleSignInButton != null)
            googleSignInButton.setOnClickListener(this);

        this.googleApiClient = gplusApiClnt;
        this.m_loginFinishedHandler = handle;
        addLoginUtil(this);

        // Hides the sign-up button at construction when the app says registration shouldn't be
        // offered.
        if (!ElrorixApplication.shouldShowRegistrationButton()
                && m_signupButton != null) {
            setSignupBtnEnabled(false);
        }
    }

    public LoginFlowType getLoginFlowType() {
        return this.loginFlowType;
    }

    public void setLoginFlowType(LoginFlowType loginFlowType) {
        this.loginFlowType = loginFlowType;
    }

    /**
     * Adds the LoginUtil instance in the static list of instances of
     * ElrorixLoginUtils.
     * 
     * @param obj
     *            The ElrorixLoginUtils instance
     */
    private static void addLoginUtil(ElrorixLoginUtils obj) {
        loginUtilses.add(obj);
    }

    /**
     * Removes the LoginUtil instance from the static list of ElrorixLoginUtil
     * instances
     */
    public void onDestroy() {
        loginUtilses.remove(this);
    }

    /**
     * Processes activity results arising from social signups, i.e. Facebook and
     * Google Plus signups. Both Facebook and Gplus results are received here.
     * This is used when the LoginDialogView is used as a seperate activity.
     */
    public static void handleSocialLoginSuccess(int requestCode,
            int resultCode, Intent data) {

        // An instance gets the result only if its last click was its Google or Facebook button;
        // resetting clickedButtonId afterwards stops a later result from reaching it too, and
        // several instances can match the same result.
        for (ElrorixLoginUtils loginUtils : loginUtilses) {
            if ((loginUtils.googleSignInButton != null && loginUtils.clickedButtonId == loginUtils.googleSignInButton
                    .getId())
                    || (loginUtils.m_facebookLoginButton != null && loginUtils.clickedButtonId == loginUtils.m_facebookLoginButton
                            .getId())) {
                loginUtils.handleActivityResult(requestCode, resultCode, data);
                loginUtils.clickedButtonId = -1;
            }
        }
    }

    public static void updateRegistrationButtonVisibility() {

        // Only ever hides buttons; nothing here shows them again if the setting later allows
        // registration.
        for (ElrorixLoginUtils loginUtils : loginUtilses) {
            if (!ElrorixApplication.shouldShowRegistrationButton()) {
                loginUtils.setSignupBtnEnabled(false);
            }
        }
    }

    public void setSignupBtnEnabled(final boolean bEnabled) {
        if (m_targetActivity != null) {
            // Posted to the UI thread so callers on other threads can use it; the button is hidden
            // whatever bEnabled is, and m_signupButton must be non-null when it runs.
            m_targetActivity.runOnUiThread(new Runnable() {
                public void run() {
                    m_signupButton.setEnabled(bEnabled);
                    m_signupButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Constructor to be used by fragments.
     */
    public ElrorixLoginUtils(Fragment yourFragment, Button loginBtn,
            Button fbLoginBtn, Button signupBtn, Button gplusLoginBtn,
            GoogleApiClient gplusApiClnt, Handler handle) {
        // The fragment must be attached so getActivity() is non-null; keeping the fragment makes
        // launches and UV linking deliver their results to it.
        this(yourFragment.getActivity(), loginBtn, fbLoginBtn, signupBtn,
                gplusLoginBtn, gplusApiClnt, handle);
        this.activtyResponderFragment = yourFragment;
    }

    /**
     * Constructor to be used by fragments.
     */
    public ElrorixLoginUtils(Fragment yourFragment, Button loginBtn,
            Button fbLoginBtn, Button signupBtn, Button gplusLoginBtn,
            GoogleApiClient gplusApiClnt, Handler handle,
            String validateTokenJson) {
        this(yourFragment, loginBtn, fbLoginBtn, signupBtn, gplusLoginBtn,
                gplusApiClnt, handle);
        this.validateTokenJson = validateTokenJson;
    }

    /**
     * Constructor to be used by Activity delegates.
     */
    public ElrorixLoginUtils(Activity yourActivity, Button loginBtn,
            Button fbLoginBtn, Button signupBtn, Button gplusLoginBtn,
            GoogleApiClient gplusApiClnt, Handler handle,
            String validateTokenJson) {
        this(yourActivity, loginBtn, fbLoginBtn, signupBtn, gplusLoginBtn,
                gplusApiClnt, handle);
        this.validateTokenJson = validateTokenJson;
    }

    public boolean isFacebookLogin() {
        return isFacebookLogin;
    }

    @Override
    public void onClick(View view) {
        // Each click resets consent acceptance and records the button id that
        // handleSocialLoginSuccess later matches.
        isConcentsAccepted = false;
        clickedButtonId = view.getId();
        if (view.equals(m_loginButton)) {
            if (ElrorixApplication.isConnected()) {
                // Launching through the fragment, when there is one, makes the
                // LOGIN_DIALOG_REQUEST result arrive in the fragment rather than the activity.
                Intent loginIntent = new Intent(m_targetActivity,
                        LoginDialogView.class);
                if (activtyResponderFragment != null) {
                    activtyResponderFragment.startActivityForResult(
                            loginIntent, LOGIN_DIALOG_REQUEST);
                } else {
                    m_targetActivity.startActivityForResult(loginIntent,
                            LOGIN_DIALOG_REQUEST);
                }
            } else {
                DialogBuilder.showNoInternetDialog(m_targetActivity);
            }
        } else if (view.equals(m_signupButton)) {
            if (ElrorixApplication.isConnected()) {
                GAnalytics.trackEvent("Registration", "Attempt", "Attempt");
                if (activtyResponderFragment != null) {
                    Starter.launchRegisterWebView(activtyResponderFragment,
                            validateTokenJson);
                } else {
                    Starter.launchRegisterWebView(m_targetActivity,
                            validateTokenJson);
                }
            } else {
                DialogBuilder.showNoInternetDialog(m_targetActivity);
            }
        } else if (view.equals(m_facebookLoginButton)) {
            if (ElrorixApplication.isConnected()) {
                // A session that is already valid skips the authorize dialog and logs in straight
                // away with the stored token.
                if (!ElrorixApplication.getFacebook().isSessionValid()) {
                    // Stays true only while the authorize dialog is pending; each listener outcome
                    // resets it.
                    isFacebookLogin = true;
                    ElrorixApplication.getFacebook().authorize(
                            m_targetActivity,
                            new String[] { "email" },
                            new Facebook.DialogListener() {

                                @Override
                                public void onFacebookError(FacebookError e) {
                                    isFacebookLogin = false;
                                    ExceptionHandler.handleException(e,
                                            m_targetActivity,
                                            activtyResponderFragment);
                                    e.printStackTrace();
                                }

                                @Override
                                public void onError(DialogError e) {
                                    isFacebookLogin = false;
                                    ExceptionHandler.handleException(e,
                                            m_targetActivity,
                                            activtyResponderFragment);
                                    e.printStackTrace();
                                }

                                /**
                                 * Called when a fb authorisation dialog
                                 * succeeds.
                                 */
                                @Override
                                public void onComplete(Bundle values) {
                                    isFacebookLogin = false;
                                    // The first attempt passes consentsAccepted as false; an OK
                                    // from the consents screen retries with true.
                                    doLoginFacebook(ElrorixApplication
                                            .getFacebook().getAccessToken(),
                                            false);
                                }

                                @Override
                                public void onCancel() {
                                    isFacebookLogin = false;
                                }
                            });
                } else {
                    doLoginFacebook(ElrorixApplication.getFacebook()
                            .getAccessToken(), false);
                }
            } else {
                DialogBuilder.showNoInternetDialog(m_targetActivity);
            }
        } else if (view.equals(googleSignInButton)) {
            // The default account is cleared before sign-in so the account choice is asked again;
            // the second clear runs even when not connected, and any exception from it is dropped.
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    if (com.google.android.gms.plus.Plus.PeopleApi
                            .getCurrentPerson(googleApiClient) != null) {
                        com.google.android.gms.plus.Plus.AccountApi
                                .clearDefaultAccount(googleApiClient);
                    }
                }

                try {
                    Plus.AccountApi.clearDefaultAccount(googleApiClient);
                } catch (Exception e) {
                }
            }
            // Also runs when googleApiClient is null, and handleGooglePlusLoginClick then does
            // nothing.
            handleGooglePlusLoginClick();
        }
    }

    /**
     * Logins in the user using the google plus credentials obtained when the
     * google plus signin button is clicked.
     */
    private void handleGooglePlusLoginClick() {
        // Ignored while a connection attempt is already underway; otherwise the click flag lets
        // resolveSignInErrors use the last saved connection failure.
        if (googleApiClient != null && !googleApiClient.isConnecting()) {
            googleSignInClicked = true;
            resolveSignInErrors();
        }
    }

    /**
     * Reloads user details on a Worker thread, then posts LAUNCH_FLIXSTERACTIVITY with a false
     * payload; a failure only dismisses the dialog and leaves the user on the current screen.
     */
    public void onRegistrationCompleted() {
        DialogBuilder.showProgressDialog(m_targetActivity);
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                UserDao.getUserDetail(ElrorixApplication.getUvLinked());
                return true;
            }

        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                DialogBuilder.dismissDialog();
                mHandler.sendMessage(Message.obtain(null,
                        LAUNCH_FLIXSTERACTIVITY, false));
            }

            @Override
            public <E extends Exception> void onExceptionOnUI(E result) {
                DialogBuilder.dismissDialog();
            }
        });
    }

    /**
     * Returns true when the request code belongs to these flows and false for unknown codes or a
     * consents OK with no social flow recorded, so a host can pass unclaimed results on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {   	
        ElrorixLogger.d("FlxGPlus",
                "ElrorixLoginUtils.onActivityResult:" + requestCode
                        + " " + resultCode);
        switch (requestCode) {
            case ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW:
                // Any result code for this request is treated as a completed login.
                mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                break;
            case ElrorixLoginUtils.REGISTRATION_REQUEST: // registration
                if (resultCode == Activity.RESULT_OK) {
                    onRegistrationCompleted();
                } else {
                    ElrorixApplication.logout(true);
                }
                break;
            case ElrorixLoginUtils.LOGIN_DIALOG_REQUEST:
            	// Activity is the LoginDialogView
                if (resultCode == ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW) {
                    m_username = data.getStringExtra("username");
                    m_password = data.getStringExtra("password");
                    mHandler.sendEmptyMessage(US_ELRORIX_USER_LOGIN_FLOW);
                } else if (resultCode == ElrorixLoginUtils.DISPLAY_UV_LINKING) {
                    mHandler.sendEmptyMessage(DISPLAY_UV_LINKING);
                } else if (resultCode == Activity.RESULT_OK) {
                    mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                }
                break;
            case ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS:
                if (resultCode == Activity.RESULT_OK) {
                    // The retry follows the flow recorded when login began: Google reuses the
                    // stored id and token, and Facebook reuses the SDK's current access token.
                    switch (getLoginFlowType()) {
                        case GOOLGE_LOGIN:
                            if (googleApiClient != null) {
                                if (!googleApiClient.isConnecting()) {
                                    // Must be set before the async login so the backend call and
                                    // its DC_126 handling see accepted consents.
                                    isConcentsAccepted = true;
                                    loginFVWithGoogleInfoAsync(googleUerId, googleToken);
                                }
                            }
                            return true;
                        case FACEBOOK:
                            doLoginFacebook(ElrorixApplication
                                    .getFacebook().getAccessToken(), true);
                            return true;
                        default:
                            return false;
                    }
                } else {
                    // A declined consents screen removes the stored Google info whatever the flow
                    // type and releases the intent flag.
                    gApiIntentInProgress = false;
                    ElrorixApplication.removeGoogleInfo(m_targetActivity,
                            activtyResponderFragment);
                }
                break;
            // This request code completes login with any result code, like
            // US_ELRORIX_USER_LOGIN_FLOW.
            case 1401:
                mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                break;
            case GooglePlusHelper.G_PLUS_SIGN_IN: // Google sign-in resolution
            case GooglePlusHelper.G_PLUS_USER_RECOVERABLE_AUTH: // Google auth recovery
                if (googleApiClient != null) {
                    // A cancelled Google screen drops the click flag, so a repeated failure after
                    // the reconnect is only saved and doesn't reopen the screen; either way the
                    // client reconnects and ends in onConnected or onConnectionFailed.
                    if (resultCode != Activity.RESULT_OK) {
                        googleSignInClicked = false;
                    }

                    gApiIntentInProgress = false;

                    if (googleApiClient != null) {
                        if (!googleApiClient.isConnecting()) {
                            googleApiClient.connect();
                        }
                    }
                }
                break;
            case 32665: // Facebook
                // Hands the result to the Facebook SDK so it can finish the authorize call started
                // in onClick and call its DialogListener.
                ElrorixApplication.getFacebook().authorizeCallback(requestCode,
                        resultCode, data);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Logs in the user using a Facebook authentication token.
     * 
     * @param authToken
     *            The token as obtained from Facebook servers.
     */
    private void doLoginFacebook(final String authToken,
            final boolean consentsAccepted) {
        // Fetches the Facebook profile and logs in to the backend on a Worker thread, then routes
        // the outcome through mHandler: success leads to UV linking or LOGIN_COMPLETE, error
        // DC_116 to registration, and DC_126 after accepted consents to parsing the returned user
        // and completing.
        DialogBuilder.showProgressDialog(m_targetActivity);        
        loginFlowType = LoginFlowType.FACEBOOK;
        Worker.execute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String fbUserId;
                try {
                    // Only FacebookError is caught in this block; JSON and backend exceptions
                    // escape call() and reach onExceptionOnUI.
                    ElrorixLoginUtils.this.facebookValues = ElrorixApplication
                            .getFacebook().request("/me");
                    JSONObject json = Util
                            .parseJson(ElrorixLoginUtils.this.facebookValues);
                    json.put("access_token", ElrorixApplication.getFacebook()
                            .getAccessToken());
                    fbUserId = json.getString("id");
                    String email = json.optString("email");
                    String name = json.optString("name");
                    String lastname = json.optString("last_name");
                    // First name is the full name minus the trailing last name, for example "Ann
                    // Lee" with last name "Lee" gives substring(0, 7 - 3) = "Ann ", trimmed to
                    // "Ann".
                    String firstname = StringHelper.isEmpty(name) ? "" : name
                            .substring(0, name.length() - lastname.length());
                    firstname = firstname.trim();
                    JSONObject jObject = new JSONObject();
                    jObject.put("email", email);
                    jObject.put("name", name);
                    jObject.put("last_name", lastname);
                    jObject.put("access_token", json.getString("access_token"));
                    jObject.put("id", fbUserId);
                    jObject.put("first_name", firstname);
                    jObject.put("locale", json.optString("locale", ""));
                    jObject.put("birthday", json.optString("birthday_date", ""));
                    jObject.put("gender", json.optString("gender", ""));
                    // Replaces the raw response with this reduced object, which is what
                    // registration receives if DC_116 follows.
                    ElrorixLoginUtils.this.facebookValues = jObject.toString();
                    ElrorixApplication.setFacebookUsername(name);
                    ElrorixApplication.setFacebookId(fbUserId);
                    ElrorixApplication.setCurrentUserEmail(email);
                    ElrorixApplication.setFacebookInfo(fbUserId, email,
                            firstname, lastname);
                } catch (FacebookError e) {
                    ElrorixLogger.e("FlxMain",
                            "Error at doLoginFacebook: " + e.getMessage());
                    ExceptionHandler.handleException(e, m_targetActivity,
                            activtyResponderFragment);
                    return false;
                }
                // Outside the try, so a DaoException here goes to onExceptionOnUI, where its error
                // code picks the next step.
                User user = UserDao.loginFBUser(fbUserId, authToken, consentsAccepted);
                Boolean b = false;
                // A login counts only with a non-empty user id; otherwise stored Facebook info is
                // removed and false is returned, which onResultOnUI ignores.
                if (user != null && user.getUser_id() != null
                        && user.getUser_id().length() > 0) {
                    ElrorixApplication.setUserID(user.getUser_id());
                    ElrorixApplication.setAuthToken(user.getAuth_token());
                    
                    // Names are copied only when the detail call returns a user with an id; login
                    // still succeeds without them.
                    User logginUser = UserDao.getUserDetail(ElrorixApplication
                            .getUvLinked());
                    if (logginUser != null
                            && logginUser.getUser_id() != null
                            && logginUser.getUser_id().length() > 0) {
                        ElrorixApplication.setCurrentUserFirstname(logginUser
                                .getFirst_name());
                        ElrorixApplication.setCurrentUserLastname(logginUser
                                .getLast_name());
                    }
                    b = true;
                } else {
                    ElrorixApplication.removeFacebookLoginInfo();
                }
                return b;
            }
        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                if (result) {                	
                    GAnalytics.trackEvent("FacebookConnect", "Success",
                            ElrorixApplication.getCurrentUserEmail());
                    // When the app asks for the UV linking prompt, the linking screen opens
                    // instead of completing login.
                    if (ElrorixApplication.getUvLinkPrompt()) {
                        mHandler.sendEmptyMessage(DISPLAY_UV_LINKING);
                    } else {
                        isLoggingIn = true;
                        mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                    }
                }
            }

            @Override
            public <E extends Exception> void onExceptionOnUI(E ex) {
                if (ex instanceof DaoException) {
                    if ("DC_116".equals(((DaoException) ex)
                            .getErrorCodeString())) {
                        mHandler.sendEmptyMessage(SOCIAL_LOGIN_REGISTRATION_REQUIRED);
                    } else if ((consentsAccepted)
                            && "DC_126".equals(((DaoException) ex)
                                    .getErrorCodeString())) {
                        // With consents accepted, DC_126 carries a user in its error body; parsing
                        // it is taken as a successful login, and an unparsable body is reported
                        // like any other error.
                        try {
                            new UserParser()
                                    .parse(((DaoException) ex)
                                            .getErrorResult());
                            mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                        } catch (JSONException e1) {
                            ExceptionHandler.handleException(ex, m_targetActivity, activtyResponderFragment);
                        }
                    } else {
                        ExceptionHandler.handleException(ex, m_targetActivity, activtyResponderFragment);
                    }
                } else {
                    ExceptionHandler.handleException(ex, m_targetActivity, activtyResponderFragment);
                }
                isLoggingIn = false;
            }
        });
    }

    /** Logins in the user using a Google Plus login authentication. */
    private void doLoginGooglePlus() {
        // Runs only when no Google user id is stored, so it does nothing once the id has been
        // saved by an earlier login.
        if (StringHelper.isEmpty(ElrorixApplication.getGoogleUserId())) {
            loginFlowType = LoginFlowType.GOOLGE_LOGIN;
            DialogBuilder.showProgressDialog(m_targetActivity);
            Worker.execute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    try {
                        Plus.PeopleApi.loadVisible(googleApiClient, null);
                        Person p = Plus.PeopleApi
                                .getCurrentPerson(googleApiClient);
                        String accntName = Plus.AccountApi
                                .getAccountName(googleApiClient);
                        // Blocks on the network, which is why it runs on the worker; it throws
                        // UserRecoverableAuthException when the user must first grant the scopes.
                        String token = GoogleAuthUtil.getToken(
                                m_targetActivity,
                                accntName,
                                GooglePlusHelper.ACCESS_TOKEN_SCOPES);

                        ElrorixLogger.d("FlxGPlus", "access token received");
                        ElrorixApplication.setGoogleUserId(p.getId());
                        ElrorixApplication.setGoogleAccessToken(token);
                        // Also kept on the instance so a consents OK can retry with the same
                        // values.
                        googleUerId = p.getId();
                        googleToken = token;
                        return loginFVWithGoogleInfoSync(googleUerId, googleToken);

                    } catch (UserRecoverableAuthException e) {
                        // User needs to agree to scopes
                        ElrorixLogger
                                .e("FlxGPlus",
                                        "GooglePlusDao.getAccessToken: UserRecoverableAuthException: "
                                                + e);
                        // The user must grant the scopes first. Marking the intent as in progress
                        // stops onConnected from starting another login, and the result for
                        // G_PLUS_USER_RECOVERABLE_AUTH reconnects.
                        gApiIntentInProgress = true;
                        // Launched on the activity, not the fragment, so the host activity must
                        // forward G_PLUS_USER_RECOVERABLE_AUTH to handleActivityResult.
                        m_targetActivity.startActivityForResult(
                                e.getIntent(),
                                GooglePlusHelper.G_PLUS_USER_RECOVERABLE_AUTH);
                    }
                    // Reached only after the recoverable case; false makes onResultOnUI do nothing
                    // while the recovery screen is showing.
                    return false;
                }
            }, new ResultListenerOnUI<Boolean>() {
                @Override
                public void onResultOnUI(Boolean result) {
                    if (result) {
                        GAnalytics.trackEvent("GoogleSignIn", "Success",
                                ElrorixApplication.getCurrentUserEmail());
                        if (ElrorixApplication.getUvLinkPrompt()) {
                            mHandler.sendEmptyMessage(DISPLAY_UV_LINKING);
                        } else {
                            mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                        }
                    }
                }

                @Override
                public <E extends Exception> void onExceptionOnUI(E result) {
                    // Any failure reports the error and drops the stored Google info.
                    ExceptionHandler.handleException(result, m_targetActivity, activtyResponderFragment);
                    ElrorixApplication.removeGoogleInfo(m_targetActivity,
                            activtyResponderFragment);
                }
            });
        }
    }

    /**
     * Used by the consents retry with credentials already fetched. loginFVWithGoogleInfoSync
     * catches every exception itself, so failures arrive as a false result, not in
     * onExceptionOnUI.
     */
    private void loginFVWithGoogleInfoAsync(final String gPlusUserId,
            final String googleAccessToken) {
        loginFlowType = LoginFlowType.GOOLGE_LOGIN;
        DialogBuilder.showProgressDialog(m_targetActivity);
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return loginFVWithGoogleInfoSync(gPlusUserId,
                        googleAccessToken);
            }
        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                if (result) {
                    GAnalytics.trackEvent("GoogleSignIn", "Success",
                            ElrorixApplication.getCurrentUserEmail());
                    if (ElrorixApplication.getUvLinkPrompt()) {
                        mHandler.sendEmptyMessage(DISPLAY_UV_LINKING);
                    } else {
                        isLoggingIn = true;
                        mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                    }
                }
            }
            
            @Override
            public <E extends Exception> void onExceptionOnUI(E result) {
            }
        });
    }

    /**
     * Runs on a worker thread and posts some outcomes to mHandler itself. It returns true only for
     * a user with a non-empty id and no error code. DC_123 posts registration, and DC_126 with
     * accepted consents parses the error body and posts LOGIN_COMPLETE; both return false so
     * callers don't post a second message.
     */
    private boolean loginFVWithGoogleInfoSync(final String gPlusUserId,
            final String googleAccessToken) {
        try {
            User user = UserDao.loginGoogleUser(gPlusUserId,
                    googleAccessToken, isConcentsAccepted);
            if (user != null && user.getUser_id() != null
                    && user.getUser_id().length() > 0) {
                ElrorixApplication.setUserID(user.getUser_id());
                ElrorixApplication.setAuthToken(user.getAuth_token());
                // A returned user with an id can still carry an error code; codes other than
                // DC_123 return false with the user id and auth token already stored.
                if (StringHelper.isEmpty(user.getErrorCode())) { 
                    User logginUser = UserDao.getUserDetail(ElrorixApplication
                            .getUvLinked());
                    if (logginUser != null
                            && logginUser.getUser_id() != null
                            && logginUser.getUser_id().length() > 0) {
                        ElrorixApplication.setCurrentUserFirstname(logginUser
                                .getFirst_name());
                        ElrorixApplication.setCurrentUserLastname(logginUser
                                .getLast_name());
                    }
                    return true;
                } else if ("DC_123".equals(user.getErrorCode())) {
                    mHandler.sendEmptyMessage(SOCIAL_LOGIN_REGISTRATION_REQUIRED);
                    return false;
                }
            } else {
                ElrorixApplication.removeGoogleInfo(m_targetActivity,
                        activtyResponderFragment);
            }
        } catch (Exception ex) {
            // DC_126 counts as success only after consents were accepted; every other failure
            // shows the error and removes the stored Google info.
            if ((isConcentsAccepted) && ex instanceof DaoException
                    && "DC_126".equals(((DaoException) ex)
                            .getErrorCodeString())) {
                try {
                    new UserParser().parse(((DaoException) ex)
                            .getErrorResult());
                    mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                    return false;
                } catch (JSONException e1) {
                    ExceptionHandler.handleException(e1,
                            m_targetActivity, activtyResponderFragment);
                }
            } else {
                ExceptionHandler.handleException(ex, m_targetActivity,
                    activtyResponderFragment);
                ElrorixApplication.removeGoogleInfo(
                    m_targetActivity, activtyResponderFragment);
            }
        }
        return false;
    }

    /**
     *********** Methods for GooglePlus Login *****************
     */

    public void onConnectionFailed(ConnectionResult result) {
        // Saves the failure unless a screen is already showing; it is resolved at once only after
        // a sign-in click, otherwise the next click resolves it.
        if (!gApiIntentInProgress) {
            gApiConnectionResult = result;
            if (googleSignInClicked) {
                resolveSignInErrors();
            }
        }
    }

    public void onConnected(Bundle connectionHint) {
        // Ends the click state and starts the login unless a resolution or recovery screen is
        // still showing.
        googleSignInClicked = false;
        if (!gApiIntentInProgress) {
            doLoginGooglePlus();
        }

    }

    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    private void resolveSignInErrors() {
        ElrorixLogger.d("FlxGPlus",
                "resolveSignInErrors: gApiConnectionResult="
                        + gApiConnectionResult);
        // A resolvable failure opens its resolution screen, an unresolvable one checks whether
        // Play services need updating, and with no saved failure nothing happens.
        if (gApiConnectionResult != null
                && gApiConnectionResult.hasResolution()) {
            try {
                // Set before launching so the connection callbacks don't start a second resolution
                // or a login while the screen is showing. It is cleared in handleActivityResult
                // for request code G_PLUS_SIGN_IN.
                gApiIntentInProgress = true;
                gApiConnectionResult.startResolutionForResult(
                        m_targetActivity, GooglePlusHelper.G_PLUS_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                gApiIntentInProgress = false;
                // If the resolution can't be sent, reconnecting tries again and may report a new
                // failure to onConnectionFailed.
                googleApiClient.connect();
            }
        } else if (gApiConnectionResult != null) {
            GooglePlusHelper.checkGooglePlayServicesUpdateRequired(m_targetActivity);
        }

    }

    /**
     * Logs in again from stored ticket data, always with consents not accepted. The ticket data is
     * cleared whatever the outcome; success posts LOGIN_COMPLETE and failure posts LOGIN_FAILED.
     */
    public void loginWithElrorixTicketInfo() {
        DialogBuilder.showProgressDialog(m_targetActivity);
        Worker.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                User user;
                String userPlatform = ElrorixApplication.getElrorixTicketPlatform();
                // An unknown or missing platform falls through to the USElrorix login.
                if (USER_PLATFORM_FACEBOOK.equals(userPlatform)) { // facebook user
                    // Only the Facebook branch also stores the ticket user id, as the Facebook id.
                    ElrorixApplication.setFacebookId(ElrorixApplication.getElrorixTicketUserId());
                    user = UserDao.loginFBUser(ElrorixApplication.getElrorixTicketUserId(),
                            ElrorixApplication.getElrorixTicketPlatformId(), false);
                } else if (USER_PLATFORM_GOOGLEPLUS.equals(userPlatform)) { // google user
                    user = UserDao.loginGoogleUser(ElrorixApplication.getElrorixTicketUserId(),
                            ElrorixApplication.getElrorixTicketPlatformId(), false);
                } else { // USElrorix user
                    user = UserDao.loginWithUSElrorixInfo(ElrorixApplication.getElrorixTicketUserId(),
                            ElrorixApplication.getElrorixTicketPlatformId());
                }
                // As in the other flows, a user with an empty or missing id counts as a failed
                // login.
                if (user != null && user.getUser_id() != null
                        && user.getUser_id().length() > 0) {
                    return true;
                }
                return false;
            }
        }, new ResultListenerOnUI<Boolean>() {
            @Override
            public void onResultOnUI(Boolean result) {
                ElrorixApplication.clearElrorixTicketLoginData();
                if (result) {
                    GAnalytics.trackEvent("Login", "Success", ElrorixApplication.getCurrentUserEmail());
                    mHandler.sendEmptyMessage(LOGIN_COMPLETE);
                } else {
                    mHandler.sendEmptyMessage(LOGIN_FAILED);
                }
            }
            @Override
            public <E extends Exception> void onExceptionOnUI(E result) {
                ElrorixApplication.clearElrorixTicketLoginData();
                mHandler.sendEmptyMessage(LOGIN_FAILED);
            }

        });
    }

}
