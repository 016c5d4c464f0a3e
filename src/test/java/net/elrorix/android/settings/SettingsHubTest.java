/*
 * Reaches the settings tab through the main screen's drawer. Checks which rows show for signed-out
 * and signed-in users, what the profile screen's result does, and the hidden debug rows revealed
 * by a long press on the version row. It also checks that a flxvid:env link given to
 * BootstrapActivity switches the environment and shows its name in a dialog.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;
import net.elrorix.android.view.AppPreferencesActivity;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.LandingPageFragment;
import net.elrorix.android.view.ProfileViewActivity;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings hub, reached from the main screen's drawer, and its hidden debug rows. */
public class SettingsHubTest extends SettingsBase {

    @Test
    public void settingsFromTheDrawerOpensPreferences() {
        ElrorixApplication.logout(false);
        SettingsTabFragment settings = openDrawerRow(start(), "Settings");
        // When signed out, the profile row is GONE.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.settings_profile_row).getVisibility());
        settings.getView().findViewById(R.id.settings_preference_row).performClick();
        assertNotNull(next(AppPreferencesActivity.class));
    }

    @Test
    public void loggingOutOnTheProfileScreenReturnsToTheLandingPage() throws Exception {
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", false);
        Elrorix main = start();
        SettingsTabFragment settings = openDrawerRow(main, "Settings");
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.settings_profile_row).getVisibility());
        settings.getView().findViewById(R.id.settings_profile_row).performClick();
        // The profile screen is started for a result from the main screen. Signing out before
        // RESULT_OK is delivered makes the main screen move to the landing page.
        Intent profile = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
        ElrorixApplication.logout(false);
        shadowOf(main).receiveResult(profile, Activity.RESULT_OK, null);
        animate(main);
        assertTrue(main.getCurrentFragment() instanceof LandingPageFragment);
    }

    @Test
    public void holdingTheVersionRowRevealsEnvironmentAndGeoIpSwitches() throws Exception {
        SettingsTabFragment settings = openDrawerRow(start(), "Settings");
        View version = settings.getView().findViewById(R.id.settings_version_row);
        View debug = settings.getView().findViewById(R.id.setting_debug_mode_layout);
        // A quick press and release leaves the debug rows hidden. The same press held for 3100 ms
        // shows them.
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(View.GONE, debug.getVisibility());
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        Thread.sleep(3100);
        version.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(View.VISIBLE, debug.getVisibility());

        settings.getView().findViewById(R.id.settings_debug_geoip_row).performClick();
        // Choosing Germany stores "DE" as the client country and shows the country name on the
        // row.
        pick("Germany");
        assertEquals("DE", ElrorixApplication.getClientCountryCode());
        assertEquals("Germany", ((TextView) settings.getView().findViewById(R.id.settings_debug_geoip_vartext)).getText().toString());

        settings.getView().findViewById(R.id.settings_debug_env_row).performClick();
        // pick matches rows by prefix, so "QA_MODE" must begin a row's text.
        pick("QA_MODE");
        assertEquals(APP_ENVIRONMENT_MODE.QA_MODE, ElrorixApplication.getAppEnvironment());
    }

    @Test
    public void anEnvironmentLinkSwitchesAndNamesTheEnvironment() {
        // The environment link goes to BootstrapActivity directly. One of the shown dialogs must
        // have exactly "QA_MODE" as its message.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flxvid:env/QA_MODE"));
        host.launch(BootstrapActivity.class, link);
        assertEquals(APP_ENVIRONMENT_MODE.QA_MODE, ElrorixApplication.getAppEnvironment());
        boolean named = false;
        for (Object d : ShadowAlertDialog.getShownDialogs()) {
            named |= "QA_MODE".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(named);
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are both the current uptime. The touch is at (5, 5) with no
        // meta keys.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0);
    }
}
