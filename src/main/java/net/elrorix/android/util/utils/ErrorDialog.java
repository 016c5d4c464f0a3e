/*
 * Static shortcut that passes a DaoException and an activity to ExceptionHandler.
 */
package net.elrorix.android.util.utils;

import android.app.Activity;

import net.elrorix.android.data.DaoException;
import net.elrorix.android.util.ExceptionHandler;

public final class ErrorDialog {

	private ErrorDialog() {
	}

	/**
	 * Shows the dialog that matches the exception, as ExceptionHandler does for an activity.
	 */
	public static void handleException(DaoException exception, Activity activity) {
		// Passes null as the third argument; otherwise this is the same as calling
		// ExceptionHandler directly.
		ExceptionHandler.handleException(exception, activity, null);
	}
}
