/*
 * Covers registration on the web page and a legacy account's opt-in, both starting from the
 * landing activity Elrorix. Each step finds the activity main started, launches it by hand and
 * submits its page through AccountSteps.submitPage. It then hands the finished screen's result
 * code and intent back to main with back. The checks are the request codes, the extras passed on,
 * and the signed-in state and tab afterwards.
 */
package net.elrorix.android.account;

import static net.elrorix.android.account.AccountSteps.PASSWORD;
import static net.elrorix.android.account.AccountSteps.click;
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

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.LoginDialogView;
import net.elrorix.android.view.RegisterWebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Registering on the web page, and the partner opt-in of a legacy account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The landing activity; every finished screen's result is delivered back to it.
     */
    private Elrorix main;

    @Before
    public void onTheLandingPage() {
        start(host);
        main = host.launch(Elrorix.class, new Intent());
    }

    private void back(ShadowActivity.IntentForResult request, Activity from) {
        // Passes on both the result code and the result intent, then settles so main's handling
        // has run before the asserts.
        shadowOf(main).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        host.settle();
    }

    /** Register -> the page's form -> signed in as the new account, on the collection tab. */
    @Test
    public void registerOnTheWebPage() throws Exception {
        click(host, main, R.id.button_register);
        ShadowActivity.IntentForResult request = started(main, RegisterWebViewActivity.class);
        // Only the low 16 bits of the request code are compared here, while the opt-in request
        // code later is compared whole.
        assertEquals(ElrorixLoginUtils.REGISTRATION_REQUEST, request.requestCode & 0xffff);
        RegisterWebViewActivity page = host.launch(RegisterWebViewActivity.class, request.intent);
        // After the action path, the fields come as alternating names and values.
        submitPage(host, page, "/register", "email", "dee@example.com", "password", "Dee123", "first_name", "Dee",
                "last_name", "Fox", "dob", "01-02-1990", "country", "US", "terms", "true");

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        back(request, page);
        // After the page's RESULT_OK reaches main, the new account is signed in and the collection
        // tab is showing.
        assertTrue(ElrorixApplication.isLoggedin());
        assertEquals("dee@example.com", ElrorixApplication.getCurrentUserEmail());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }

    /** DC_106: a legacy account's sign-in opens the opt-in page, which signs it in once accepted. */
    @Test
    public void legacyAccountOptsIn() throws Exception {
        click(host, main, R.id.button_sign_in);
        ShadowActivity.IntentForResult request = started(main, LoginDialogView.class);
        LoginDialogView login = host.launch(LoginDialogView.class, request.intent);
        type(login, R.id.editText_user, "legacy@example.com");
        type(login, R.id.editText_password, PASSWORD);
        click(host, login, R.id.button_sign_in);
        // A legacy account's sign-in closes the login screen with US_ELRORIX_USER_LOGIN_FLOW as
        // its result code, not RESULT_OK, and leaves the user signed out.
        assertEquals(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW, shadowOf(login).getResultCode());
        assertFalse(ElrorixApplication.isLoggedin());
        back(request, login);

        // On that result, main opens the opt-in page with the same constant as request code and
        // the typed email in EMAIL_LOGIN.
        ShadowActivity.IntentForResult optIn = started(main, RegisterWebViewActivity.class);
        assertEquals(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW, optIn.requestCode);
        assertEquals("legacy@example.com", optIn.intent.getStringExtra(RegisterWebViewActivity.EMAIL_LOGIN));
        RegisterWebViewActivity page = host.launch(RegisterWebViewActivity.class, optIn.intent);
        submitPage(host, page, "/us_optin.html", "email", "legacy@example.com", "password", PASSWORD, "terms", "true");
        back(optIn, page);

        assertTrue(ElrorixApplication.isLoggedin());
        // Once the opt-in is accepted, the session belongs to user 1003, the legacy account.
        assertEquals("1003", ElrorixApplication.getUserID());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }
}
