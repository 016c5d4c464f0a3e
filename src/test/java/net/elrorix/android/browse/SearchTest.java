/*
 * Exercises the action bar search in two places. In the signed-in collection, typing suggests
 * owned titles, Enter narrows the grid and a suggestion opens its details. In the signed-out
 * redeem tab, the same box searches the offers on sale. `searchBox` opens the search and waits for
 * suggestions, and `suggestions` reads back their names, so the tests compare plain lists of
 * titles.
 */
package net.elrorix.android.browse;

import static net.elrorix.android.browse.BrowseSteps.grid;
import static net.elrorix.android.browse.BrowseSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.view.MovieDetailsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        BrowseSteps.signOut();
    }

    /** Typing suggests owned titles, Enter narrows the grid, a suggestion opens its details. */
    @Test
    public void searchMyCollection() throws Exception {
        // With two titles owned, "quiet" has to filter out one of them and keep the other.
        BrowseSteps.own(host, "OF-1001", "OF-3000");
        Activity main = BrowseSteps.start(host);
        AutoCompleteTextView box = searchBox(host, main, "quiet");
        assertEquals(Arrays.asList("The Quiet Harbor"), suggestions(box));

        // `IME_ACTION_SEARCH` is the keyboard's search key, the same as pressing Enter in the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        assertEquals(Arrays.asList("The Quiet Harbor"), titles(grid(main.getWindow().getDecorView(), 0)));

        // Clicks the first suggestion; the views passed are null, so the listener must rely only
        // on the position and id.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        host.settle();
        // The details activity is only requested, so it is read from the main screen's next
        // started intent rather than shown.
        assertEquals(MovieDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("The Quiet Harbor", ElrorixApplication.getCurrentContent().getName());
    }

    /** The redeem tab's search runs over the offers on sale. */
    @Test
    public void searchOffers() throws Exception {
        // Points the app at the test server and signs out, so the main screen starts in its
        // signed-out state.
        ElrorixApplication.setLocalServerSite(host.server().getBaseUrl());
        ElrorixApplication.logout(false);
        Activity main = BrowseSteps.start(host);
        // The start button leads to the redeem tab, whose search covers the offers rather than a
        // collection.
        main.findViewById(R.id.button_start).performClick();
        host.settle();
        AutoCompleteTextView box = searchBox(host, main, "harbor");
        // Both offers whose names contain "harbor" are suggested, in this order.
        assertEquals(Arrays.asList("Harborview", "The Quiet Harbor"), suggestions(box));

        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        assertEquals(Arrays.asList("Harborview", "The Quiet Harbor"), titles(grid(main.getWindow().getDecorView(), 0)));
    }

    /** The person opens the action bar's search and types. */
    static AutoCompleteTextView searchBox(AppHost host, Activity main, String text) {
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        bar.getMenu().findItem(R.id.menuSearch).expandActionView();
        AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(R.id.search_autocomplete_textview);
        box.setText(text);
        // The suggestions are looked up on the filter's own thread.
        for (int i = 0; i < 20 && box.getAdapter().getCount() == 0; i++) {
            host.settle();
        }
        return box;
    }

    static List<String> suggestions(AutoCompleteTextView box) {
        List<String> names = new ArrayList<String>();
        ListAdapter a = box.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each adapter item is cast to `ElrorixContent`; an item of any other type makes this
            // throw `ClassCastException`.
            names.add(((ElrorixContent) a.getItem(i)).getName());
        }
        return names;
    }
}
