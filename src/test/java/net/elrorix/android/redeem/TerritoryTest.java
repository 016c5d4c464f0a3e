/*
 * Tests that a code for an offer sold outside the countries whose terms an account accepted asks
 * for repermission before redeeming. It registers an FR account and confirms an OF-1001 code. It
 * checks that the repermission page's address lists the offer's countries and accepts for US on
 * that page. It then returns the page's result to the flow and expects the account's accepted
 * countries to grow and the redemption to complete.
 */
package net.elrorix.android.redeem;

import static net.elrorix.android.host.AppHost.dialogText;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.redeem.RedeemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrorix.video.R;

import java.util.Arrays;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.RepermissionWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The offers are sold in US, CA and GB; an account made in FR has accepted the terms for FR only. */
@RunWith(RobolectricTestRunner.class)
public class TerritoryTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void codeOutsideTheAccountsTermsCountriesAsksRepermissionFirst() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        // register returns the email, so the new FR account is signed in at once.
        signIn(register(host, "fr@example.com", "FR"));
        enterCode(host, flow, host.server().issueCode("OF-1001"));
        // The repermission request appears only after Continue, when the code is confirmed.
        click(host, flow, R.id.button_redeem_continue);

        ShadowActivity.IntentForResult ask = started(flow, RepermissionWebViewActivity.class);
        // The address asks for web view mode and lists the offer's countries in this order.
        assertTrue(ask.intent.getStringExtra("FLIX_URL").endsWith("/repermission?webview=true&countries=US,CA,GB"));
        RepermissionWebViewActivity page = host.launch(RepermissionWebViewActivity.class, ask.intent);
        // Accepts the terms for US only, not for CA or GB.
        submitPage(host, page, "/repermission", "country_US", "true");
        // Delivers the page's result to the flow, which then finishes the redemption.
        shadowOf(flow).receiveResult(ask.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        host.settle();

        // The account's terms countries are now FR then US, in that order.
        assertEquals(Arrays.asList("FR", "US"), Arrays.asList(ElrorixApplication.getUserTou()));
        assertEquals(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER), text(flow, R.id.textView_redeem_congratulation));
    }
}
