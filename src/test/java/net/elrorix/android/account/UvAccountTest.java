/*
 * Covers the UV account flows against the fake server: linking after a sign-in that the server
 * answers with a link prompt, linking and relinking from the profile, managing and unlinking, the
 * link page's token bridge, and accepting terms for another country. Web pages are driven through
 * WebPage.submit, the way a person would submit their forms. Results travel back the way Android
 * returns them, through receiveResult on the screen that started the page. Started pages are found
 * by their class and checked by request code; the codes are masked to their low 16 bits because
 * the support library puts a fragment's index in the upper half of codes a fragment starts.
 * App-wide state is read both from ElrorixApplication flags and from the server's copy through
 * UserDao.
 */
package net.elrorix.android.account;

import static net.elrorix.android.account.AccountSteps.click;
import static net.elrorix.android.account.AccountSteps.page;
import static net.elrorix.android.account.AccountSteps.PASSWORD;
import static net.elrorix.android.account.AccountSteps.start;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.account.AccountSteps.submitPage;
import static net.elrorix.android.account.AccountSteps.type;
import static net.elrorix.android.account.AccountSteps.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.Arrays;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.LoginDialogView;
import net.elrorix.android.view.ManageUVWebViewActivity;
import net.elrorix.android.view.ProfileViewActivity;
import net.elrorix.android.view.RepermissionWebViewActivity;
import net.elrorix.android.view.UVLinkingWebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Linking, relinking, managing and unlinking the UV account; terms for more countries. */
@RunWith(RobolectricTestRunner.class)
public class UvAccountTest {
    /**
     * The account the server answers with the link prompt; PASSWORD signs it in as well.
     */
    private static final String PROMPTED = "prompt@example.com";
    /**
     * The UV address the link form is submitted with; after linking, the profile shows it on the
     * manage row.
     */
    private static final String UV_EMAIL = "uv.user@example.com";

    @Rule
    public final AppHost host = new AppHost();

    private Elrorix main;
    private ActivityController<ProfileViewActivity> screen;
    private ProfileViewActivity profile;

    /** On the main screen, signed out. */
    @Before
    public void onTheMainScreen() {
        start(host);
        // Each test starts signed out on the main screen; tests that need the profile sign in and
        // open it themselves.
        main = host.launch(Elrorix.class, new Intent());
    }

    /** Signed in as the account the server prompts to link, with the profile opened. */
    private void onTheProfile() throws Exception {
        // Signs in through UserDao directly rather than through the login screen.
        UserDao.login(PROMPTED, PASSWORD, false);
        openProfile();
    }

    private void openProfile() {
        // Builds a fresh profile on each call and replaces both screen and profile, so a reopened
        // profile reads the flags and the account as they are now.
        screen = Robolectric.buildActivity(ProfileViewActivity.class, new Intent()).setup();
        profile = screen.get();
        host.settle();
    }

    private Fragment profileFragment() {
        return profile.getSupportFragmentManager().findFragmentById(R.id.profile_view_fragment);
    }

    private boolean shown(int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the link page with the UV account. */
    private UVLinkingWebViewActivity link(ShadowActivity.IntentForResult request) throws Exception {
        UVLinkingWebViewActivity page = host.launch(UVLinkingWebViewActivity.class, request.intent);
        // Posts the link form as a person would, with the page's path followed by field name and
        // value pairs.
        submitPage(host, page, "/uv/link", "uv_email", UV_EMAIL, "uv_password", "UvPassw0rd");
        return page;
    }

    /** The profile went behind the page; it takes the page's result and comes back to the front. */
    private void backToProfile(ShadowActivity.IntentForResult request, Activity page) {
        // Same order as ProfileTest.returnFrom: pause and stop, deliver the page's result code
        // with no data, then restart and resume.
        screen.pause().stop();
        shadowOf(profile).receiveResult(request.intent, shadowOf(page).getResultCode(), null);
        screen.restart().resume();
        host.settle();
    }

    private void linkFromTheProfile() throws Exception {
        assertTrue(shown(R.id.profile_link_uv_row));
        click(host, profile, R.id.profile_link_uv_button);
        ShadowActivity.IntentForResult request = started(profile, UVLinkingWebViewActivity.class);
        // For example, 1401 started from the fragment at index 0 arrives as (1 << 16) + 1401 =
        // 66937, and 66937 & 0xffff gives back 1401.
        assertEquals(1401, request.requestCode & 0xffff);
        backToProfile(request, link(request));
    }

    /** A sign-in the server answers with the link prompt opens the link page, then the collection. */
    @Test
    public void linkUvAccountAfterSignIn() throws Exception {
        // Uses the login dialog here, because its result code is what carries the server's link
        // prompt back to the main screen.
        click(host, main, R.id.button_sign_in);
        ShadowActivity.IntentForResult request = started(main, LoginDialogView.class);
        LoginDialogView login = host.launch(LoginDialogView.class, request.intent);
        type(login, R.id.editText_user, PROMPTED);
        type(login, R.id.editText_password, PASSWORD);
        click(host, login, R.id.button_sign_in);
        assertEquals(ElrorixLoginUtils.DISPLAY_UV_LINKING, shadowOf(login).getResultCode());
        // Both the login's result code and its data intent go to the main screen, which then
        // starts the link page itself.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        host.settle();

        ShadowActivity.IntentForResult linking = started(main, UVLinkingWebViewActivity.class);
        assertEquals(1401, linking.requestCode & 0xffff);
        UVLinkingWebViewActivity page = link(linking);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // RESULT_OK is handed over directly; the page's own result code was checked just before.
        shadowOf(main).receiveResult(linking.intent, Activity.RESULT_OK, null);
        host.settle();

        // The link shows up in the app flag and in the server's account, and the main screen moves
        // on to the collection.
        assertTrue(ElrorixApplication.getUvLinked());
        assertTrue(UserDao.getUserDetail(true).isUvLinked());
        assertTrue(main.getCurrentFragment() instanceof CollectionTabFragment);
    }

    /**
     * The collection the server answers with a relink request shows the relink page and
     * hides the profile's manage row; relinking from that page clears the request.
     */
    @Test
    public void serverRequestedRelinkIsClearedByRelinking() throws Exception {
        onTheProfile();
        linkFromTheProfile();
        // The flag is set on the server's account after linking, so the next collection fetch, by
        // a freshly launched main screen, asks for a relink.
        host.server().setAccountField(PROMPTED, "uv_relink_required", "true");
        Elrorix signedIn = host.launch(Elrorix.class, new Intent());
        assertTrue(ElrorixApplication.getForceUVRelinkRequired());
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.collection_uv_relink_layout).getVisibility());
        openProfile();
        // While a relink is pending, the profile hides its manage row.
        assertFalse(shown(R.id.profile_manage_uv_row));

        click(host, signedIn, R.id.uv_required_button);
        ShadowActivity.IntentForResult request = started(signedIn, UVLinkingWebViewActivity.class);
        // The relink button starts the same link page with its own request code, 1405, rather than
        // the profile's 1401.
        assertEquals(1405, request.requestCode & 0xffff);
        // No result is delivered back to any screen; submitting the page alone clears the relink
        // flag, and a reopened profile shows the manage row again.
        link(request);
        assertFalse(ElrorixApplication.getForceUVRelinkRequired());
        openProfile();
        assertTrue(shown(R.id.profile_manage_uv_row));
    }

    /** Manage opens the account page with the device's credentials; unlink drops the link. */
    @Test
    public void manageAndUnlinkUvAccount() throws Exception {
        onTheProfile();
        linkFromTheProfile();
        assertFalse(shown(R.id.profile_link_uv_row));
        assertEquals(UV_EMAIL, ((TextView) profile.findViewById(R.id.profile_manage_uv_email)).getText().toString());
        click(host, profile, R.id.profile_manage_uv_row);
        ShadowActivity.IntentForResult request = started(profile, ManageUVWebViewActivity.class);
        assertEquals(1404, request.requestCode & 0xffff);
        ManageUVWebViewActivity manage = host.launch(ManageUVWebViewActivity.class, request.intent);
        // The manage page's content names the linked UV address.
        assertTrue(page(manage).contains("Linked to " + UV_EMAIL));
        manage.onBackPressed();
        assertTrue(manage.isFinishing());

        // Forcing the relink flag makes the reopened profile offer the link button, and the unlink
        // form is posted on the page that button opens.
        ElrorixApplication.setForceUVRelinkRequired(true);
        openProfile();
        click(host, profile, R.id.profile_link_uv_button);
        UVLinkingWebViewActivity unlink = host.launch(UVLinkingWebViewActivity.class,
                started(profile, UVLinkingWebViewActivity.class).intent);
        // The unlink form carries no fields; the path alone is posted.
        submitPage(host, unlink, "/uv/unlink");

        assertEquals(Activity.RESULT_OK, shadowOf(unlink).getResultCode());
        // Unlinking clears both the app flag and the server's account.
        assertFalse(ElrorixApplication.getUvLinked());
        assertFalse(UserDao.getUserDetail(false).isUvLinked());
    }

    /** The link page asks again for the token from its own thread; the web view is handed a call it can run, on the UI thread. */
    @Test
    public void linkPageAsksForTheTokenAgain() throws Exception {
        onTheProfile();
        click(host, profile, R.id.profile_link_uv_button);
        UVLinkingWebViewActivity page = host.launch(UVLinkingWebViewActivity.class,
                started(profile, UVLinkingWebViewActivity.class).intent);
        WebView web = webView(page);
        // "flxvid" is the name under which the page's bridge object is registered on the web view;
        // the test calls it by reflection, as the page's script would.
        Object bridge = shadowOf(web).getJavascriptInterface("flxvid");
        // Runs the call on a thread other than the main looper's, which is where web view bridge
        // calls arrive.
        Thread pageThread = new Thread(() -> {
            try {
                bridge.getClass().getMethod("resetAuthToken").invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        pageThread.start();
        pageThread.join();
        // Right after the call returns, nothing has been loaded yet: the bridge only queued the
        // load for the main thread.
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        // Settling runs the queued work, which loads a javascript: URL that hands the current auth
        // token to the page.
        host.settle();
        assertEquals("javascript:FLX.NativeBridge.setAuthToken('" + ElrorixApplication.getAuthToken() + "');",
                shadowOf(web).getLastLoadedUrl());
    }

    /** Accepting the terms for another country adds it to the account's countries. */
    @Test
    public void acceptTermsForMoreCountries() throws Exception {
        onTheProfile();
        // Asks for the terms for "CA" only, started for a result from the profile's fragment with
        // null as the other argument.
        Starter.launchRepermissionWebView(profileFragment(), null, new ArrayList<String>(Arrays.asList("CA")));
        ShadowActivity.IntentForResult request = started(profile, RepermissionWebViewActivity.class);
        // Code 1403, masked as in linkFromTheProfile.
        assertEquals(1403, request.requestCode & 0xffff);
        RepermissionWebViewActivity page = host.launch(RepermissionWebViewActivity.class, request.intent);
        // Setting country_CA to "true" accepts the terms for that country.
        submitPage(host, page, "/repermission", "country_CA", "true");

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The new country is appended after the account's existing "US", both in the app's list
        // and on the server.
        assertArrayEquals(new String[] {"US", "CA"}, ElrorixApplication.getUserTou());
        assertEquals(Arrays.asList("US", "CA"), UserDao.getUserDetail(false).getTouCountryList());
    }
}
