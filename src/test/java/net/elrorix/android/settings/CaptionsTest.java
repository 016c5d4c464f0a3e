/*
 * Tests the caption settings screen from end to end. Clicks on its fragment's color, size, style
 * and font controls must land in the CaptionPreferences singleton. Both the screen's example line
 * and a new CaptionView that applies the preferences must then show them. The test then restores
 * the defaults and turns captions off, and checks that the page grays out and ignores further
 * picks. Captions are enabled and the preferences reset first, so the test starts from known
 * values.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.elrorix.android.captioning.CaptionPreferences;
import com.elrorix.android.captioning.CaptionView;
import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.view.CaptionSettingsFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Caption appearance: what the settings screen picks is kept in CaptionPreferences and shown by the
 * player's caption lines. The app opens this screen only from the in-app captions dialog of systems
 * without caption settings (before API 19), so it is started here as that dialog does.
 */
public class CaptionsTest extends SettingsBase {

    @Test
    public void pickedStyleReachesThePlayersCaptions() {
        ElrorixApplication.setCaptionsEnabled(true);
        CaptionPreferences.instance().restoreDefaults();
        // Started with no intent, as the captions dialog starts it.
        CaptionSettingsFragmentActivity screen = host.launch(CaptionSettingsFragmentActivity.class, null);
        View page = screen.getSupportFragmentManager().findFragmentById(R.id.captions_page_fragment).getView();
        page.findViewById(R.id.captions_text_color_yellow).performClick();
        page.findViewById(R.id.captions_bg_color_blue).performClick();
        page.findViewById(R.id.captions_size_4).performClick();
        page.findViewById(R.id.captions_style_bold).performClick();
        // Opens the font chooser; after the host settles, pick from SettingsBase selects Serif in
        // it.
        page.findViewById(R.id.captions_font).performClick();
        host.settle();
        pick("Serif");

        CaptionView example = (CaptionView) page.findViewById(R.id.captions_example_text);
        // A caption line built as the player builds one; it takes the saved preferences only
        // through applyPreferences.
        CaptionView playerLine = new CaptionView(RuntimeEnvironment.getApplication());
        playerLine.applyPreferences();
        for (CaptionView line : new CaptionView[] { example, playerLine }) {
            assertEquals(Color.YELLOW, line.getCurrentTextColor());
            // The size is checked in scaled pixels: the pixel size divided by scaledDensity must
            // come to 25, within 0.01.
            assertEquals(25f, line.getTextSize() / line.getResources().getDisplayMetrics().scaledDensity, 0.01f);
            assertEquals(Typeface.BOLD, line.getTypeface().getStyle());
        }
        assertEquals(2, CaptionPreferences.instance().getFontType());
        // Only the RGB part of the background is compared, because the mask 0xFFFFFF drops the
        // alpha byte.
        assertEquals(Color.BLUE & 0xFFFFFF, CaptionPreferences.instance().getBgColor() & 0xFFFFFF);

        // Restoring the defaults puts white text back in both the preferences and the example line
        // at once.
        page.findViewById(R.id.captions_restore_defaults).performClick();
        assertEquals(Color.WHITE, CaptionPreferences.instance().getTextColor());
        assertEquals(Color.WHITE, example.getCurrentTextColor());

        // Runs SettingsBase's animate on the screen before the switch is clicked.
        animate(screen);
        // The switch turns captions off and shows the gray-out over the page.
        screen.findViewById(R.id.captions_switch).performClick();
        assertFalse(CaptionPreferences.instance().getCaptionsEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.captions_gray_out).getVisibility());
        // A pick made while the page is grayed out leaves the stored text color white.
        page.findViewById(R.id.captions_text_color_red).performClick();
        assertEquals(Color.WHITE, CaptionPreferences.instance().getTextColor());
    }
}
