/*
 * Robolectric tests for how the app handles the DownloadManager's completion broadcast, sent by
 * DownloadSteps.finish after a normal download of OF-1001. The successful case checks every place
 * the completion shows: the toast, the notification, the fake server's record, the application's
 * downloading flag and the details screen. The failed case checks that the app forgets the
 * download's id and restores the Download button. It also checks that the server record stays
 * unfinished.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.gson.JsonObject;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The DownloadManager reports a download finished or failed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFinishedTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aFinishedDownloadIsAnnouncedMarkedOnTheServerAndWatchableOffline() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);

        DownloadSteps.finish(host, DownloadSteps.movieDownload(), DownloadManager.STATUS_SUCCESSFUL);

        // The toast and the notification carry the same text: the localized prefix, a space and
        // the title's name.
        String announced = Localizer.get(KEYS.ANDROID_DOWNLOAD_TOAST) + " The Quiet Harbor";
        assertEquals(announced, ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(announced, shadowOf(n).getContentText());
        JsonObject held = host.server().downloadsHeldFor("user@example.com").get(0);
        // The server record's status is 7 after the finish, where DownloadMovieTest sees 2 right
        // after the start.
        assertEquals(7, held.get("status").getAsInt());
        assertTrue(held.get("finished").getAsBoolean());
        // The current content no longer counts as downloading, and the screen switches to its
        // downloaded layout with the Watch offline label.
        assertFalse(ElrorixApplication.isFilmDownloading(ElrorixApplication.getCurrentContent()));
        assertEquals(View.VISIBLE, details.findViewById(R.id.downloaded_layout).getVisibility());
        assertEquals(Localizer.get(KEYS.TITLEDETAIL_WATCHOFFLINE), ((TextView) details.findViewById(R.id.watch_now_panel)).getText());
    }

    @Test
    public void aFailedDownloadIsDroppedAndCanBeStartedAgain() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);

        // A failed status needs no file, so finish only sets the status and broadcasts.
        DownloadSteps.finish(host, DownloadSteps.movieDownload(), DownloadManager.STATUS_FAILED);

        assertEquals(-1, DownloadSteps.movieDownload());
        assertEquals(View.GONE, details.findViewById(R.id.downloading_layout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_text).getVisibility());
        // The server heard of the start, since one record is held, but never of a finish.
        assertFalse(host.server().downloadsHeldFor("user@example.com").get(0).get("finished").getAsBoolean());
    }
}
