/*
 * Gathers the steps the browse tests share: owning titles, starting the app from its launcher,
 * opening screens from recorded intents, and reading grids and menus. Robolectric does not run the
 * activities an intent asks for, so start and follow launch them through the host, and most steps
 * settle the host before returning. Lockers stay in the app's database across tests, which is why
 * own signs out and in again before owning anything, and why each test calls signOut afterwards.
 */
package net.elrorix.android.browse;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the person and the device do while browsing, shared by this package's tests. */
final class BrowseSteps {
    /**
     * The main user. CollectionTest sets server account fields against this email.
     */
    static final String EMAIL = "user@example.com";

    private BrowseSteps() {
    }

    /** The main user signs in and owns the offers' titles through codes the server issued. */
    static List<ContentLocker> own(AppHost host, String... offers) throws Exception {
        // The app is pointed at the host's local server before any call, so the sign-in and the
        // code redemptions below go to it.
        ElrorixApplication.setLocalServerSite(host.server().getBaseUrl());
        // The app's database outlives a test: signing out drops the lockers an earlier test stored.
        UserDao.login(EMAIL, "Passw0rd!", false);
        ElrorixApplication.logout(false);
        UserDao.login(EMAIL, "Passw0rd!", false);
        List<ContentLocker> owned = new ArrayList<ContentLocker>();
        for (String offer : offers) {
            // Each code is issued by the server for its offer and redeemed at once. The lockers
            // come back in the order the offers were given, and with no offers the user is signed
            // in owning nothing.
            owned.add(TokenDAO.consumeToken(host.server().issueCode(offer), offer, false, null));
        }
        return owned;
    }

    /** The person signs out, which drops the lockers the app stored, so that later tests start clean. */
    static void signOut() {
        ElrorixApplication.logout(false);
        // Idling the main looper runs the work the logout posted before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app from its launcher and returns the main screen it opens. */
    static Activity start(AppHost host) throws Exception {
        // The launcher intent starts BootstrapActivity. The loop below then drains the screens it
        // started until the main screen turns up.
        host.launch(BootstrapActivity.class, new Intent(Intent.ACTION_MAIN));
        host.settle(1000);
        Intent next;
        while ((next = host.nextStartedActivity()) != null) {
            // Matched by the class name's suffix. Every other started intent is taken off the
            // queue and dropped.
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".Elrorix")) {
                Activity main = host.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                host.settle(1000);
                return main;
            }
        }
        // Reached only when the queue empties without any start of Elrorix.
        throw new AssertionError("the app opened no main screen");
    }

    /** Opens the title's details as the collection does, and returns the screen. */
    static Activity openDetails(AppHost host, ContentLocker locker) throws Exception {
        // Any plain activity can serve as the caller here, because only the intent it starts is
        // used.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Starter.launchTitleDetailActivity(locker, from);
        return follow(host, shadowOf(from).getNextStartedActivity());
    }

    static Activity follow(AppHost host, Intent intent) throws Exception {
        // A null intent fails here with a message instead of a NullPointerException on the next
        // line.
        assertNotNull("no screen was started", intent);
        return host.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The titles of the cells in a grid, in order. */
    static List<String> titles(View grid) {
        List<String> titles = new ArrayList<String>();
        RecyclerView rv = (RecyclerView) grid;
        // Only cells the RecyclerView has laid out are its children, which is why grid lays it out
        // tall. Cells without a title view or with empty text are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.movie_collection_item_title);
            if (t != null && t.getText().length() > 0) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    /** The page-th grid under a view (0: the collection's "All" page, 1: "Downloaded"), laid out as a tall screen. */
    static RecyclerView grid(View root, int page) {
        List<View> found = new ArrayList<View>();
        collect(root, R.id.recyclergridview, found);
        // Grids are found depth-first in view order. An index past the grids found throws
        // IndexOutOfBoundsException.
        RecyclerView rv = (RecyclerView) found.get(page);
        // Measuring exactly 480 by 2000 pixels and then laying out makes the RecyclerView bind
        // enough cells for titles to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    static void collect(View v, int id, List<View> found) {
        // The parent is checked before its children, so found follows the order of the view tree.
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /** The person picks the menu item, then the entry at index in the list it opens. */
    static void pick(AppHost host, Activity a, int menuItem, int index) {
        // Resetting first means getLatestAlertDialog can only return a dialog this menu item
        // opened, not one left from an earlier step.
        ShadowAlertDialog.reset();
        shadowOf(a).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no list opened", dialog);
        shadowOf(dialog).clickOnItem(index);
        host.settle();
    }
}
