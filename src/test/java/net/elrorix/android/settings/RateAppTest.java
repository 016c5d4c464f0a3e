/*
 * Sets the rating monitor's stored state just below its prompt threshold, starts the main screen
 * once, and follows the stars dialog it shows. rate sets the stars, confirms the stars dialog and
 * then the dialog that follows it. It returns the intent the app started: the store page for five
 * stars, or a mail to feedback for two.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RatingBar;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Rate the app: after 2 days and 5 launches the main screen asks for stars. */
public class RateAppTest extends SettingsBase {

    @Before
    public void installedThreeDaysAgoAndLaunchedFourTimes() throws Exception {
        // Clears answers stored by earlier tests, which would otherwise decide whether the dialog
        // appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("FiveStarsDialog", 0).edit().clear().commit();
        // The rate monitor is a process-wide singleton that keeps the context it was first made with.
        Field context = AppRate.class.getDeclaredField("context");
        // setAccessible lets the test read the field whatever its access. The monitor keeps the
        // context it was first made with, so its preferences must be written through that same
        // context or it would not see them.
        context.setAccessible(true);
        Context rateContext = (Context) context.get(AppRate.with(RuntimeEnvironment.getApplication()));
        // Worked example: an install date 3 days back is past the 2-day wait. With 4 launches
        // stored, the launch made by start() is the fifth.
        rateContext.getSharedPreferences("android_rate_pref_file", 0).edit().clear()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 3L * 24 * 3600 * 1000)
                .putInt("android_rate_launch_times", 4).commit();
    }

    /**
     * Searches every shown dialog for the localized rating title. It returns null when the app did
     * not ask, and the five-star test relies on that.
     */
    private AlertDialog starsDialog() {
        start();
        for (Object d : ShadowAlertDialog.getShownDialogs()) {
            if (Localizer.get(KEYS.APP_RATE_DIALOG_TITLE).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Gives the stars, confirms both dialogs and returns what the app then opened. */
    private Intent rate(int stars) {
        AlertDialog dialog = starsDialog();
        // The RatingBar is reached as the first child of the first child of the dialog's custom
        // frame. A different layout fails the cast.
        RatingBar bar = (RatingBar) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        bar.setRating(stars);
        // Five stars at their own width, not stretched to the dialog's, so the rating fills that many.
        assertEquals(5 * bar.getProgressDrawable().getIntrinsicWidth(), bar.getWidth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return host.nextStartedActivity();
    }

    @Test
    public void fiveStarsOpenTheStoreAndTheAppAsksNoMore() {
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(), rate(5).getDataString());
        // Clears the dialogs already shown, so starsDialog only sees dialogs from the second
        // start.
        ShadowDialog.reset();
        assertNull(starsDialog());
    }

    @Test
    public void fewStarsWriteToSupport() {
        assertEquals("mailto:feedback@mail.example", rate(2).getDataString());
    }
}
