/*
 * Walks the code redemption flow end to end against the fake server. An offer screen is opened
 * through RedeemSteps and a code is entered; a confirmation step with Continue follows, then a
 * congratulation step whose buttons lead to the collection or to the title's details. Codes come
 * from host.server().issueCode for an offer, and TokenDAO is called directly where a test needs a
 * code that has already been used or already been checked. Each action is settled through the
 * host, and the outcome is read from the flow's views, from dialog text, from the main screen's
 * collection, and from the deep link data that ElrorixApplication keeps for the next screen.
 */
package net.elrorix.android.redeem;

import static net.elrorix.android.host.AppHost.dialogText;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.redeem.RedeemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elrorix.video.R;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.host.WebPage;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ActivityManager;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.LoginDialogView;
import net.elrorix.android.view.RedemptionFlowActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Signed-in cases use EMAIL from RedeemSteps; the guest case signs in partway through the flow,
 * using the login dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemCodeTest {
    /**
     * The server's refusal text is shown as received, not taken from Localizer.
     */
    private static final String REFUSED = "This code is not valid or has already been used.";

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void signedInUserRedeemsAnIssuedCodeIntoTheCollection() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        signIn(EMAIL);
        // A valid code moves the flow to the confirmation step, which names the offer's title.
        enterCode(host, flow, host.server().issueCode("OF-1001"));
        assertEquals("The Quiet Harbor", text(flow, R.id.textView_title_name));
        click(host, flow, R.id.button_redeem_continue);
        assertEquals(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER), text(flow, R.id.textView_redeem_congratulation));

        click(host, flow, R.id.button_to_collection_page);
        // The collection button finishes the flow, and the main screen's collection then lists the
        // title.
        assertTrue(flow.isFinishing());
        assertTrue(shown(Elrorix.getInstance(), "The Quiet Harbor"));
    }

    @Test
    public void guestSignsInOnTheWayAndGoesOnToTheTitle() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        // The code is entered while signed out, and the flow asks for a sign-in before going on.
        enterCode(host, flow, host.server().issueCode("OF-1001"));
        click(host, flow, R.id.button_sign_in);
        ShadowActivity.IntentForResult login = started(flow, LoginDialogView.class);
        LoginDialogView dialog = host.launch(LoginDialogView.class, login.intent);
        type(dialog, R.id.editText_user, EMAIL);
        type(dialog, R.id.editText_password, PASSWORD);
        click(host, dialog, R.id.button_sign_in);
        // The login result is handed back to the flow, which then completes the redemption without
        // another tap on Continue.
        shadowOf(flow).receiveResult(login.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        host.settle();
        assertEquals(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER), text(flow, R.id.textView_redeem_congratulation));

        click(host, flow, R.id.button_to_detail_page);
        // The details screen is started from the main screen, not from the flow; ActivityManager
        // supplies which class that screen is.
        started(Elrorix.getInstance(), ActivityManager.getMovieDetailsActivity());
        assertEquals("M1001", ElrorixApplication.getCurrentContent().getContentId());
        assertEquals("M1001", ElrorixApplication.getDeepLinkData().contentId);
        // The deep link points at the redeemed movie with the watch action, and the flow finishes.
        assertTrue(ElrorixApplication.getDeepLinkData().isWatchSubAction());
        assertTrue(flow.isFinishing());
    }

    /** A flow started from a checked code's answer: Watch now links to the redeemed title. */
    @Test
    public void flowFromACheckedCodeWatchesTheRedeemedTitle() throws Exception {
        ElrorixApplication.logout(false);
        Elrorix main = startApp(host);
        signIn(EMAIL);
        String code = host.server().issueCode("OF-1001");
        // Builds the intent another screen would send after checking a code: the server's
        // validation answer as JSON_STRING and the code itself as token_value.
        Intent checked = new Intent(main, RedemptionFlowActivity.class)
                .putExtra("JSON_STRING", TokenDAO.validateToken(code, null, null, null).getJsonResponse())
                .putExtra("token_value", code);
        RedemptionFlowActivity flow = host.launch(RedemptionFlowActivity.class, checked);
        click(host, flow, R.id.button_redeem_continue);
        click(host, flow, R.id.button_to_detail_page);
        assertEquals("M1001", ElrorixApplication.getDeepLinkData().contentId);
        assertTrue(flow.isFinishing());
    }

    /** Back from the confirmation to the code step, and the code goes on to the confirmation again. */
    @Test
    public void backToTheCodeStepAndTheCodeGoesOnAgain() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        signIn(EMAIL);
        String code = host.server().issueCode("OF-1001");
        enterCode(host, flow, code);
        // Back from the confirmation returns to the code step. Entering the code did not use it
        // up, so the same code passes again.
        flow.onBackPressed();
        host.settle();
        enterCode(host, flow, code);
        click(host, flow, R.id.button_redeem_continue);
        assertEquals(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER), text(flow, R.id.textView_redeem_congratulation));
    }

    /** A series code: Watch now opens its season, and every owned title stays in the collection. */
    @Test
    public void redeemedSeriesOpensItsSeasonAndKeepsTheCollection() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "Harborview");
        signIn(EMAIL);
        // OF-1001 is redeemed first, so the account already owns the movie before the series code
        // goes through.
        TokenDAO.consumeToken(host.server().issueCode("OF-1001"), "OF-1001", false, null);
        enterCode(host, flow, host.server().issueCode("OF-3000"));
        click(host, flow, R.id.button_redeem_continue);
        click(host, flow, R.id.button_to_detail_page);
        // For a series code, the title button leads to season details, with S3100 as the current
        // content, instead of movie details.
        Intent season = started(Elrorix.getInstance(), ActivityManager.getSeasonDetailsActivity()).intent;
        assertEquals("S3100", ElrorixApplication.getCurrentContent().getContentId());
        host.launch(ActivityManager.getSeasonDetailsActivity(), season);

        // A restarted main screen lists the season and the earlier movie, but not the series under
        // its own title.
        Elrorix main = startApp(host);
        assertTrue(shown(main, "Harborview: Season 1"));
        assertTrue(shown(main, "The Quiet Harbor"));
        assertFalse(shown(main, "Harborview"));
    }

    @Test
    public void unknownAndUsedCodesAreRefusedWithTheServersError() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        signIn(EMAIL);
        enterCode(host, flow, "NOSUCHCODE12");
        assertEquals(REFUSED, dialogText());
        String used = host.server().issueCode("OF-1001");
        // The code is used up directly through TokenDAO, so the flow only ever sees it as already
        // used.
        TokenDAO.consumeToken(used, "OF-1001", false, null);
        enterCode(host, flow, used);
        assertEquals(REFUSED, dialogText());
        // No Continue button exists, because the flow never left the code step.
        assertTrue(flow.findViewById(R.id.button_redeem_continue) == null);
    }

    @Test
    public void captchaAnswerLetsTheCodeThroughAfterRepeatedRefusals() throws Exception {
        RedemptionFlowActivity flow = openOffer(host, "The Quiet Harbor");
        signIn(EMAIL);
        // Three unknown codes get the plain refusal; the fourth, "NOSUCHCODE13", gets the captcha
        // demand instead.
        for (int i = 0; i < 3; i++) {
            enterCode(host, flow, "NOSUCHCODE1" + i);
            assertEquals(REFUSED, dialogText());
        }
        enterCode(host, flow, "NOSUCHCODE13");
        assertEquals(Localizer.get(KEYS.REDEEM_CAPTCHA_REQUIRED), dialogText());
        WebView captcha = webView(flow, R.id.webview_redeem_captcha_ph);
        assertEquals(View.VISIBLE, captcha.getVisibility());
        String page = WebPage.page(captcha);
        // The captcha page asks for a sum and carries a challenge id in a hidden field; the test
        // reads both off the loaded page.
        Matcher q = Pattern.compile("How much is (\\d+) \\+ (\\d+)\\?").matcher(page);
        Matcher c = Pattern.compile("id=\"recaptcha_challenge_field\" name=\"recaptcha_challenge_field\" value=\"(\\w+)\"").matcher(page);
        assertTrue(q.find() && c.find());

        // With the captcha shown, a valid code makes the web view run script that calls
        // getCapchaChallengeResponse on the bridge, instead of sending the code at once.
        enterCode(host, flow, host.server().issueCode("OF-1001"));
        assertTrue(shadowOf(captcha).getLastLoadedUrl().contains("window.flxvid.getCapchaChallengeResponse"));
        Object bridge = shadowOf(captcha).getJavascriptInterface("flxvid");
        // Called the way the page's script would call it, through the object named "flxvid", with
        // the challenge id and the answer. Without JavascriptInterface, a web page on newer
        // Android versions cannot reach the method.
        Method answer = bridge.getClass().getMethod("getCapchaChallengeResponse", String.class, String.class);
        assertTrue(answer.isAnnotationPresent(JavascriptInterface.class));
        // setAccessible lets the reflective call go through even if the bridge's class is not
        // public.
        answer.setAccessible(true);
        // The answer is the sum as text: a question "How much is 3 + 4?" is answered with "7".
        answer.invoke(bridge, c.group(1), String.valueOf(Integer.parseInt(q.group(1)) + Integer.parseInt(q.group(2))));
        host.settle();
        assertEquals("The Quiet Harbor", text(flow, R.id.textView_title_name));
        // With the right answer, the flow reaches the confirmation step for the title.
        assertTrue(flow.findViewById(R.id.button_redeem_continue) != null);
    }
}
