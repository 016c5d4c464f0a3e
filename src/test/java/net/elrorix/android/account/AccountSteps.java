package net.elrorix.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Field;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.host.WebPage;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.view.WebViewActivity;

import org.robolectric.RuntimeEnvironment;

/** What a person and the device do on the account screens, shared by this package's tests. */
final class AccountSteps {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "Passw0rd!";

    private AccountSteps() {
    }

    /** Signed out, with the translation table the start screen loads. */
    static void start(AppHost host) {
        ElrorixApplication.logout(false);
        Localizer.loadTranslations(new Handler(Looper.getMainLooper()));
        host.settle();
    }

    /** Signs in through the app's own login call, as the sign-in screen does. */
    static void signIn() throws Exception {
        UserDao.login(EMAIL, PASSWORD, false);
    }

    static void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(AppHost host, Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    /** Does what the person does on the page the screen's web view shows (see WebPage.submit). */
    static void submitPage(AppHost host, WebViewActivity a, String action, String... fields) throws Exception {
        WebPage.submit(host, webView(a), action, fields);
    }

    /** The page the screen's web view loaded. */
    static String page(WebViewActivity a) throws Exception {
        return WebPage.page(webView(a));
    }

    static WebView webView(WebViewActivity a) throws Exception {
        Field f = WebViewActivity.class.getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(a);
    }
}
