/*
 * These tests pass errors to ExceptionHandler.handleException on a started main screen and check
 * which dialog it shows or what else it does. The shownFor helper hands one error over and runs
 * posted work with host.settle. It then reads the message of the newest alert dialog, closes that
 * dialog and clears the dialog record, so each call sees only its own dialog. The tests cover the
 * message for each error type, the offline message replacing the usual one, a consent code that
 * keeps the returned token and opens the consent screen, and sign-out on account errors.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;


import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.FandangoConsentsWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** util/ExceptionHandler: which dialog or action each error type and code leads to. */
public class ErrorDialogsTest extends SettingsBase {

    /**
     * Started fresh before each test and passed to handleException as the screen the error belongs
     * to.
     */
    private Elrorix main;

    @Before
    public void mainScreen() throws Exception {
        main = start();
        // Clears any dialog left over from start-up, so it cannot be mistaken for one raised by a
        // test.
        ShadowAlertDialog.reset();
    }

    /**
     * Fails the test if the error raised no showing dialog, and otherwise returns that dialog's
     * message text.
     */
    private String shownFor(Throwable error) {
        ExceptionHandler.handleException(error, main, null);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog for " + error, dialog);
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Closes the dialog with its negative button, or with its neutral button when it has no
        // negative one.
        dialog.getButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null ? DialogInterface.BUTTON_NEGATIVE
                : DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        // After this reset, getLatestDialog in the next call can only return a dialog raised by
        // that call.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void eachErrorTypeShowsItsDialog() {
        // Data, API and network errors and a plain runtime exception all expect this linked
        // generic text, while NOT_LICENSED expects the unlinked generic text.
        String generic = Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGELINK);
        assertEquals(Localizer.get(KEYS.HINT_ERROR_OVER2GB_NOT_SUPPORTED), shownFor(DaoException.create(DaoException.Type.OVER_2GB_ERROR, "x")));
        assertEquals(Localizer.getMessageForErrorCode("ES_601"), shownFor(DaoException.create(DaoException.Type.STREAM_CREATE, "x")));
        assertEquals(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGE), shownFor(DaoException.create(DaoException.Type.NOT_LICENSED, "x")));
        assertEquals(Localizer.get(KEYS.ANDROID_DOWNLOAD_LICENSE_REFETCH_NEEDED), shownFor(DaoException.create(DaoException.Type.DOWNLOAD_LICENSE_REFETCH_NEEDED, "x")));
        assertEquals(Localizer.get(KEYS.CHROMECAST_PLAYBACK_NOT_AVAILABLE), shownFor(DaoException.create(DaoException.Type.CAST_ASSET_ERROR, "x")));
        // Only SERVER_ERROR_MSG shows the exception's own text, so "Title gone" comes back word
        // for word; the other types ignore their "x".
        assertEquals("Title gone", shownFor(DaoException.create(DaoException.Type.SERVER_ERROR_MSG, "Title gone")));
        assertEquals(generic, shownFor(DaoException.create(DaoException.Type.SERVER_DATA, "x")));
        assertEquals(generic, shownFor(DaoException.create(DaoException.Type.SERVER_API, "x")));
        assertEquals(generic, shownFor(DaoException.create(DaoException.Type.NETWORK, "x")));
        assertEquals(generic, shownFor(new IllegalStateException("x")));
    }

    /** A worker's error for a screen that closes before its dialog shows keeps no later error away. */
    @Test
    public void errorForAClosingScreenLetsTheNextOneShow() throws Exception {
        Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is requested off the main thread, so it only reaches the screen through the
        // main looper, which runs after the screen has finished.
        Thread worker = new Thread(() -> DialogBuilder.showGenericErrorDialogWithContactUsButton(closing));
        worker.start();
        worker.join();
        closing.finish();
        host.settle();
        // No dialog appears for the finished screen.
        assertNull(ShadowAlertDialog.getLatestDialog());
        // The next error still gets its dialog on the main screen.
        assertEquals(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGELINK), shownFor(new IllegalStateException("x")));
    }

    @Test
    public void offlineErrorsSayTheConnectionIsUnavailable() {
        // A null active network makes the device look offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, both a network error and an unrelated exception show the connection message
        // instead of their usual ones.
        assertEquals(Localizer.get(KEYS.CONNECTION_UNAVAILABLE), shownFor(DaoException.create(DaoException.Type.NETWORK, "x")));
        assertEquals(Localizer.get(KEYS.CONNECTION_UNAVAILABLE), shownFor(new IllegalStateException("x")));
    }

    @Test
    public void consentCodeKeepsTheTokenAndOpensConsents() throws Exception {
        // Signs out first, so any token found afterwards can only come from the error answer.
        ElrorixApplication.logout(false);
        host.settle();
        // The answer carries error code DC_126 and a token in its result.
        JSONObject answer = new JSONObject("{\"error\":{\"code\":\"DC_126\"},\"result\":{\"auth_token\":\"tok-126\"}}");
        ExceptionHandler.handleException(DaoException.createWithErrorResult(answer), main, null);
        host.settle();
        assertEquals("tok-126", ElrorixApplication.getAuthToken());
        // next returns the activity the handler started, here the consent screen.
        assertNotNull(next(FandangoConsentsWebViewActivity.class));
    }

    @Test
    public void accountErrorsSignTheUserOut() throws Exception {
        UserDao.login("user@example.com", "Passw0rd!", false);
        assertTrue(ElrorixApplication.isLoggedin());
        ExceptionHandler.handleException(DaoException.create(DaoException.Type.USER_ACCT, "x"), main, null);
        host.settle();
        // USER_ACCT alone is enough to end the session that was just opened.
        assertFalse(ElrorixApplication.isLoggedin());
    }
}
