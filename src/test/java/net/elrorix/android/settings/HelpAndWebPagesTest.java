/*
 * Follows pages that the help and settings screens open in WebViewActivity. They are inspected
 * through Robolectric's ShadowWebView: the last URL loaded, the extra HTTP headers sent with it,
 * and the page client. Nothing renders in the shadow, so the tests call the WebViewClient
 * callbacks directly. fetch reads the same URL over HTTP from host's server, so the tests can also
 * check what the page contains.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elrorix.video.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.HelpActivity;
import net.elrorix.android.view.WebViewActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The help tab, the per-screen help menu, and the web pages they and the settings open. */
public class HelpAndWebPagesTest extends SettingsBase {

    /**
     * Relies on the WebView being child 0 of the webViewholder_tab frame. Any other first child
     * fails the cast.
     */
    private static WebView view(WebViewActivity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.webViewholder_tab)).getChildAt(0);
    }

    private static ShadowWebView web(WebViewActivity a) {
        return shadowOf(view(a));
    }

    /**
     * The "\\A" delimiter matches only at the start of the input, so next() returns the whole body
     * as one token. An empty body makes next() throw NoSuchElementException.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void reportingAProblemFillsTheSupportFormWithTheUsersDetails() throws Exception {
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", false);
        Elrorix main = start();
        HelpActivity help = openDrawerRow(main, "Help");
        help.getView().findViewById(R.id.help_report_problem_row).performClick();
        WebViewActivity page = host.launch(WebViewActivity.class, next(WebViewActivity.class));
        ShadowWebView web = web(page);
        // The expected address is built from host's server base, so it shows the support form is
        // loaded from that server with webview=true.
        String support = host.server().getBaseUrl() + "/help/ticket?webview=true";
        assertEquals(support, web.getLastLoadedUrl());
        assertTrue(fetch(support).contains("function populateUserDetails"));

        // Calling onPageStarted and then onPageFinished stands in for a finished load. After that
        // the client loads a javascript: URL that calls populateUserDetails with the user's full
        // name, email and "Android". The earlier fetch showed that the page defines that function.
        web.getWebViewClient().onPageStarted(view(page), support, null);
        web.getWebViewClient().onPageFinished(view(page), support);
        assertEquals("javascript:populateUserDetails({ name: \"" + ElrorixApplication.getUserFirstname() + " "
                + ElrorixApplication.getUserLastname() + "\", email: \"user@example.com\" }, \"Android\")", web.getLastLoadedUrl());
    }

    @Test
    public void helpMenuOpensTheArticleOfTheScreen() throws Exception {
        SettingsTabFragment settings = openDrawerRow(start(), "Settings");
        settings.onSelectItem(new RoboMenuItem(R.id.menuHelp));
        String url = next(WebViewActivity.class).getStringExtra("FLIX_URL");
        // The lang value depends on the locale, so only the prefix is compared.
        assertTrue(url, url.startsWith(host.server().getBaseUrl() + "/help/article/settings?webview=true&lang="));
        assertTrue(fetch(url).contains("Help: settings"));
    }

    @Test
    public void pagesGetTheSessionHeadersOnTheirOwnHostOnly() throws Exception {
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", false);
        SettingsTabFragment settings = openDrawerRow(start(), "Settings");
        settings.getView().findViewById(R.id.settings_terms_row).performClick();
        WebViewActivity page = host.launch(WebViewActivity.class, next(WebViewActivity.class));
        ShadowWebView web = web(page);
        assertTrue(fetch(web.getLastLoadedUrl()).contains("Terms of Use"));
        assertNotNull(ElrorixApplication.getDeviceID());
        // The first load carries the device ID as UDID and the session token as Authorization.
        assertEquals(ElrorixApplication.getDeviceID(), web.getLastAdditionalHttpHeaders().get("UDID"));
        assertEquals(ElrorixApplication.getAuthToken(), web.getLastAdditionalHttpHeaders().get("Authorization"));

        WebView view = view(page);
        // A link on the same host keeps the Authorization header. A link to another host is loaded
        // with no extra headers at all.
        web.getWebViewClient().shouldOverrideUrlLoading(view, host.server().getBaseUrl() + "/legal/privacy?webview=true");
        assertEquals(ElrorixApplication.getAuthToken(), web.getLastAdditionalHttpHeaders().get("Authorization"));
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/page");
        assertTrue(web.getLastAdditionalHttpHeaders().isEmpty());

        // A one-element array lets the anonymous handler record the call, because it can only
        // capture effectively final locals.
        final boolean[] cancelled = { false };
        web.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/"));
        assertTrue(cancelled[0]);
    }
}
