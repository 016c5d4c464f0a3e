/*
 * Each test drives one start-up branch through the app's own classes and checks the activity or
 * fragment that results. The upgrade dialog gets a hand-built config, and the consent and country
 * gates get settings on the host's mock server. The offline case is driven by a connectivity
 * broadcast. Activities the app starts are read from the shared host queue, so each started() or
 * noneStarted() call only sees what was started after the previous lookup.
 */
package net.elrorix.android.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.TitleSelectionTabFragment;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.FandangoConsentsWebViewActivity;
import net.elrorix.android.view.LandingPageFragment;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and branches the start-up gates rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest extends StartupBase {

    /**
     * config.json can't ask for an upgrade (its parser never reads versions), so the splash is
     * handed a config that does.
     */
    @Test
    public void forcedUpgradeOffersOnlyTheStoreAndAnIgnoredOptionalOneIsNotAskedAgain() throws Exception {
        // This is the installed versionCode. The configs below set one version to this value plus
        // one to reach each branch.
        int code = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        BootstrapActivity forced = Robolectric.buildActivity(BootstrapActivity.class, launcher()).create().get();
        // The force version is one above the installed code, so a forced dialog is shown and the
        // call returns true.
        assertTrue(DialogBuilder.showUpgradeDialog(forced, config(0, code + 1)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The forced dialog cannot be dismissed because its negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button opens this package's store page and finishes the splash.
        assertEquals("market://details?id=com.elrorix.video", host.nextStartedActivity().getDataString());
        assertTrue(forced.isFinishing());

        BootstrapActivity optional = Robolectric.buildActivity(BootstrapActivity.class, launcher()).create().get();
        // A warning version one above the installed code with a force version of 0 gives the
        // optional dialog instead.
        assertTrue(DialogBuilder.showUpgradeDialog(optional, config(code + 1, 0)));
        // Declining the optional dialog lets start-up go on, so the main activity is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNotNull(started(Elrorix.class));
        // After the decline, the same optional config shows no dialog. With both versions equal to
        // the installed code, no dialog is shown either.
        assertFalse(DialogBuilder.showUpgradeDialog(optional, config(code + 1, 0)));
        assertFalse(DialogBuilder.showUpgradeDialog(optional, config(code, code)));
    }

    @Test
    public void signedInUserWhoAcceptedConsentsGetsNoConsentPage() throws Exception {
        // The user is signed in before the splash runs, so start-up sees a signed-in user.
        UserDao.login("user@example.com", "Passw0rd!", true);
        startMain(launcher());
        assertTrue(noneStarted(FandangoConsentsWebViewActivity.class));
    }

    @Test
    public void unknownGeoCountryWithNoStoredCountryOpensTheGateAndKnownOneDoesNot() {
        // The mock server's geo answer is set before each startMain, so the two starts see
        // different countries.
        host.server().setCountry("XX");
        startMain(launcher());
        assertNotNull(started(CountryGateViewActivity.class));

        host.server().setCountry("CA");
        startMain(launcher());
        assertTrue(noneStarted(CountryGateViewActivity.class));
        // A known geo country becomes the client country without going through the gate.
        assertEquals("CA", ElrorixApplication.getClientCountryCode());
    }

    @Test
    public void countryGateOpenedAgainStillShowsEachCountrysFlag() {
        // Two countries give two rows, so two flags can be compared.
        host.server().setConfig("country_list", "[\"CA\",\"GB\"]");
        startMain(launcher());
        Intent gate = started(CountryGateViewActivity.class);
        // The first gate is run all the way to destroy, so the launch below opens the gate a
        // second time with the same intent.
        Robolectric.buildActivity(CountryGateViewActivity.class, gate).setup().pause().stop().destroy();
        CountryGateViewActivity again = host.launch(CountryGateViewActivity.class, gate);
        ListView list = (ListView) again.findViewById(R.id.country_list_view);
        // A country without a flag gets the one shared blank image.
        assertNotSame(flag(list, 0), flag(list, 1));
    }

    @Test
    public void goingOfflineTakesAGuestFromTheRedeemTabBackToTheLandingPage() {
        Elrorix main = startMain(launcher());
        // Tapping Redeem on the landing page takes a guest to the redeem tab.
        main.getCurrentFragment().getView().findViewById(R.id.button_start).performClick();
        host.settle();
        assertTrue(main.getCurrentFragment() instanceof TitleSelectionTabFragment);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network sends no broadcast by itself, so the test sends
        // CONNECTIVITY_ACTION itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertTrue(main.getCurrentFragment() instanceof LandingPageFragment);
    }

    private static Drawable flag(ListView list, int row) {
        // Passing null for the convertView makes the adapter build a new row. The drawable then
        // comes from binding that row, not from a recycled view.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.country_flag_img).getBackground();
    }

    private static ElrorixConfig config(int warningVersion, int forceVersion) {
        // Only warningVersion and forceVersion change between calls. The rest is fixed: empty
        // lists and maps, en_US, a country list of just US, 500, and nulls.
        return new ElrorixConfig(new ArrayList<ElrorixConfig.LanguageObj>(), "en_US",
                new HashMap<String, ElrorixConfig.ProviderOptins>(), warningVersion, forceVersion, null,
                new ArrayList<String>(Arrays.asList("US")), new Hashtable<String, net.elrorix.android.util.DefaultCountryGateInfo.ShowtimeAndTicketsTexts>(),
                new HashMap<String, ElrorixConfig.CountrySetting>(), 500, null, null, null);
    }
}
