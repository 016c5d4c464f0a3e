/*
 * Covers signing in by email, Facebook and Google, and resetting a forgotten password. The screens
 * are driven the way the account tests drive them: click, find the started activity, launch it
 * with that intent, and hand results back with receiveResult. Facebook and Google sign-in depend
 * on the accounts set through Facebook.setSignedInAccount and GoogleAuthUtil.setSignedInAccount,
 * so the @After step clears them. Server answers such as DC_126, DC_116 and DC_123 pick which
 * screen opens next. The checks cover the user id held, the current tab, and the texts of the
 * dialogs shown.
 */
package net.elrorix.android.account;

import static net.elrorix.android.account.AccountSteps.EMAIL;
import static net.elrorix.android.account.AccountSteps.PASSWORD;
import static net.elrorix.android.account.AccountSteps.click;
import static net.elrorix.android.host.AppHost.dialogText;
import static net.elrorix.android.account.AccountSteps.goOffline;
import static net.elrorix.android.account.AccountSteps.start;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.account.AccountSteps.submitPage;
import static net.elrorix.android.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrorix.video.R;
import com.facebook.android.Facebook;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountChooserActivity;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.FandangoConsentsWebViewActivity;
import net.elrorix.android.view.ForgotPasswordActivity;
import net.elrorix.android.view.LoginDialogView;
import net.elrorix.android.view.RegisterWebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Signing in by email, Facebook and Google, and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void signedOut() {
        start(host);
    }

    /**
     * Without this, an account set by one test would still be signed in to Facebook or Google in
     * the next.
     */
    @After
    public void noSocialAccounts() {
        Facebook.setSignedInAccount(null, null, null, null);
        GoogleAuthUtil.setSignedInAccount(null, null);
    }

    /** Landing page Login -> the sign-in screen -> back on the main screen, collection tab. */
    @Test
    public void signInWithEmailOpensTheCollection() {
        Elrorix main = host.launch(Elrorix.class, new Intent());
        click(host, main, R.id.button_sign_in);
        ShadowActivity.IntentForResult request = started(main, LoginDialogView.class);
        LoginDialogView login = host.launch(LoginDialogView.class, request.intent);
        // The email is typed with a space on each side, and sign-in still succeeds as user 1001.
        type(login, R.id.editText_user, " " + EMAIL + " ");
        type(login, R.id.editText_password, PASSWORD);
        click(host, login, R.id.button_sign_in);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login result is delivered to main by hand, and main then switches to the collection
        // tab.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        host.settle();
        assertTrue(ElrorixApplication.isLoggedin());
        assertEquals("1001", ElrorixApplication.getUserID());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }

    /** The answers that keep the sign-in screen open: wrong password, bad fields, no network. */
    @Test
    public void signInErrorsShowTheirDialogs() {
        // The login screen is launched alone, and each attempt below reads the dialog it leaves
        // open.
        LoginDialogView login = host.launch(LoginDialogView.class, new Intent());
        type(login, R.id.editText_user, EMAIL);
        type(login, R.id.editText_password, "wrong1");
        click(host, login, R.id.button_sign_in);
        // This text is the server's message for DC_100, the same one AccountRulesTest expects.
        assertEquals("The email or password is incorrect.", dialogText());

        // A badly formed email is caught before any request and shows the translated DC_100 text
        // instead.
        type(login, R.id.editText_user, "user@example");
        click(host, login, R.id.button_sign_in);
        assertEquals(Localizer.get(KEYS.USER_PASS_INCORRECT_DC_100), dialogText());

        type(login, R.id.editText_user, EMAIL);
        // A password of only spaces shows the password hint.
        type(login, R.id.editText_password, "  ");
        click(host, login, R.id.button_sign_in);
        assertEquals(Localizer.get(KEYS.HINT_FORM_PASSWORD), dialogText());

        // With valid fields but no network, the connection text is shown. The device stays offline
        // for the rest of this test.
        goOffline();
        type(login, R.id.editText_password, PASSWORD);
        click(host, login, R.id.button_sign_in);
        assertEquals(Localizer.get(KEYS.CONNECTION_UNAVAILABLE), dialogText());

        // None of the four attempts closed the screen or signed anyone in.
        assertFalse(login.isFinishing());
        assertFalse(ElrorixApplication.isLoggedin());
    }

    /** DC_126: the consents page opens; once agreed, the sign-in is sent again with the opt-ins. */
    @Test
    public void signInAsksForConsentsFirst() throws Exception {
        LoginDialogView login = host.launch(LoginDialogView.class, new Intent());
        type(login, R.id.editText_user, "consent@example.com");
        type(login, R.id.editText_password, PASSWORD);
        click(host, login, R.id.button_sign_in);
        // For this address the server answers DC_126, so the login screen opens the consents page
        // with SHOW_FANDANGO_CONSENTS and stays open.
        ShadowActivity.IntentForResult request = started(login, FandangoConsentsWebViewActivity.class);
        assertEquals(ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS, request.requestCode);
        assertFalse(login.isFinishing());

        FandangoConsentsWebViewActivity consents = host.launch(FandangoConsentsWebViewActivity.class, request.intent);
        // Submitting the page's "/splash" action with no fields ends the consents page with
        // RESULT_OK.
        submitPage(host, consents, "/splash");
        assertEquals(Activity.RESULT_OK, shadowOf(consents).getResultCode());
        // Given RESULT_OK with null data, the login screen sends the sign-in again and this time
        // finishes signed in as user 1002.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1002", ElrorixApplication.getUserID());
    }

    /** The landing page's Facebook button signs in the account Facebook answers for. */
    @Test
    public void signInWithFacebook() {
        // The arguments are the Facebook id, email, first name and last name.
        Facebook.setSignedInAccount("100001", EMAIL, "Ann", "Lee");
        Elrorix main = host.launch(Elrorix.class, new Intent());
        // No activity result is needed; the Facebook sign-in completes within the click and its
        // settle.
        click(host, main, R.id.button_fb_login);

        assertEquals("1001", ElrorixApplication.getUserID());
        assertTrue(ElrorixApplication.isLoggedin());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }

    /** DC_116: a Facebook account the server doesn't know goes to registration with its values. */
    @Test
    public void unknownFacebookAccountOpensRegistration() throws Exception {
        // The server does not know Facebook id 100999, so the click leads to registration instead
        // of a session.
        Facebook.setSignedInAccount("100999", "new@example.com", "Dee", "Fox");
        Elrorix main = host.launch(Elrorix.class, new Intent());
        click(host, main, R.id.button_fb_login);

        Intent register = started(main, RegisterWebViewActivity.class).intent;
        // The Facebook values reach the registration page as a JSON string in
        // FACEBOOK_USER_VALUES, with FACEBOOK_REG_KEY set to true.
        JSONObject fb = new JSONObject(register.getStringExtra(RegisterWebViewActivity.FACEBOOK_USER_VALUES));
        assertEquals("new@example.com", fb.getString("email"));
        assertEquals("Dee", fb.getString("first_name"));
        assertTrue(register.getBooleanExtra(RegisterWebViewActivity.FACEBOOK_REG_KEY, false));
        assertFalse(ElrorixApplication.isLoggedin());
    }

    /** The Google button, the device's account chooser, then signed in with that account. */
    @Test
    public void signInWithGoogle() {
        // The arguments are the Google email, the Google user id and a token.
        GoogleAuthUtil.setSignedInAccount(EMAIL, "200001", "google-token");
        Elrorix main = host.launch(Elrorix.class, new Intent());
        assertFalse(ElrorixApplication.isLoggedin());
        click(host, main, R.id.google_sign_in_button);
        // The Google button starts the account chooser with G_PLUS_SIGN_IN as its request code.
        ShadowActivity.IntentForResult request = started(main, AccountChooserActivity.class);
        assertEquals(GooglePlusHelper.G_PLUS_SIGN_IN, request.requestCode);
        AccountChooserActivity chooser = host.launch(AccountChooserActivity.class, request.intent);
        // android.R.id.button1 is the dialog's positive button, so this picks the account. The
        // chooser's result code and intent then go back to main.
        click(host, chooser, android.R.id.button1);
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        host.settle();

        assertEquals("1001", ElrorixApplication.getUserID());
        // The Google id 200001 is held apart from the server's user id 1001.
        assertEquals("200001", ElrorixApplication.getGoogleUserId());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }

    /** DC_123: a Google account the server doesn't know goes to registration, still signed out. */
    @Test
    public void unknownGoogleAccountOpensRegistration() {
        GoogleAuthUtil.setSignedInAccount("new@example.com", "200999", "google-token");
        Elrorix main = host.launch(Elrorix.class, new Intent());
        click(host, main, R.id.google_sign_in_button);
        ShadowActivity.IntentForResult request = started(main, AccountChooserActivity.class);
        AccountChooserActivity chooser = host.launch(AccountChooserActivity.class, request.intent);
        click(host, chooser, android.R.id.button1);
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        host.settle();

        // The registration request code is compared whole here, without the mask RegisterTest
        // applies.
        assertEquals(ElrorixLoginUtils.REGISTRATION_REQUEST, started(main, RegisterWebViewActivity.class).requestCode);
        assertFalse(ElrorixApplication.isLoggedin());
    }

    /** Forgot -> the reset request -> the thank-you text on the sign-in screen. */
    @Test
    public void forgotPasswordSendsTheResetAndThanks() {
        LoginDialogView login = host.launch(LoginDialogView.class, new Intent());
        click(host, login, R.id.button_forgot_password);
        ShadowActivity.IntentForResult request = started(login, ForgotPasswordActivity.class);
        // The sign-in screen starts the reset screen with REQUEST_FORGOT_PW.
        assertEquals(LoginDialogView.REQUEST_FORGOT_PW, request.requestCode);
        ForgotPasswordActivity forgot = host.launch(ForgotPasswordActivity.class, request.intent);
        type(forgot, R.id.forgot_password_email_addr, "nobody@example");
        // The submit button is disabled while the address fails the email check, and enables once
        // a valid one is typed.
        assertFalse(forgot.findViewById(R.id.forgot_password_submit_btn).isEnabled());
        type(forgot, R.id.forgot_password_email_addr, EMAIL);
        click(host, forgot, R.id.forgot_password_submit_btn);

        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        // No settle is needed: the thank-you dialog, two translated lines joined by a newline, is
        // already showing when the result is delivered.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Localizer.get(KEYS.FORGOT_PASSWORD_THANKYOU1) + "\n" + Localizer.get(KEYS.FORGOT_PASSWORD_THANKYOU2),
                dialogText());
    }

    /**
     * A well-formed address the server does not know still closes the reset screen, but with
     * RESULT_CANCELED, so no thank-you follows.
     */
    @Test
    public void forgotPasswordForAnUnknownEmailIsCancelled() {
        ForgotPasswordActivity forgot = host.launch(ForgotPasswordActivity.class, new Intent());
        type(forgot, R.id.forgot_password_email_addr, "nobody@example.com");
        click(host, forgot, R.id.forgot_password_submit_btn);

        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
    }
}
