/*
 * Robolectric tests for what opens when the person taps a notification: the DownloadManager's own
 * click broadcast, and the notification the app posts when a download finishes. Both read the next
 * started activity from the AppHost, so anything started earlier has to be drained first.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The person opens the app from a download notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void tappingTheDownloadManagersNotificationStartsTheApp() {
        DownloadSteps.broadcast(host, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        Intent started = host.nextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a broadcast rather than from an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tappingTheFinishedNotificationOpensTheMainScreenOnTheTitle() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        DownloadSteps.finish(host, DownloadSteps.movieDownload(), DownloadManager.STATUS_SUCCESSFUL);
        while (host.nextStartedActivity() != null) {
            // only what the tap starts counts
        }

        // Sending the notification's PendingIntent plays the tap; the first notification is the
        // one the finish posted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent.send();

        Intent started = host.nextStartedActivity();
        assertEquals(Elrorix.class.getName(), started.getComponent().getClassName());
        // The main screen receives the title's content id as a query parameter of the intent's
        // data URI.
        assertEquals("M1001", started.getData().getQueryParameter("contentId"));
    }
}
