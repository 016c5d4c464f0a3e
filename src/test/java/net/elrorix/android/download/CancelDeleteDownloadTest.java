/*
 * Robolectric tests that drive the details screen to cancel a running download and to delete a
 * finished one, then call the download-delete request directly. Each test owns OF-1001, reports 1
 * GiB free and starts the download through DownloadSteps. It then acts on the DownloadManager ids
 * the app stored. The AppHost rule supplies the fake server and the settling that lets queued
 * main-looper work run between steps.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.elrorix.android.data.dao.DownloadDAO;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.util.concurrent.ResultListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The person cancels a running download or deletes a downloaded movie. */
@RunWith(RobolectricTestRunner.class)
public class CancelDeleteDownloadTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void cancellingARunningDownloadRemovesItFromTheDownloadManager() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        long movie = DownloadSteps.movieDownload();
        // 16 KiB of a 64 KiB total is the 25% the percentage text must show once the screen has
        // polled.
        DownloadSteps.progress(movie, 16 * 1024, 64 * 1024);
        View cancel = details.findViewById(R.id.cancel_download_button);
        // The screen polls the DownloadManager every 5 seconds; the cancel button shows with progress.
        for (int i = 0; i < 40 && cancel.getVisibility() != View.VISIBLE; i++) {
            // Forty rounds of 200 ms allow up to 8 seconds, longer than one 5-second poll.
            host.settle(200);
        }
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("25%", ((TextView) details.findViewById(R.id.downloading_percentage_text)).getText().toString());

        cancel.performClick();
        host.settle();
        // Cancel asks for confirmation first, and the positive button carries it out.
        DownloadSteps.tap(host, AlertDialog.BUTTON_POSITIVE);

        // The request is gone from the DownloadManager and the app keeps no movie id, so
        // movieDownload gives -1 and Download is offered again.
        assertNull(DownloadSteps.downloads().getRequest(movie));
        assertEquals(-1, DownloadSteps.movieDownload());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_text).getVisibility());
    }

    @Test
    public void deletingADownloadedMovieRemovesItsFiles() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        long movie = DownloadSteps.movieDownload();
        // The subtitle request has the id after the movie's; finishing both writes both files to
        // disk before the delete.
        DownloadSteps.finish(host, movie + 1, DownloadManager.STATUS_SUCCESSFUL);
        DownloadSteps.finish(host, movie, DownloadManager.STATUS_SUCCESSFUL);
        File file = DownloadSteps.destination(movie);
        File subtitle = DownloadSteps.destination(movie + 1);

        details.findViewById(R.id.delete_button).performClick();
        host.settle();
        DownloadSteps.tap(host, AlertDialog.BUTTON_POSITIVE);

        assertFalse(file.exists());
        assertFalse(subtitle.exists());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_text).getVisibility());
    }

    @Test
    public void theServerHavingClosedTheDownloadAlreadyCountsAsDeleted() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        DownloadSteps.finish(host, DownloadSteps.movieDownload(), DownloadManager.STATUS_SUCCESSFUL);
        // The server's own download_id for the user's first held download, not a DownloadManager
        // id.
        String id = host.server().downloadsHeldFor("user@example.com").get(0).get("download_id").getAsString();

        // Capacity 1 holds the single answer. The listener adds either the Boolean or the
        // exception, so a failure fails the equality check, and no answer within 10 seconds makes
        // poll return null.
        final BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
        // The successful finish above already marked this download finished on the server, and
        // deleting it must still report true.
        DownloadDAO.downloadDelete(id, null, new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                answer.add(result);
            }

            @Override
            public <E extends Exception> void onException(E exception) {
                answer.add(exception);
            }
        });

        assertEquals(Boolean.TRUE, answer.poll(10, TimeUnit.SECONDS));
        // The server keeps the record and keeps it marked finished.
        assertTrue(host.server().downloadsHeldFor("user@example.com").get(0).get("finished").getAsBoolean());
    }
}
