/*
 * Shared steps that play the person and the device around a download. They sign in and own a
 * title, report free space, open the details, tap through dialogs, and have the DownloadManager
 * shadow progress or finish a request. Tests call own and then openDetails before the rest. Every
 * step that sets off app work ends with host.settle, so queued main-looper work lands before the
 * next assertion. Download ids come from the ShadowDownloadManager, and a title's subtitle request
 * sits at the movie's id plus one.
 */
package net.elrorix.android.download;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.elrorix.video.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

/** What the person and the device do around a download, shared by this package's tests. */
final class DownloadSteps {

    private DownloadSteps() {
    }

    /** The main user signs in and owns the offer's title through a code the server issued. */
    static ContentLocker own(AppHost host, String offer) throws Exception {
        // Each test starts from a signed-out user who stores downloads internally, whatever an
        // earlier step left.
        ElrorixApplication.logout(false);
        ElrorixApplication.setDownloadStorageType(DownloadHelper.StorageType.INTERNAL);
        // Translations load through a main-looper handler, and the settle after it runs that
        // looper before sign-in.
        Localizer.loadTranslations(new Handler(Looper.getMainLooper()));
        host.settle();
        UserDao.login("user@example.com", "Passw0rd!", true);
        // The fake server issues a code for the offer, and consuming it makes the signed-in user
        // own the title; openDetails needs the locker this returns.
        return TokenDAO.consumeToken(host.server().issueCode(offer), offer, false, null);
    }

    /** The device reports this many free bytes on its shared storage. */
    static void freeSpace(long bytes) {
        // Bytes become whole blocks of BLOCK_SIZE, rounded down, and the cast to int limits the
        // count. Total, free and available blocks are all given the same value.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** Opens the title's details as the collection does, and returns the screen. */
    static Activity openDetails(AppHost host, ContentLocker locker) throws Exception {
        // A plain activity plays the collection screen. Its shadow records the intent it starts
        // instead of launching it, and the host then launches the class that intent names, with
        // the same intent.
        Activity collection = Robolectric.buildActivity(Activity.class).setup().get();
        Starter.launchTitleDetailActivity(locker, collection);
        Intent intent = shadowOf(collection).getNextStartedActivity();
        return host.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The person taps Download on the details and OK on the language alert. */
    static void download(AppHost host, Activity details) {
        details.findViewById(R.id.download_text).performClick();
        host.settle();
        // Download first opens a language alert, and its positive button starts the requests.
        tap(host, AlertDialog.BUTTON_POSITIVE);
    }

    static void tap(AppHost host, int button) {
        // The latest dialog is taken and the shadow's record is reset before the click. A dialog
        // that the click opens then becomes the next latest, and dialogText does not see this one
        // again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        host.settle();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert has been shown since the last reset, which is how SdCardTest
        // proves an alert came only once.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    /** The DownloadManager's id of the title's movie download, as the app keeps it. */
    static long movieDownload() {
        return ElrorixApplication.getDownloadingFilmDownloadId(ElrorixApplication.getCurrentContent());
    }

    static File destination(long id) {
        // This is the path the app told the DownloadManager to write to.
        return new File(shadowOf(downloads().getRequest(id)).getDestination().getPath());
    }

    /** The device reports how far a download got, as the DownloadManager does while it runs. */
    static void progress(long id, long bytes, long total) {
        shadowOf(downloads().getRequest(id)).setBytesSoFar(bytes);
        shadowOf(downloads().getRequest(id)).setTotalSize(total);
    }

    /**
     * The DownloadManager ends a download: on success it has written the file; either way it
     * records the status and broadcasts the completion.
     */
    static void finish(AppHost host, long id, int status) throws Exception {
        // A request with this id must exist. On success the content is fetched from the request's
        // own URI and written to the destination, replacing any partial file.
        DownloadManager.Request request = downloads().getRequest(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = destination(id);
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Bytes so far and total both become the written length, so the download reads as
            // complete.
            progress(id, file.length(), file.length());
        }
        // The status is set before the broadcast, so whatever handles the completion reads the
        // final status.
        shadowOf(request).setStatus(status);
        broadcast(host, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    static void broadcast(AppHost host, Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        host.settle();
    }

    /**
     * A storage broadcast. A device adds the volume as file: data, which the receiver's filter asks
     * for; the host registers manifest filters without their data, so it gets none here.
     */
    static Intent mediaIntent(String action) {
        return new Intent(action);
    }
}
