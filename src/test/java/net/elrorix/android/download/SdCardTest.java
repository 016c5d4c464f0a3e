/*
 * A Robolectric test of the storage broadcasts during a running download. An unmount alerts once,
 * and a scanner-finished broadcast clears a download the DownloadManager marks failed. After that
 * scan the alert is armed again. Broadcasts are built by DownloadSteps.mediaIntent and delivered
 * with a settle.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;

import com.elrorix.video.R;

import java.io.File;
import java.nio.file.Files;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Storage is unmounted while a download runs, and mounted again. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void unmountingTellsOnceAndTheNextScanDropsTheFailedDownload() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        long movie = DownloadSteps.movieDownload();
        File partial = DownloadSteps.destination(movie);
        // 1 KiB on disk plays a partly written movie that the scan must delete.
        Files.write(partial.toPath(), new byte[1024]);
        // Clears the alert record so that only alerts from the broadcasts count.
        ShadowAlertDialog.reset();

        DownloadSteps.broadcast(host, DownloadSteps.mediaIntent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_DISABLED), DownloadSteps.dialogText());
        ShadowAlertDialog.reset();
        // A second unmount shows no new alert.
        DownloadSteps.broadcast(host, DownloadSteps.mediaIntent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertNull(DownloadSteps.dialogText());

        // The DownloadManager has marked the interrupted download failed before the scan finishes.
        shadowOf(DownloadSteps.downloads().getRequest(movie)).setStatus(DownloadManager.STATUS_FAILED);
        DownloadSteps.broadcast(host, DownloadSteps.mediaIntent(Intent.ACTION_MEDIA_SCANNER_FINISHED));

        assertFalse(partial.exists());
        assertEquals(-1, DownloadSteps.movieDownload());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_text).getVisibility());
        // After the scan, the next unmount alerts again.
        DownloadSteps.broadcast(host, DownloadSteps.mediaIntent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_DISABLED), DownloadSteps.dialogText());
    }
}
