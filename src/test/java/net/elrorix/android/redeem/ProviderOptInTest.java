/*
 * Tests a redemption that needs a UV link, once with the link and once without it. confirmUvCode
 * opens OF-1002's offer and signs in. It then enters a freshly issued code, confirms it and keeps
 * the UV linking request the flow started. The fields flow and link hold that state for the rest
 * of the test. returnTo hands a launched screen's result back to the flow, as the system would on
 * return, so each step is: launch the started screen, act on it, return its result.
 */
package net.elrorix.android.redeem;

import static net.elrorix.android.host.AppHost.dialogText;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.redeem.RedeemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.RedemptionConfirmationOptinActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.UVLinkingWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** OF-1002 is a DC_UV offer of Studio A, whose news the config lets a user opt in to. */
@RunWith(RobolectricTestRunner.class)
public class ProviderOptInTest {
    /**
     * Fresh app host and server for each test.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Set by confirmUvCode; returnTo delivers each screen's result to it.
     */
    private RedemptionFlowActivity flow;
    /**
     * The UV linking request found by confirmUvCode; its intent launches the link screen and pairs
     * the result with the request.
     */
    private ShadowActivity.IntentForResult link;

    /** The user confirms a Studio A code; the flow asks for a UV link first. */
    private String confirmUvCode() throws Exception {
        // Opens the offer as a guest, then signs in before the code is entered.
        flow = openOffer(host, "Clockwork Meadow");
        signIn(EMAIL);
        String code = host.server().issueCode("OF-1002");
        enterCode(host, flow, code);
        click(host, flow, R.id.button_redeem_continue);
        // Takes the request for the UV linking screen that the flow started after Continue.
        link = started(flow, UVLinkingWebViewActivity.class);
        return code;
    }

    /**
     * Pairs the request's intent with the result code and result intent the screen set, and passes
     * them to the flow as a returned result; then runs the pending work.
     */
    private void returnTo(ShadowActivity.IntentForResult request, Activity screen) {
        shadowOf(flow).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.settle();
    }

    @Test
    public void studioOptInChosenAfterTheUvLinkIsSavedWithTheRedemption() throws Exception {
        confirmUvCode();
        UVLinkingWebViewActivity uv = host.launch(UVLinkingWebViewActivity.class, link.intent);
        // Fills in and submits the link page's form with UV credentials.
        submitPage(host, uv, "/uv/link", "uv_email", "uv.user@example.com", "uv_password", "UvPassw0rd");
        returnTo(link, uv);

        // The flow asks about the studio's news only after the link is made.
        ShadowActivity.IntentForResult ask = started(flow, RedemptionConfirmationOptinActivity.class);
        RedemptionConfirmationOptinActivity optIn = host.launch(RedemptionConfirmationOptinActivity.class, ask.intent);
        assertEquals("Share your details with Studio A?", text(optIn, R.id.textView_redeem_optin_header));
        // The opt-in text is loaded as HTML data, and its privacy link must point at the host's
        // site in web view mode.
        assertTrue(shadowOf((WebView) optIn.findViewById(R.id.webView_studio_specific_optin)).getLastLoadData().data
                .contains("href=\"" + host.server().getBaseUrl() + "/en/legal/privacy?webview=true\""));
        ((CheckBox) optIn.findViewById(R.id.checkBox_studio_specific_optin)).setChecked(true);
        click(host, optIn, R.id.button_redeem_continue);
        returnTo(ask, optIn);

        assertEquals(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER), text(flow, R.id.textView_redeem_congratulation));
        // The consent ticked on the opt-in screen is saved in the user's consent list.
        assertTrue(UserDao.getUserDetail(false).getUserConsentsList().contains("STUDIO_A_NEWS"));
    }

    @Test
    public void uvOfferIsNotConsumedWithoutAUvLink() throws Exception {
        String code = confirmUvCode();
        UVLinkingWebViewActivity uv = host.launch(UVLinkingWebViewActivity.class, link.intent);
        // Backing out of the link screen returns to the flow without a link.
        uv.onBackPressed();
        returnTo(link, uv);

        Dialog required = ShadowDialog.getLatestDialog();
        assertEquals(Localizer.get(KEYS.UV_REQUIRED_REDEEM_TEXT), ((TextView) required.findViewById(R.id.uv_required_text1)).getText().toString());
        // Cancelling the required dialog must leave the flow short of its congratulation view.
        required.cancel();
        assertTrue(flow.findViewById(R.id.textView_redeem_congratulation) == null);
        // The code still validates to the offer's title afterwards, which shows the token was not
        // consumed.
        assertEquals("Clockwork Meadow", TokenDAO.validateToken(code, "OF-1002", "", "").getName());
    }
}
