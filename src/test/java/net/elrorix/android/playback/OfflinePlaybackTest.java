/*
 * One test of offline playback: the user owns a title, the downloaded file is placed where the app
 * looks for it, connectivity is switched off, then Watch is tapped. It expects the licence-refetch
 * message and no new screen.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {

    /**
     * A new rule per test gives each test its own server and reset app statics.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * A downloaded movie played without a connection goes to the DRM engine, which holds
     * no licence for it, and the app asks for the licence to be fetched again.
     */
    @Test
    public void downloadedMovieOfflineAsksToRefetchTheLicence() throws Exception {
        ContentLocker locker = PlaybackFixture.own(host, "OF-1001");
        Activity details = PlaybackFixture.openDetails(host, locker);
        // The device's download manager has finished the file under the name the app gave it.
        File wv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "wv");
        wv.mkdirs();
        // The file is fetched from the server before the network is cut, so the copy needs a
        // connection the app no longer has.
        try (InputStream in = new URL(host.server().getBaseUrl() + "/media/M1001/download_sd_1500.mp4").openStream()) {
            // Storage is empty for each test, so the target does not exist yet; Files.copy would
            // throw FileAlreadyExistsException if it did.
            Files.copy(in, new File(wv, ElrorixApplication.getCurrentContent().getRightsId() + "_SD_en_US.mp4").toPath());
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees the device as having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        PlaybackFixture.watch(host, details);

        PlaybackFixture.assertShows(Localizer.get(KEYS.ANDROID_DOWNLOAD_LICENSE_REFETCH_NEEDED));
        // No activity was started, so the player was never opened for this title.
        assertNull(host.nextStartedActivity());
    }
}
