/*
 * Drives the hidden developer screen from start to finish. A signed-in user types the trigger word
 * into the main screen's search box. The test then launches the ForceLaspActivity that the app
 * started and clicks its rows. Each click is checked against the row's label and against the value
 * that ElrorixApplication now reports.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.dev.ForceLaspActivity;

import org.junit.Test;

/** Playback developer tools, opened by searching the collection for "flxvid.devtool". */
public class DevToolsTest extends SettingsBase {

    @Test
    public void searchingTheDevToolWordOpensThePlaybackSwitches() throws Exception {
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", false);
        // Starting from UNKNOWN fixes the order of values. One click gives WB, and two more clicks
        // bring the value back to UNKNOWN.
        ElrorixApplication.setForceLasp(ContentLocker.Lasp.UNKNOWN);
        Elrorix main = start();
        animate(main);
        main.findViewById(R.id.menuSearch).performClick();
        animate(main);
        TextView search = (TextView) main.findViewById(R.id.search_autocomplete_textview);
        search.setText("flxvid.devtool");
        // The editor action submits the query as the keyboard's search key would. Setting the text
        // alone only fills the box.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        ForceLaspActivity dev = host.launch(ForceLaspActivity.class, next(ForceLaspActivity.class));

        dev.findViewById(R.id.lasp_row).performClick();
        assertEquals("WB", ((TextView) dev.findViewById(R.id.lasp_value_text)).getText().toString());
        assertEquals(ContentLocker.Lasp.WB, ElrorixApplication.getForcedLasp());
        dev.findViewById(R.id.lasp_row).performClick();
        dev.findViewById(R.id.lasp_row).performClick();
        assertEquals(ContentLocker.Lasp.UNKNOWN, ElrorixApplication.getForcedLasp());

        // The fallback flag is read, not set, so the expected label is the reverse of it. For
        // example, if fallback starts false, one click must show "ON".
        boolean fallback = ElrorixApplication.getServerFallback();
        dev.findViewById(R.id.server_fallback_row).performClick();
        assertEquals(!fallback ? "ON" : "OFF", ((TextView) dev.findViewById(R.id.server_fallback_value)).getText().toString());
        dev.findViewById(R.id.android_client_country_row).performClick();
        // Only the start of CountryGateViewActivity is checked. next returns null if it never
        // started.
        assertNotNull(next(CountryGateViewActivity.class));
    }
}
