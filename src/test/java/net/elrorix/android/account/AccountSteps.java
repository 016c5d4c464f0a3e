package net.elrorix.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.view.WebViewActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** What a person and the device do on the account screens, shared by this package's tests. */
final class AccountSteps {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "Passw0rd!";

    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" id=\"(\\w+)\" name=\"\\w+\" value=\"([^\"]*)\">");
    private static final Pattern ANSWER = Pattern.compile("app\\('appLoaded'\\);app\\('(\\w+)'(?:,(\".*\"))?\\);\\}\\);</script>");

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

    /**
     * Does what the person does on the page the web view shows: the form at action is posted with
     * the page's hidden fields and the given ones, and the answer page's script call reaches the
     * activity's "flxvid" bridge with the JSON the page passes.
     */
    static void submitPage(AppHost host, WebViewActivity a, String action, String... fields) throws Exception {
        String html = page(a);
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher m = HIDDEN.matcher(html);
        while (m.find()) {
            form.put(m.group(1), m.group(2));
        }
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        URL page = new URL(shadowOf((WebView) field(a, "webView")).getLastLoadedUrl());
        answer(host, a, http(new URL(page, action), new LinkedHashMap<String, String>(), body.toString()));
    }

    /** The page the web view loaded, fetched with the headers it sent. */
    static String page(WebViewActivity a) throws Exception {
        ShadowWebView web = shadowOf((WebView) field(a, "webView"));
        return http(new URL(web.getLastLoadedUrl()), web.getLastAdditionalHttpHeaders(), null);
    }

    /** Calls the bridge method the page's script calls once loaded, as the web view would. */
    private static void answer(AppHost host, WebViewActivity a, String html) throws Exception {
        Matcher m = ANSWER.matcher(html);
        if (!m.find()) {
            throw new AssertionError("the page calls no bridge method: " + html);
        }
        Object bridge = shadowOf((WebView) field(a, "webView")).getJavascriptInterface("flxvid");
        Method method = m.group(2) == null ? bridge.getClass().getMethod(m.group(1))
                : bridge.getClass().getMethod(m.group(1), String.class);
        method.setAccessible(true);
        if (m.group(2) == null) {
            method.invoke(bridge);
        } else {
            method.invoke(bridge, JsonParser.parseString(m.group(2)).getAsString());
        }
        host.settle();
    }

    private static String http(URL url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return buf.toString("UTF-8");
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
