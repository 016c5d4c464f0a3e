/*
 * Static steps the redeem tests share: starting the app from its launcher, reading and tapping the
 * redeem tab's offers, and signing in or registering. They also enter codes, click views and read
 * what screens show. Every step that makes the app do work calls host.settle() after it, so the
 * next step sees the result. openOffer chains the others: sign out, startApp, the landing page's
 * start button, then tapOffer; it launches the flow from the intent that tapOffer returns.
 */
package net.elrorix.android.redeem;

import static net.elrorix.android.host.AppHost.started;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrorix.video.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.host.WebPage;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.RedemptionFlowActivity;

import org.robolectric.RuntimeEnvironment;

/** What a person and the device do on the redeem screens, shared by this package's tests. */
final class RedeemSteps {
    /**
     * The account signIn uses; PASSWORD goes with it and is also the password that register sets.
     */
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "Passw0rd!";

    private RedeemSteps() {
    }

    /** Starts the app from its launcher; returns the main screen it opens. */
    static Elrorix startApp(AppHost host) throws Exception {
        // Asks the package manager for the launcher intent rather than naming the activity,
        // launches it, then follows the Elrorix intent it starts.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity boot = host.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        return host.launch(Elrorix.class, started(boot, Elrorix.class).intent);
    }

    /** Titles of the offers the redeem tab shows. */
    static List<String> offers(Activity main) {
        // Reads only the grid's attached child views, so offers not laid out are not listed; list
        // indexes match getChildAt.
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclergridview);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.movie_collection_item_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the offer with this title on the redeem tab; returns what the tab starts. */
    static Intent tapOffer(AppHost host, Activity main, String name) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclergridview);
        // The name must be listed: otherwise indexOf gives -1, getChildAt gives null and the click
        // throws.
        grid.getChildAt(offers(main).indexOf(name)).performClick();
        host.settle();
        return started(main, RedemptionFlowActivity.class).intent;
    }

    /** A guest starts the app, opens the redeem tab from the landing page and taps the offer. */
    static RedemptionFlowActivity openOffer(AppHost host, String name) throws Exception {
        // Signs out so the app starts on the guest landing page with its start button.
        ElrorixApplication.logout(false);
        Elrorix main = startApp(host);
        click(host, main, R.id.button_start);
        return host.launch(RedemptionFlowActivity.class, tapOffer(host, main, name));
    }

    /** Signs in through the app's own login call, as the sign-in screen does. */
    static void signIn(String email) throws Exception {
        // Always uses the shared PASSWORD, so only accounts made with it can sign in here.
        UserDao.login(email, PASSWORD, false);
    }

    /**
     * Types the code and presses redeem, then settles; what the screen does in response is left
     * for the caller to check.
     */
    static void enterCode(AppHost host, Activity flow, String code) {
        ((EditText) flow.findViewById(R.id.editText_redeem_code)).setText(code);
        click(host, flow, R.id.button_redeem);
    }

    /**
     * Clicks the view, then runs the work the click queued.
     */
    static void click(AppHost host, Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Whether some text view now showing on the screen reads this. */
    static boolean shown(Activity a, String text) {
        return shown(a.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in which a hidden view hides its whole subtree; only whole-text matches
     * count, so "Harborview" does not match "Harborview: Season 1".
     */
    private static boolean shown(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shown(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Does what the person does on the page a web view screen shows (see WebPage.submit). */
    static void submitPage(AppHost host, Activity screen, String action, String... fields) throws Exception {
        // The page is the web view the screen placed in its webViewholder_tab holder.
        WebPage.submit(host, webView(screen, R.id.webViewholder_tab), action, fields);
    }

    /** Makes an account on the site's sign-up page, as a person does there. */
    static String register(AppHost host, String email, String country) throws Exception {
        // Posts the sign-up form straight to the server's /register with an empty header map; the
        // email and password are URL-encoded and the country is sent as given.
        WebPage.http(host.server().getBaseUrl() + "/register", new HashMap<String, String>(), "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8") + "&first_name=Dee&last_name=Roy&dob=01-02-1990&country="
                + country + "&terms=true");
        // Returns the email so the call can be passed straight to signIn.
        return email;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The web view a screen placed in this holder. */
    static WebView webView(Activity a, int holder) {
        // Takes the holder's first child, so the screen must have added its web view there first.
        return (WebView) ((ViewGroup) a.findViewById(holder)).getChildAt(0);
    }
}
