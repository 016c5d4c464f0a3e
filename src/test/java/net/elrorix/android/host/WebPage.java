/*
 * Stands in for a WebView's page content: page re-fetches the URL the view last loaded over
 * HttpURLConnection, with the extra headers it was given. submit scrapes that page's hidden
 * inputs, merges in the caller's fields, posts the form and searches the answer for the app(...)
 * script call. It then invokes the method of that name on the JavaScript interface registered as
 * "flxvid", by reflection, and settles the host so the app's reaction completes.
 */
package net.elrorix.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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

import org.robolectric.shadows.ShadowWebView;

/**
 * What the host's web view does not: it fetches the page a screen's web view loaded, and does what
 * the person does there, posting its form and handing the answer page's script call to the
 * screen's "flxvid" bridge.
 */
public final class WebPage {
    /**
     * Matches only inputs written exactly in this attribute order with double quotes; group 1 is
     * the id, which becomes the form key in place of the name, and group 2 the value.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" id=\"(\\w+)\" name=\"\\w+\" value=\"([^\"]*)\">");
    /**
     * Group 1 is the bridge method and group 2 an optional JSON string literal; for
     * app('done',"abc") group 1 is done and group 2 is "abc" with its quotes, all of it on one
     * line since dot stops at line breaks.
     */
    private static final Pattern ANSWER = Pattern.compile("app\\('appLoaded'\\);app\\('(\\w+)'(?:,(\".*\"))?\\);\\}\\);</script>");

    private WebPage() {
    }

    /** The page the web view loaded, fetched with the headers it sent, if any. */
    public static String page(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // No extra headers gives an empty map, and a null form makes the call a GET.
        return http(shadow.getLastLoadedUrl(), headers == null ? new LinkedHashMap<String, String>() : headers, null);
    }

    /**
     * The form at action is posted with the page's hidden fields and the given ones, and the
     * answer page's script call reaches the bridge with the JSON the page passes.
     */
    public static void submit(AppHost host, WebView web, String action, String... fields) throws Exception {
        // Insertion order keeps the page's fields first; a given field with the same key replaces
        // the hidden value in its original place.
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher m = HIDDEN.matcher(page(web));
        while (m.find()) {
            form.put(m.group(1), m.group(2));
        }
        // fields alternates key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // URLEncoder encodes each key and value (a space becomes +), and pairs are joined by
            // &.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String url = new URL(new URL(shadowOf(web).getLastLoadedUrl()), action).toString();
        // The post carries none of the web view's extra headers, only the form content type.
        Matcher answer = ANSWER.matcher(http(url, new LinkedHashMap<String, String>(), body.toString()));
        if (!answer.find()) {
            throw new AssertionError("the page calls no bridge method");
        }
        Object bridge = shadowOf(web).getJavascriptInterface("flxvid");
        // The argument decides the signature: no argument looks up a method without parameters,
        // otherwise one taking a String; getMethod finds public methods only.
        Method method = answer.group(2) == null ? bridge.getClass().getMethod(answer.group(1))
                : bridge.getClass().getMethod(answer.group(1), String.class);
        // Needed to invoke a public method declared in a class that is not itself public.
        method.setAccessible(true);
        if (answer.group(2) == null) {
            method.invoke(bridge);
        } else {
            // Parsing the JSON literal removes its quotes and escapes, so the bridge gets the
            // plain string.
            method.invoke(bridge, JsonParser.parseString(answer.group(2)).getAsString());
        }
        host.settle();
    }

    /** Fetches a page as the web view would, or posts a form to it. */
    public static String http(String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (form != null) {
            // setDoOutput switches HttpURLConnection from GET to POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // getInputStream throws IOException for an error status, so a failing page ends the test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return buf.toString("UTF-8");
    }
}
