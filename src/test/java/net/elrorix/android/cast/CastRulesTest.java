/*
 * Checks the two refusals that casting enforces. In the first test, a rental is fetched from the
 * user's rental grid through a callback, its details are opened, the TV is chosen, and watching
 * must start nothing and show the localized "not available" message. In the second test, a title
 * is owned and the TV chosen, then another account signs in before watching. The player must
 * close, the TV must have no media, and the server must hold no open stream.
 */
package net.elrorix.android.cast;

import static net.elrorix.android.cast.CastSteps.tv;
import static net.elrorix.android.cast.CastSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.elrorix.video.R;

import java.util.concurrent.atomic.AtomicReference;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.view.CastPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What casting refuses: rentals never go to the TV, and the server streams only what the user owns. */
@RunWith(RobolectricTestRunner.class)
public class CastRulesTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void leaveTheTv() {
        CastSteps.stopCasting();
    }

    @Test
    public void aRentalIsNotCast() throws Exception {
        CastSteps.own(host, "OF-1003");
        // The result arrives through a callback, so it is kept in an atomic reference that the
        // wait below polls until it is set.
        final AtomicReference<ContentsCollection<ContentLocker>> rentals = new AtomicReference<>();
        ContentDAO.getUserRentalLockerGrid(null, null, true, new ResultListener<ContentsCollection<ContentLocker>>() {
            @Override
            public void onResult(ContentsCollection<ContentLocker> result) {
                rentals.set(result);
            }

            @Override
            public <E extends Exception> void onException(E e) {
                // Rethrows any failure unchecked, so an error in loading the rentals does not pass
                // silently.
                throw new IllegalStateException(e);
            }
        });
        until(host, "the rentals", () -> rentals.get() != null);
        Activity details = CastSteps.openDetails(host, rentals.get().getContentsList().get(0));
        CastSteps.castTo(host, details);

        details.findViewById(R.id.watch_now_panel).performClick();
        host.settle();
        // No player or other activity is started for a rental; the refusal is shown only as a
        // dialog.
        assertNull(host.nextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localizer.get(KEYS.CHROMECAST_PLAYBACK_NOT_AVAILABLE), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theServerRefusesToStreamATitleTheUserDoesNotOwn() throws Exception {
        ContentLocker movie = CastSteps.ownAndFind(host, "OF-1001");
        Activity details = CastSteps.openDetails(host, movie);
        CastSteps.castTo(host, details);
        // Signs out the owner and signs in another account that never redeemed OF-1001, while the
        // cast session stays connected.
        ElrorixApplication.logout(false);
        UserDao.login("consent@example.com", "Passw0rd!", true);

        ActivityController<CastPlayerActivity> player = CastSteps.watch(host, details);
        until(host, "the player to close", () -> player.get().isFinishing());
        // The refused stream leaves the TV with no media loaded and no stream open for the new
        // user.
        assertNull(tv().getMediaInfo());
        assertEquals(0, CastSteps.call(host, "GET", "/stream/all", null).getAsJsonArray("result_list").size());
    }
}
