/*
 * Tests the About screen, which is launched directly with an empty intent once the app is started.
 * The version row must show the app's version text. The third tap on that row, and not the second,
 * must delete the stored licences and show a toast. The privacy row must open WebViewActivity at
 * the site's privacy page. start(), next() and host come from SettingsBase.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.view.AboutActivity;
import net.elrorix.android.view.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** About: nothing in the app starts this screen, so it is started, once the app runs, as the manifest allows. */
public class AboutTest extends SettingsBase {

    @Test
    public void threeTapsOnTheVersionDeleteTheLicences() {
        start();
        AboutActivity about = host.launch(AboutActivity.class, new Intent());
        assertTrue(((TextView) about.findViewById(R.id.about_version_maintext)).getText().toString()
                .contains(ElrorixApplication.getVersionText()));
        about.findViewById(R.id.about_version_row).performClick();
        about.findViewById(R.id.about_version_row).performClick();
        // No toast after two taps, so the tap count has not been reached yet.
        assertNull(ShadowToast.getLatestToast());
        about.findViewById(R.id.about_version_row).performClick();
        // The third tap reaches the count and the toast confirms the deletion.
        assertEquals("Deleted all Widevine licenses", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.about_privacy_row).performClick();
        // The privacy page is opened on the host's server in web view mode.
        assertEquals(host.server().getBaseUrl() + "/legal/privacy?webview=true", next(WebViewActivity.class).getStringExtra("FLIX_URL"));
    }
}
