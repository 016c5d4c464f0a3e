/*
 * Turns failures into user-facing responses. handleException logs the message and then, if the
 * activity is still alive, posts work to the UI thread. That work closes any open dialog and picks
 * a reaction. DaoException codes and types lead to a consent screen, an error dialog, logout or
 * data deletion. Any other throwable gets a no-internet or generic dialog depending on
 * connectivity. Two small helpers test for relink error codes and log with a class name.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.DialogBuilder;

public class ExceptionHandler {

    /**
     * Private constructor, so only the static methods are used.
     */
    private ExceptionHandler() {
    }

    /**
     * Logs the exception and shows the matching dialog or action on the UI thread.
     */
    public static void handleException(final Throwable exception, final Activity activity, final Fragment fragment) {
        // Nothing is logged when the exception or its message is null. The class name is prefixed
        // when an activity is given.
        if (exception != null && exception.getMessage() != null) {
            ElrorixLogger.d("FlxMain",
                    "ExceptionHandler.handleException: "
                            + ((activity == null || activity.getClass() == null) ? exception
                            .getMessage() : activity.getClass() + ": "
                            + exception.getMessage())
            );
        }

        // With a null or finishing activity no UI reaction happens, so the failure is at most
        // logged.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The open dialog is closed first so the new one does not stack on it.
                    DialogBuilder.dismissDialog();

                    // A DaoException whose type matches none of the branches below gets no dialog
                    // after the dismissal.
                    if (exception instanceof DaoException) {

                        DaoException de = (DaoException) exception;

                        // The code check comes before any type check, so DC_126 wins whatever the
                        // type. A returned auth_token is stored before the consent screen is
                        // launched.
                        if ("DC_126".equals(de.getErrorCodeString())) {
                            if (de.getErrorResult() != null
                                    && de.getErrorResult().has("auth_token")) {
                                ElrorixApplication.setAuthToken(de.getErrorResult().optString("auth_token"));
                            }
                            Starter.launchConsentSplashScreen(activity, fragment);
                        } else if (de.getType() == DaoException.Type.SERVER_ERROR_MSG) {
                            DialogBuilder.showGenericErrorDialogWithContactUsButton(activity, de.getMessage());
                        } else if (de.getType() == DaoException.Type.NETWORK) {
                            if (!ElrorixApplication.isConnected()) {
                                DialogBuilder.showNoInternetDialog(activity);
                            } else {
                                DialogBuilder.showGenericErrorDialogWithContactUsButton(activity);
                            }
                        } else if (de.getType() == DaoException.Type.USER_ACCT) {
                            // DC_119 also deletes the current user's content before logging out,
                            // while other account errors only log out.
                            if ("DC_119".equals(de.getErrorCodeString())) {
                                ContentDataSource.deleteContentsForCurrentUser(true);
                            }
                            ElrorixApplication.logout(true);
                        } else if (de.getType() == DaoException.Type.SERVER_DATA) {
                            DialogBuilder.showGenericErrorDialogWithContactUsButton(activity);
                        } else if (de.getType() == DaoException.Type.OVER_2GB_ERROR) {
                            DialogBuilder.showInfoDialog(activity, "", Localizer.get(KEYS.HINT_ERROR_OVER2GB_NOT_SUPPORTED));
                        } else if (de.getType() == DaoException.Type.SERVER_API) {
                            DialogBuilder.showGenericErrorDialogWithContactUsButton(activity);
                        } else if (de.getType() == DaoException.Type.STREAM_CREATE) {
                            DialogBuilder.showInfoDialog(activity, "", Localizer.getMessageForErrorCode("ES_601"));
                        } else if (de.getType() == DaoException.Type.NOT_LICENSED) {
                            DialogBuilder.showDialog(1000000906, activity);
                        } else if (de.getType() == DaoException.Type.DOWNLOAD_LICENSE_REFETCH_NEEDED) {
                            DialogBuilder.showDialog(1000000207, activity);
                        } else if (de.getType() == DaoException.Type.CAST_ASSET_ERROR) {
                            DialogBuilder.showInfoDialog(activity, "", Localizer.get(KEYS.CHROMECAST_PLAYBACK_NOT_AVAILABLE));

                        }
                    } else {
                        if (!ElrorixApplication.isConnected()) {
                            DialogBuilder.showNoInternetDialog(activity);
                        } else {
                            DialogBuilder.showGenericErrorDialogWithContactUsButton(activity);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only for these three codes. de must be non-null.
     */
    public static boolean isUVRelinkDaoException(DaoException de) {
        return "UV_40009".equals(de.getErrorCodeString())
                || "DC_150".equals(de.getErrorCodeString())
                || "DC_153".equals(de.getErrorCodeString());
    }

    /**
     * Logs the exception with the simple name of the given class.
     */
    public static void logException(Exception ex, Class<?> clazz) {
        // Both arguments must be non-null. A null message appears as "null" after the class name.
        ElrorixLogger.e("FlxMain", clazz.getSimpleName() + " " + ex.getMessage(), ex);
    }
}
