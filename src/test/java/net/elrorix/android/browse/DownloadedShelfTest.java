/*
 * Drives a finished download end to end and checks that it reaches the collection's second page.
 * The test signs in owning two offers, chooses internal storage, gives the external storage
 * directory room, taps download on the first title's details and confirms the dialog. `finish`
 * then does the DownloadManager's part: it writes the file, records success and broadcasts the
 * completion. Last, the main screen is started, its pager is moved to page 1 and the grid there
 * must hold only the downloaded title.
 */
package net.elrorix.android.browse;

import static net.elrorix.android.browse.BrowseSteps.grid;
import static net.elrorix.android.browse.BrowseSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrorix.video.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadedShelfTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        BrowseSteps.signOut();
    }

    /** The "Downloaded" page holds the titles whose download finished, and no others. */
    @Test
    public void downloadedShelfListsFinishedDownloads() throws Exception {
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1001", "OF-1004");
        ElrorixApplication.setDownloadStorageType(DownloadHelper.StorageType.INTERNAL);
        // One billion bytes divided into Robolectric's block size, so the directory reports
        // roughly 1,000,000,000 bytes as total, free and available.
        int blocks = (int) (1000000000L / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        Activity details = BrowseSteps.openDetails(host, owned.get(0));
        DetailsTest.layOut(details);
        // Clears earlier dialogs so that `getLatestAlertDialog` below returns the one the download
        // tap opens.
        ShadowAlertDialog.reset();
        details.findViewById(R.id.download_text).performClick();
        host.settle();
        // The positive button accepts the dialog, which is what makes the app enqueue the request
        // that `finish` completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Opening the details set the current content, so its recorded download id names the
        // request just enqueued.
        finish(ElrorixApplication.getDownloadingFilmDownloadId(ElrorixApplication.getCurrentContent()));

        Activity main = BrowseSteps.start(host);
        View root = main.getWindow().getDecorView();
        ((ViewPager) main.findViewById(R.id.collection_view_pager)).setCurrentItem(1);
        host.settle();
        assertEquals(Arrays.asList("The Quiet Harbor"), titles(grid(root, 1)));
    }

    /** The DownloadManager writes the file, records success and broadcasts the completion. */
    private void finish(long id) throws Exception {
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // The shadow keeps every enqueued request by id, which gives both where the file must go
        // and where it comes from.
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        // `Files.copy` does not create missing directories, so the destination's parents are made
        // first.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Bytes so far equal to the total size makes the download read as complete to anything
        // that queries it.
        shadowOf(request).setBytesSoFar(file.length());
        shadowOf(request).setTotalSize(file.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the id, so receivers can match it to the title that was
        // downloading.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the receivers and the work they post run before the main screen is started.
        host.settle();
    }
}
