/*
 * Covers rentals. A rental reached by a deep link opens its details, where it can be watched but
 * not downloaded. A rental whose period is over cannot be watched. The server's clock is moved for
 * the second case, and the deep link is cleared after each test.
 */
package net.elrorix.android.browse;

import static net.elrorix.android.browse.BrowseSteps.grid;
import static net.elrorix.android.browse.BrowseSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elrorix.video.R;

import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.MovieDetailsActivity;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RentalTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        // The link stored by the launch is app-wide state, so it is cleared to keep the next test
        // from following it.
        ElrorixApplication.setDeepLinkData(null);
        BrowseSteps.signOut();
    }

    /**
     * The rental page has no host, so a rental is not in the grid; a link to it opens its
     * details, where it can be watched but not downloaded.
     */
    @Test
    public void rentalOpensFromItsLink() throws Exception {
        BrowseSteps.own(host, "OF-1001", "OF-1003");
        // A view intent for the title's link, sent to the bootstrap screen as the system would
        // send it.
        host.launch(BootstrapActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("flxvid://movies/M1003")));
        host.settle(1000);
        // `follow` starts the screen that bootstrap asked for, which is the main screen.
        Activity main = BrowseSteps.follow(host, host.nextStartedActivity());
        host.settle(1000);
        // Page 0 lists only the bought title; the rental OF-1003 owned alongside it is absent.
        assertEquals(Arrays.asList("The Quiet Harbor"), titles(grid(main.getWindow().getDecorView(), 0)));

        // The main screen goes on to the details for the linked title, and by then the app's
        // current content is already the rental.
        Intent open = DetailsTest.next(main, MovieDetailsActivity.class.getSimpleName());
        assertEquals("Northern Lights Express", ElrorixApplication.getCurrentContent().getName());
        Activity details = BrowseSteps.follow(host, open);
        DetailsTest.layOut(details);
        assertTrue(details.findViewById(R.id.watch_now_panel).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.md_download_panel).getVisibility());
    }

    /** Once the rental period is over, the details offer no watching. */
    @Test
    public void expiredRentalCannotBeWatched() throws Exception {
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1003");
        // 31 days in milliseconds is 31 × 24 × 3600 × 1000 = 2,678,400,000. That is above the int
        // maximum of 2,147,483,647, hence the `31L` that keeps the product in long arithmetic.
        host.server().advanceClock(31L * 24 * 3600 * 1000);
        Activity details = BrowseSteps.openDetails(host, owned.get(0));
        DetailsTest.layOut(details);
        assertFalse(details.findViewById(R.id.watch_now_panel).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.md_download_panel).getVisibility());
    }
}
