/*
 * Opens AppPreferencesActivity from the settings tab and checks the captions row and the grid
 * column picker. The activity is built through an ActivityController kept in screen. This lets the
 * test move it through pause, stop, restart and resume, as happens when a person comes back from
 * the system caption settings. Column counts are chosen in a NumberPicker dialog and read back
 * from the row's subtext and from ElrorixApplication.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.CaptioningManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.AppPreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** App preferences: captions follow the system settings; the grid column count is picked in a dialog. */
public class PreferencesTest extends SettingsBase {

    /**
     * Set by openPreferences, so it is only valid after that call.
     */
    private ActivityController<AppPreferencesActivity> screen;

    private AppPreferencesActivity openPreferences() {
        SettingsTabFragment settings = openDrawerRow(start(), "Settings");
        settings.getView().findViewById(R.id.settings_preference_row).performClick();
        // setup() creates, starts and resumes the activity from the intent that the settings row
        // started, so its views can be read right away.
        screen = Robolectric.buildActivity(AppPreferencesActivity.class, next(AppPreferencesActivity.class)).setup();
        host.settle();
        return screen.get();
    }

    private static String text(AppPreferencesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private NumberPicker openColumnPicker(AppPreferencesActivity prefs) {
        prefs.findViewById(R.id.settings_num_column_row).performClick();
        host.settle();
        // The newest dialog is the column dialog that was just opened, and the picker is found
        // inside it.
        return (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
    }

    @Test
    public void captionsComeFromTheSystemAndColumnsFromThePicker() {
        CaptioningManager captioning = (CaptioningManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAPTIONING_SERVICE);
        // Captions are off before the screen opens, so the first subtext must be the off text.
        shadowOf(captioning).setEnabled(false);
        ElrorixApplication.setNumberOfColumnsInGrid(true, 2);
        AppPreferencesActivity prefs = openPreferences();
        assertEquals(Localizer.get(KEYS.CAPTION_OFF_TEXT), text(prefs, R.id.settings_captions_subtext));

        prefs.findViewById(R.id.settings_captions_row).performClick();
        // The captions row starts the system caption settings and expects a result back.
        Intent system = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, system.getAction());
        // The activity is stopped, the system setting changes, and the result is delivered before
        // the activity resumes. The subtext and the stored caption flag must then follow the new
        // system state.
        screen.pause().stop();
        shadowOf(captioning).setEnabled(true);
        shadowOf(prefs).receiveResult(system, 0, null);
        screen.restart().start().resume();
        assertEquals(Localizer.get(KEYS.CAPTION_ON_TEXT), text(prefs, R.id.settings_captions_subtext));
        assertTrue(ElrorixApplication.getCaptionsEnabled());

        NumberPicker picker = openColumnPicker(prefs);
        // With the default configuration the picker offers only 2 and 3.
        assertEquals(2, picker.getMinValue());
        assertEquals(3, picker.getMaxValue());
        picker.setValue(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.number_pick_set).performClick();
        host.settle();
        assertEquals("3", text(prefs, R.id.settings_num_column_subtext));
    }

    @Test
    public void cancelKeepsTheColumnCount() {
        ElrorixApplication.setNumberOfColumnsInGrid(true, 2);
        AppPreferencesActivity prefs = openPreferences();
        openColumnPicker(prefs).setValue(3);
        // Cancel throws away the 3 set on the picker, so both the label and the stored count stay
        // at 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.number_pick_cancel).performClick();
        host.settle();
        assertEquals("2", text(prefs, R.id.settings_num_column_subtext));
        assertEquals(2, ElrorixApplication.getNumberOfColumnsInGrid(false));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletsOfferFourToSixColumnsAndTwoMoreInLandscape() {
        ElrorixApplication.setNumberOfColumnsInGrid(true, 4);
        AppPreferencesActivity prefs = openPreferences();
        NumberPicker picker = openColumnPicker(prefs);
        assertEquals(4, picker.getMinValue());
        assertEquals(6, picker.getMaxValue());
        picker.setValue(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.number_pick_set).performClick();
        // Worked example: choosing 5 stores 5 for the true argument, and the false argument then
        // returns 7, which is two more.
        assertEquals(5, ElrorixApplication.getNumberOfColumnsInGrid(true));
        assertEquals(7, ElrorixApplication.getNumberOfColumnsInGrid(false));
    }
}
