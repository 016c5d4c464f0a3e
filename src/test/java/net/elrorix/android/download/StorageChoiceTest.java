/*
 * Robolectric tests of the download-storage setting with the SdCardDevice shadow installed. They
 * cover choosing the card in the preferences, moving a download that finishes after that choice,
 * and hiding the choice when no card is present. A test puts a card in the slot by pointing
 * SdCardDevice.card at a temporary folder. The @After step empties the slot and resets the app to
 * internal storage, so this static state does not reach the next test.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.io.File;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.view.AppPreferencesActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The person chooses where downloads are stored; a download finishing after that moves there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdCardDevice.class)
public class StorageChoiceTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void emptyTheSlot() {
        SdCardDevice.card = null;
        ElrorixApplication.setDownloadStorageType(DownloadHelper.StorageType.INTERNAL);
    }

    /**
     * Each call launches a fresh preferences screen through the host.
     */
    private AppPreferencesActivity preferences() {
        return host.launch(AppPreferencesActivity.class, new Intent(RuntimeEnvironment.getApplication(), AppPreferencesActivity.class));
    }

    @Test
    public void choosingTheSdCardStoresTheNextDownloadThere() throws Exception {
        ContentLocker locker = DownloadSteps.own(host, "OF-1001");
        SdCardDevice.card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        // 1 << 18 blocks give the card at least 256 KiB free, well above the 64 KiB movie.
        ShadowStatFs.registerStats(SdCardDevice.card, 1 << 18, 1 << 18, 1 << 18);
        AppPreferencesActivity prefs = preferences();

        prefs.findViewById(R.id.settings_download_storage_row).performClick();
        host.settle();
        // The storage row opens a dialog, and its list is found by walking the dialog's view tree.
        ListView choices = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 is the choice that leaves the stored type REMOVABLE.
        choices.performItemClick(null, 1, 1);
        host.settle();

        assertEquals(DownloadHelper.StorageType.REMOVABLE, ElrorixApplication.getDownloadStorageType());
        assertEquals(Localizer.get(KEYS.DOWNLOAD_STORAGE_REMOVABLE),
                ((TextView) prefs.findViewById(R.id.settings_download_storage_subtext)).getText().toString());
        Activity details = DownloadSteps.openDetails(host, locker);
        DownloadSteps.download(host, details);
        // The movie request's destination lies under the card's folder.
        assertTrue(DownloadSteps.destination(DownloadSteps.movieDownload()).getPath().startsWith(SdCardDevice.card.getPath()));
    }

    @Test
    public void aDownloadFinishingAfterTheCardWasChosenMovesToTheCard() throws Exception {
        Activity details = DownloadSteps.openDetails(host, DownloadSteps.own(host, "OF-1001"));
        DownloadSteps.freeSpace(1L << 30);
        DownloadSteps.download(host, details);
        long movie = DownloadSteps.movieDownload();
        // The card appears and is chosen only after both requests were queued to internal storage.
        SdCardDevice.card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        ElrorixApplication.setDownloadStorageType(DownloadHelper.StorageType.REMOVABLE);

        // Both requests finish after the choice, and both files then sit on the card in the same
        // wv and wv/subtitle layout used internally.
        DownloadSteps.finish(host, movie + 1, DownloadManager.STATUS_SUCCESSFUL);
        DownloadSteps.finish(host, movie, DownloadManager.STATUS_SUCCESSFUL);

        // The internal copy is gone, and the moved movie keeps its name and its full 64 KiB
        // length.
        assertFalse(DownloadSteps.destination(movie).exists());
        File onCard = new File(SdCardDevice.card, "Android/data/com.elrorix.video/files/wv");
        assertEquals(64 * 1024, new File(onCard, DownloadSteps.destination(movie).getName()).length());
        assertTrue(new File(onCard, "subtitle/" + DownloadSteps.destination(movie + 1).getName()).exists());
        assertEquals(View.VISIBLE, details.findViewById(R.id.downloaded_layout).getVisibility());
    }

    @Test
    public void withoutACardThereIsNoChoice() throws Exception {
        DownloadSteps.own(host, "OF-1001");

        // Without a card, SdCardDevice reports only the primary folder and the row stays hidden.
        assertEquals(View.GONE, preferences().findViewById(R.id.settings_download_storage_row).getVisibility());
    }

    /**
     * A depth-first search that returns the first ListView in the tree, or null if there is none;
     * it descends only into ViewGroups.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
