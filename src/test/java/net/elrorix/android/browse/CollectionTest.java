/*
 * Drives the collection screen end to end. Titles are owned on the host's server, the app is
 * started from its launcher, and the grid's cell titles are read back after sorting, filtering,
 * refreshing, a change of column count, an empty locker, an expired session and a lost network.
 * Server fields set against BrowseSteps.EMAIL shape what the app is told when it starts. Each test
 * signs out afterwards so stored lockers don't carry over.
 */
package net.elrorix.android.browse;

import static net.elrorix.android.browse.BrowseSteps.EMAIL;
import static net.elrorix.android.browse.BrowseSteps.grid;
import static net.elrorix.android.browse.BrowseSteps.pick;
import static net.elrorix.android.browse.BrowseSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrorix.video.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.AppPreferencesActivity;
import net.elrorix.android.view.UVLinkingWebViewActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        BrowseSteps.signOut();
    }

    /** The owned titles in the grid, newest first; then sorted Z-A, then only TV shows. */
    @Test
    public void myCollectionSortsAndFilters() throws Exception {
        BrowseSteps.own(host, "OF-1001", "OF-3000");
        Activity main = BrowseSteps.start(host);
        View root = main.getWindow().getDecorView();
        assertEquals(Arrays.asList("Harborview: Season 1", "The Quiet Harbor"), titles(grid(root, 0)));

        // Entry 3 of the sort list gives the reversed order asserted below.
        pick(host, main, R.id.menuSort, 3);
        assertEquals(Arrays.asList("The Quiet Harbor", "Harborview: Season 1"), titles(grid(root, 0)));

        // Entry 2 of the filter list drops the movie, and the Z-A sort still holds for what
        // remains.
        pick(host, main, R.id.menuFilter, 2);
        assertEquals(Arrays.asList("Harborview: Season 1"), titles(grid(root, 0)));
    }

    /** While the UV locker syncs a banner shows; pulling the grid down fetches the locker again. */
    @Test
    public void pullToRefreshTakesUpNewTitlesAndEndsTheSyncBanner() throws Exception {
        BrowseSteps.own(host, "OF-1001");
        // The value is a JSON string literal with its quotes, unlike the boolean fields set in
        // other tests.
        host.server().setAccountField(EMAIL, "uv_sync_status", "\"IN_PROGRESS\"");
        View root = BrowseSteps.start(host).getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.sync_in_progress_banner).getVisibility());

        // A second title is owned and the sync marked done only after start, so only a fresh
        // locker fetch can show both titles.
        TokenDAO.consumeToken(host.server().issueCode("OF-1004"), "OF-1004", false, null);
        host.server().setAccountField(EMAIL, "uv_sync_status", "\"COMPLETED\"");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid(root, 0).getParent();
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly. This runs the code a pull would run, without needing a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle();

        assertEquals(View.GONE, root.findViewById(R.id.sync_in_progress_banner).getVisibility());
        // The title owned later comes first, matching the newest-first order of the grid.
        assertEquals(Arrays.asList("Starlit Frontier", "The Quiet Harbor"), titles(grid(root, 0)));
    }

    /** An account asked to link UV sees the tout, whose button opens the UV link page. */
    @Test
    public void uvToutLeadsToTheLinkPage() throws Exception {
        // The prompt field is set before own signs in, so it is in place on the first request the
        // app makes.
        host.server().setAccountField(EMAIL, "uv_link_prompt", "true");
        BrowseSteps.own(host, "OF-1001");
        Activity main = BrowseSteps.start(host);
        View tout = main.findViewById(R.id.maa_collection_uv_tout);
        assertEquals(View.VISIBLE, tout.getVisibility());
        tout.findViewById(R.id.uvtout_uv_link_button).performClick();
        // The link page is found among main's started intents by its simple name.
        assertNotNull("UV link page opened", DetailsTest.next(main, UVLinkingWebViewActivity.class.getSimpleName()));
    }

    /** The column count chosen in the preferences is the grid's. */
    @Test
    public void gridTakesTheChosenColumnCount() throws Exception {
        BrowseSteps.own(host, "OF-1001");
        Activity prefs = host.launch(AppPreferencesActivity.class, new Intent());
        prefs.findViewById(R.id.settings_num_column_row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(2);
        d.findViewById(R.id.number_pick_set).performClick();
        try {
            View root = BrowseSteps.start(host).getWindow().getDecorView();
            assertEquals(2, ((GridLayoutManager) grid(root, 0).getLayoutManager()).getSpanCount());
        } finally {
            // Puts the column count back to 3 even when the assertion fails, since the preference
            // outlives the test.
            ElrorixApplication.setNumberOfColumnsInGrid(true, 3);
        }
    }

    /** An empty locker: the grid holds only blank cells and the page says the collection is empty. */
    @Test
    public void emptyCollectionSaysSo() throws Exception {
        // Called with no offers, own signs in with an empty locker.
        BrowseSteps.own(host);
        Activity main = BrowseSteps.start(host);
        TextView empty = (TextView) main.findViewById(R.id.empty_collection_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Localizer.get(KEYS.EMPTY_COLLECTION_TEXT), empty.getText().toString());
        // titles skips cells with empty text, so a grid of blank cells yields an empty list.
        assertEquals(Collections.emptyList(), titles(grid(main.getWindow().getDecorView(), 0)));
    }

    /** The session has run out on the server: the locker call fails, and the app signs out to its landing page. */
    @Test
    public void failedLockerCallSignsOut() throws Exception {
        BrowseSteps.own(host, "OF-1001");
        // 400 days in milliseconds: 400 × 24 × 3600 × 1000 = 34,560,000,000. The L suffix keeps
        // this in a long, where int arithmetic would overflow.
        host.server().advanceClock(400L * 24 * 3600 * 1000);
        Activity main = BrowseSteps.start(host);
        assertFalse(ElrorixApplication.isLoggedin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_sign_in).getVisibility());
    }

    /** Started without a network, the app shows the locker it stored last time. */
    @Test
    public void offlineStartShowsTheStoredLocker() throws Exception {
        BrowseSteps.own(host, "OF-1001", "OF-3000");
        // The first start, still online, fetches the locker and stores it.
        BrowseSteps.start(host);
        // With no active network set, the second start sees the device offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        View root = BrowseSteps.start(host).getWindow().getDecorView();
        assertEquals(Arrays.asList("Harborview: Season 1", "The Quiet Harbor"), titles(grid(root, 0)));
    }
}
