/*
 * Tests the redeem tab as a guest sees it, and the country rule for offering redeem at all. The
 * first test signs out and opens the tab through the landing page's start button. It compares the
 * offer titles in grid order, then follows the tapped offer's intent into RedemptionFlowActivity.
 * The second test compares the main drawer's rows for a guest and for a newly registered FR
 * account. It relies on RedeemSteps' startApp, register and signIn, and on the local drawer
 * reader.
 */
package net.elrorix.android.redeem;

import static net.elrorix.android.redeem.RedeemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.RedemptionFlowActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseOffersTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void redeemTabListsTheOffersOnSaleAndOpensTheOneTapped() throws Exception {
        // Signs out so the app opens on its guest landing page, which carries the start button.
        ElrorixApplication.logout(false);
        Elrorix main = startApp(host);
        click(host, main, R.id.button_start);
        // Titles are read in on-screen order, so the order of the offers is checked too.
        assertEquals(Arrays.asList("Harborview", "Clockwork Meadow", "The Quiet Harbor"), offers(main));

        Intent open = tapOffer(host, main, "Clockwork Meadow");
        // The tapped offer's id and its content id must travel in the intent's extras.
        assertEquals("OF-1002", open.getStringExtra("guid"));
        assertEquals("M1002", open.getStringExtra("cid"));
        RedemptionFlowActivity flow = host.launch(RedemptionFlowActivity.class, open);
        assertEquals("Clockwork Meadow", text(flow, R.id.textView_title_name));
        // A visible code field shows the flow opened on its code step.
        assertEquals(View.VISIBLE, flow.findViewById(R.id.editText_redeem_code).getVisibility());
    }

    @Test
    public void redeemIsOfferedOnlyInCountriesWhereItIsAllowed() throws Exception {
        ElrorixApplication.logout(false);
        Elrorix main = startApp(host);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_start).getVisibility());
        assertTrue(drawer(main).contains(Localizer.get(KEYS.HEADER_REDEEM)));

        // Registers an account in FR and signs it in before the app is started again.
        signIn(register(host, "fr@example.com", "FR"));
        main = startApp(host);
        // For that account the drawer holds exactly these three rows, so no redeem row is left.
        assertEquals(Arrays.asList(Localizer.get(KEYS.HEADER_COLLECTION), Localizer.get(KEYS.GENERAL_SETTINGS),
                Localizer.get(KEYS.HEADER_HELP)), drawer(main));
    }

    /**
     * Reads each drawer row by asking the list's adapter for its view, so rows off screen count
     * too; every row must hold a drawer_row_text view.
     */
    private static List<String> drawer(Elrorix main) {
        ListView list = (ListView) main.findViewById(R.id.drawer_main_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.drawer_row_text)).getText().toString());
        }
        return rows;
    }
}
