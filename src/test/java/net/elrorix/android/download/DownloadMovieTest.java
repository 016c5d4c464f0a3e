/*
 * Exercises downloading from a movie's details screen. DownloadSteps gives the account an offer,
 * opens its details, sets the free space and taps download. The tests then read what the system
 * download manager was asked to fetch and where the files go. Refusals are checked by dialog text
 * from Localizer and by the request count staying at zero; for the rental, the check is that the
 * download panel is hidden.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.elrorix.video.R;
import com.google.gson.JsonObject;

import java.util.List;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloading an owned movie for offline viewing, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMovieTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void downloadsAnOwnedMovieWithItsSubtitles() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        // 1L << 30 bytes is 1 GiB, enough for the movie asset here.
        DownloadSteps.freeSpace(1L << 30);

        DownloadSteps.download(host, details);

        long movie = DownloadSteps.movieDownload();
        // A phone takes the best asset at or under 700 kbit/s, into the app's wv/ folder.
        assertTrue(shadowOf(DownloadSteps.downloads().getRequest(movie)).getUri().toString().endsWith("/M1001/download_sd_700.mp4"));
        // The movie is saved in the app's wv folder, and its subtitle goes next to it in
        // wv/subtitle.
        assertTrue(DownloadSteps.destination(movie).getPath().endsWith("/wv/R1001_SD_en_US.mp4"));
        // Two requests are made, the movie and one subtitle file; the subtitle's request id is the
        // one right after the movie's.
        assertEquals(2, DownloadSteps.downloads().getRequestCount());
        assertTrue(DownloadSteps.destination(movie + 1).getPath().endsWith("/wv/subtitle/sub_R1001_en_US.vtt"));
        // The server records exactly one held download for the account.
        List<JsonObject> held = host.server().downloadsHeldFor("user@example.com");
        assertEquals(1, held.size());
        assertEquals(2, held.get(0).get("status").getAsInt());
        // Once the download starts, the details show the progress layout in place of the download
        // button.
        assertEquals(View.VISIBLE, details.findViewById(R.id.downloading_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.download_text).getVisibility());
    }

    @Test
    public void refusesWhenTheMovieIsLargerThanTheFreeSpace() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        // 32 * 1024 = 32768 bytes, too little for the movie, so the app refuses before asking for
        // any download and keeps the button shown.
        DownloadSteps.freeSpace(32 * 1024);

        DownloadSteps.download(host, details);

        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_NOT_ENOUGH_SPACE), DownloadSteps.dialogText());
        assertEquals(0, DownloadSteps.downloads().getRequestCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_text).getVisibility());
    }

    @Test
    public void tellsWhenTheStorageIsNotThere() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        // The storage state is reported as unknown, and the app answers with its storage dialog
        // instead of downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);

        // Taps the download button itself and settles, with no free space set.
        details.findViewById(R.id.download_text).performClick();
        host.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_STORAGE_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_STORAGE_MSG), DownloadSteps.dialogText());
        assertEquals(0, DownloadSteps.downloads().getRequestCount());
    }

    @Test
    public void aRentalOffersNoDownload() throws Exception {
        // With offer OF-1003, the details show no download panel at all.
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1003"));

        assertEquals(View.GONE, details.findViewById(R.id.md_download_panel).getVisibility());
    }
}
