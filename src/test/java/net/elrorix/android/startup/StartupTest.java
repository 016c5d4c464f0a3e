/*
 * Each test starts the app from a launcher or deep-link intent through startMain. Server config is
 * set on host.server() before start-up, because the splash loads it on start. The tests then read
 * the intents the app started with started or noneStarted and open them with host.launch, calling
 * host.settle between steps so that posted work finishes. The tests cover loading config, drawer
 * navigation, the country gate, the consent page answering through its script bridge, a configured
 * interstitial, landing-page links, deep links and a relaunch after a language change. findWebView
 * searches the consent screen's views for its web view.
 */
package net.elrorix.android.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.TitleSelectionTabFragment;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.host.WebPage;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.FandangoConsentsWebViewActivity;
import net.elrorix.android.view.LandingPageFragment;
import net.elrorix.android.view.MovieDetailsActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.WebViewActivity;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test per start-up job, each reached from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends StartupBase {

    @Test
    public void splashLoadsServerConfigThenMainScreenOpensLandingTabAndDrawerSwitchesTabs() {
        // "XX" is listed too, and the check below expects the list stored as given, in order and
        // unfiltered.
        host.server().setConfig("country_list", "[\"US\",\"GB\",\"XX\"]");
        Elrorix main = startMain(launcher());
        assertEquals(Arrays.asList("US", "GB", "XX"), ElrorixApplication.getElrorixConfig().getCountryCodeList());
        assertTrue(main.getCurrentFragment() instanceof LandingPageFragment);

        // The drawer slides without frames here, so the test ends each slide at once.
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View left = main.findViewById(R.id.left_drawer);
        drawerLayout.openDrawer(left, false);
        ListView drawer = (ListView) main.findViewById(R.id.drawer_main_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Row id 2 is the drawer entry that leads to the settings tab, and every row with that
            // id gets clicked.
            if (drawer.getAdapter().getItemId(i) == 2) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // The tab only switches once the drawer has closed and posted work has run.
        drawerLayout.closeDrawer(left, false);
        host.settle();
        assertTrue(main.getCurrentFragment() instanceof SettingsTabFragment);

        // The drawer's login button opens the landing page, and the closing drawer picks no page.
        drawerLayout.openDrawer(left, false);
        main.findViewById(R.id.drawer_panel_login).performClick();
        drawerLayout.closeDrawer(left, false);
        host.settle();
        assertTrue(main.getCurrentFragment() instanceof LandingPageFragment);
    }

    @Test
    public void clientCountryOutsideConfigListOpensCountryGateWhosePickIsStoredAndShowsRedeem() {
        // The list leaves out the client's country, so the redeem button stays invisible and the
        // gate opens.
        host.server().setConfig("country_list", "[\"CA\",\"GB\"]");
        Elrorix main = startMain(launcher());
        View redeem = main.getCurrentFragment().getView().findViewById(R.id.button_start);
        assertEquals(View.INVISIBLE, redeem.getVisibility());
        Intent gate = started(CountryGateViewActivity.class);
        assertNotNull(gate);
        CountryGateViewActivity activity = host.launch(CountryGateViewActivity.class, gate);
        ListView list = (ListView) activity.findViewById(R.id.country_list_view);
        // One row per configured country, in config order, so row 1 is "GB", and confirm stays
        // disabled until a row is picked.
        assertEquals(2, list.getCount());
        View confirm = activity.findViewById(R.id.country_confirm_button);
        assertTrue(!confirm.isEnabled());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        confirm.performClick();
        // Confirming stores the picked code as the client country and closes the gate, and after
        // settle the redeem button shows.
        assertEquals("GB", ElrorixApplication.getClientCountryCode());
        assertTrue(activity.isFinishing());
        host.settle();
        assertEquals(View.VISIBLE, redeem.getVisibility());
    }

    @Test
    public void newDeviceGetsConsentPageWhoseAgreeAnswersThroughTheBridgeAndIsKeptForTheDevice() throws Exception {
        startMain(launcher());
        Intent consents = started(FandangoConsentsWebViewActivity.class);
        assertNotNull(consents);
        FandangoConsentsWebViewActivity activity = host.launch(FandangoConsentsWebViewActivity.class, consents);
        // The web view is found by its type, searching down from the window's root view.
        WebView web = (WebView) findWebView(activity.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();

        // Replays the page the web view loaded, with the same headers: a first call with no body
        // reads the form, and a second sends its udid back with an empty auth field.
        String form = WebPage.http(url, headers, null);
        Matcher udid = Pattern.compile("name=\"udid\" value=\"([^\"]*)\"").matcher(form);
        assertTrue(udid.find());
        String answer = WebPage.http(url, headers, "udid=" + udid.group(1) + "&auth=");
        // The page calls appLoaded on load, then its answer.
        Matcher call = Pattern.compile("app\\('(\\w+)'\\);").matcher(answer);
        String answered = null;
        while (call.find()) {
            answered = call.group(1);
        }
        // The whole answer page is the failure message, so a mismatch shows what the server
        // returned.
        assertEquals(answer, "legalConsentAgree", answered);
        // The screen registers its bridge under "flxvid", and the answer's method must carry
        // @JavascriptInterface for the page to reach it. Invoking that method by reflection stands
        // in for the page's own call.
        Object bridge = shadowOf(web).getJavascriptInterface("flxvid");
        Method method = bridge.getClass().getMethod(answered);
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(bridge);
        host.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A second start on the same device does not open the consent page again.
        startMain(launcher());
        assertTrue(noneStarted(FandangoConsentsWebViewActivity.class));
    }

    @Test
    public void configuredInterstitialOpensInsteadOfTheConsentCheck() {
        // One entry matches this app's package and the US, which is enough to show it.
        host.server().setConfig("interstitial_url", "[{\"apps\":[\"com.elrorix.video\"],\"available_countries\":[\"US\"],"
                + "\"interstitial_id\":\"promo1\",\"url\":\"legal/terms\"}]");
        startMain(launcher());
        Intent page = started(WebViewActivity.class);
        // The relative "legal/terms" is resolved against the server's base URL and gets
        // "?webview=true" appended.
        assertEquals(host.server().getBaseUrl() + "/legal/terms?webview=true", page.getStringExtra("FLIX_URL"));
        assertTrue(noneStarted(FandangoConsentsWebViewActivity.class));
    }

    @Test
    public void landingPageTermsLinkOpensTermsPageAndRedeemOpensRedeemTab() {
        Elrorix main = startMain(launcher());
        LandingPageFragment landing = (LandingPageFragment) main.getCurrentFragment();
        TextView legal = (TextView) landing.getView().findViewById(R.id.linked_legal_links);
        Spanned footer = (Spanned) legal.getText();
        ClickableSpan[] links = footer.getSpans(0, footer.length(), ClickableSpan.class);
        // The footer has exactly two links, and the first opens the terms page.
        assertEquals(2, links.length);
        links[0].onClick(legal);
        Intent terms = started(WebViewActivity.class);
        assertEquals(host.server().getBaseUrl() + "/legal/terms?webview=true", terms.getStringExtra("FLIX_URL"));

        landing.getView().findViewById(R.id.button_start).performClick();
        host.settle();
        assertTrue(main.getCurrentFragment() instanceof TitleSelectionTabFragment);
    }

    @Test
    public void linksForRedeemAndWatchOpenTheirScreensAndEnvLinkSwitchesAndShowsTheEnvironment() throws Exception {
        // The redeem link's path gives the guid "OF-1001" and the token value "ABCD2345EFGH",
        // which the redemption screen receives as extras.
        startMain(link("flxvid://redeem/OF-1001/ABCD2345EFGH"));
        Intent redeem = started(RedemptionFlowActivity.class);
        assertEquals("OF-1001", redeem.getStringExtra("guid"));
        assertEquals("ABCD2345EFGH", redeem.getStringExtra("token_value"));

        // Signs in and redeems a code issued for OF-1001, so that the watch link below has a title
        // to open.
        UserDao.login("user@example.com", "Passw0rd!", true);
        TokenDAO.consumeToken(host.server().issueCode("OF-1001"), "OF-1001", false, null);
        startMain(link("flxvid://movies/watch/M1001"));
        host.launch(MovieDetailsActivity.class, started(MovieDetailsActivity.class));
        // Launching the details screen from the watch link reads content M1001 and marks the link
        // data consumed.
        assertEquals("M1001", ElrorixApplication.getDeepLinkData().contentId);
        assertTrue(ElrorixApplication.getDeepLinkData().isConsumed());

        // Only created: a resumed splash would reach for the DEV servers.
        Robolectric.buildActivity(BootstrapActivity.class, link("flxvid://env/DEV_MODE")).create();
        // The mode is read, then set back to LOCAL_MODE before any assert, so a failing assert
        // cannot leave later tests on the switched mode.
        APP_ENVIRONMENT_MODE switched = ElrorixApplication.getAppEnvironment();
        ElrorixApplication.setAppEnvironment("LOCAL_MODE");
        assertEquals(APP_ENVIRONMENT_MODE.DEV_MODE, switched);
        // The env link also shows a dialog naming the new mode.
        assertEquals("DEV_MODE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deviceLanguageChangeWhileRunningRelaunchesTheSplashInThatLanguage() {
        host.launch(BootstrapActivity.class, launcher());
        // The main screen is built from the intent the splash started.
        ActivityController<Elrorix> main = Robolectric.buildActivity(Elrorix.class, started(Elrorix.class)).setup();
        host.settle();
        // Changes the device language and broadcasts the change. On its next resume, the main
        // screen finishes and starts the splash again, and Localizer then uses French.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.settle();
        main.pause().resume().postResume();
        assertTrue(main.get().isFinishing());
        assertNotNull(started(BootstrapActivity.class));
        assertEquals(Locale.FRANCE, Localizer.getLocale());
    }

    /**
     * Depth-first search that returns the first web view found, or null if the tree has none.
     */
    private static View findWebView(View v) {
        if (v instanceof WebView) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
