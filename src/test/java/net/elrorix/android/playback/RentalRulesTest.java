/*
 * Two rental tests on offer OF-1003: a watch that ends in the generic error must leave the
 * server's rental window untouched. A title reopened after the server's clock moves 31 days on
 * must have Watch disabled.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A rental's clock starts with its first licence only, and an expired rental is not played. */
@RunWith(RobolectricTestRunner.class)
public class RentalRulesTest {

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY = 86400000L;

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aRefusedLicenceLeavesTheRentalClockUnstarted() throws Exception {
        Activity details = PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1003"));
        PlaybackFixture.watch(host, details);

        PlaybackFixture.assertShows(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGE));
        String rightsId = ElrorixApplication.getCurrentContent().getRightsId();
        long minutesLeft = PlaybackFixture.get(host, "/user/content_details/rights_id/" + rightsId)
                .getAsJsonObject("result").get("expiry_mins").getAsLong();
        // Ticked, the window would shrink to the offer's 48 hours.
        assertTrue(minutesLeft > 29 * 24 * 60);
    }

    @Test
    public void anExpiredRentalCannotBeWatched() throws Exception {
        Activity details = PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1003"));
        // Watch is enabled while the rental is fresh, so the later disabled state comes from the
        // clock change.
        assertTrue(details.findViewById(R.id.watch_now_panel).isEnabled());
        // 31 × DAY is 2678400000 ms.
        host.server().advanceClock(31 * DAY);

        // The details screen is opened anew so it reads the title's state after the clock change.
        View watch = PlaybackFixture.openDetails(host, ElrorixApplication.getCurrentContent()).findViewById(R.id.watch_now_panel);
        assertFalse(watch.isEnabled());
    }
}
