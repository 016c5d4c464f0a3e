/*
 * Shared steps for the cast tests: signing in and redeeming, opening details, choosing the one TV,
 * watching, waiting and calling the test server. The usual order is `own` or `ownAndFind`, then
 * `openDetails`, then `castTo`, then `watch`, which `castAndPlay` chains. `until` polls a
 * condition while settling the host, because the player never lets the looper rest. `tv()` reads
 * the current cast session, and `stopCasting` ends it between tests.
 */
package net.elrorix.android.cast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.view.CastPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a person, the TV and the system do in this package's tests. */
final class CastSteps {
    /**
     * The only route the chooser must list; the player's label reads "Playing on " followed by
     * this name.
     */
    static final String TV = "Living Room TV";

    private CastSteps() {
    }

    /** The main user signs in and redeems a code the server issued. */
    static void own(AppHost host, String offer) throws Exception {
        // Signs out first, so the code is always redeemed by the main user even if a test left
        // another user signed in.
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", true);
        TokenDAO.consumeToken(host.server().issueCode(offer), offer, false, null);
    }

    /** ...and finds the title in the collection. */
    static ContentLocker ownAndFind(AppHost host, String offer) throws Exception {
        own(host, offer);
        // Takes the first of up to 20 owned titles sorted by name; with a single offer redeemed,
        // that is the offer's title.
        return ContentDAO.getUserRightsLockerGridSynchronous(0, 20, "CONTENT", "ALL", "ALL", "ALL",
                SortingFilterItem.SORT_BY_ALPHABET_ASC, new ArrayList<String>(), "").getContentsList().get(0);
    }

    /** Opens the title's details as a tap in the collection does. */
    static Activity openDetails(AppHost host, ContentLocker locker) throws Exception {
        // A bare set-up activity serves as the caller, so the intent that `Starter` sends is
        // recorded by its shadow instead of being run.
        Activity collection = Robolectric.buildActivity(Activity.class).setup().get();
        Starter.launchTitleDetailActivity(locker, collection);
        Intent intent = shadowOf(collection).getNextStartedActivity();
        // Launches whatever class the intent names, so the test follows the app's own choice of
        // details screen.
        return host.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The route button in the screen's action bar, then the one TV in the chooser. */
    static void castTo(AppHost host, Activity screen) {
        find(screen.getWindow().getDecorView(), MediaRouteButton.class).performClick();
        host.settle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView routes = find(chooser.getWindow().getDecorView(), ListView.class);
        // Exactly one route must be offered and it must be the TV, so clicking item 0 always picks
        // it.
        assertEquals(1, routes.getAdapter().getCount());
        assertEquals(TV, routes.getAdapter().getItem(0).toString());
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        host.settle();
    }

    /** Watch on the details page while casting; the system starts the player the app asked for. */
    static ActivityController<CastPlayerActivity> watch(AppHost host, Activity details) {
        details.findViewById(R.id.watch_now_panel).performClick();
        host.settle();
        // Watching while casting must request the cast player and not the phone's own player.
        Intent intent = host.nextStartedActivity();
        assertEquals(CastPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player polls the TV twice a second, so the main looper is never quiet for long: wait for states instead.
        return Robolectric.buildActivity(CastPlayerActivity.class, intent).setup();
    }

    /** From the title's details: the route button, the TV, then watch; returns once the player shows the TV playing. */
    static ActivityController<CastPlayerActivity> castAndPlay(AppHost host, ContentLocker movie) throws Exception {
        Activity details = openDetails(host, movie);
        castTo(host, details);
        ActivityController<CastPlayerActivity> player = watch(host, details);
        final TextView target = (TextView) player.get().findViewById(R.id.cast_target);
        // Waits for both the player's target label and the TV's own state, since they update
        // separately.
        until(host, "the TV to play", () -> ("Playing on " + TV).equals(target.getText().toString()) && tv().isPlaying());
        return player;
    }

    static void until(AppHost host, String what, BooleanSupplier condition) {
        // A wall-clock limit of 15 seconds. The condition is tested before each settle, so one
        // that already holds returns without settling at all.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            host.settle(50);
        }
    }

    /** The TV's media player in the current cast session, or null. */
    static RemoteMediaClient tv() {
        CastSession session = CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
                .getSessionManager().getCurrentCastSession();
        // Returns null when no session is connected, such as before `castTo` or after
        // `stopCasting`.
        return session == null ? null : session.getRemoteMediaClient();
    }

    /** Ends any cast session left from a test: the phone's own route is chosen again. */
    static void stopCasting() {
        // Selecting the default route disconnects any TV that is still selected.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getDefaultRoute().select();
    }

    /** A call to the replacement server as the signed-in user. */
    static JsonObject call(AppHost host, String method, String path, String body) {
        try {
            // Every path is placed under `/rest` on the test server.
            HttpURLConnection c = (HttpURLConnection) new URL(host.server().getBaseUrl() + "/rest" + path).openConnection();
            c.setRequestMethod(method);
            // The app's current token is sent as it is, so the server answers for whoever is
            // signed in at the time of the call.
            c.setRequestProperty("Authorization", ElrorixApplication.getAuthToken());
            // A body is written only when one is given, so GET calls send none.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // `getInputStream` throws for an error status, and that `IOException`, like any other,
            // is rethrown unchecked.
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        // Searches depth-first, checking a view before its children, and returns the first match,
        // including the starting view itself. It returns null when nothing matches, so callers
        // that click the result fail with a `NullPointerException`.
        if (cls.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
