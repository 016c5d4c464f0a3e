/*
 * Wraps android.util.Log behind one verbosity gate. It adds helpers for click lines,
 * playback-error lines and composing a support email. v and d log only when isVerbose holds; fd,
 * i, w, sw and e always log.
 */
package net.elrorix.android.util.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;

/**
 * The app's logger over android.util.Log. Debug and verbose lines are left out of production
 * release builds; fd logs debug lines always.
 */
public final class ElrorixLogger {

	/**
	 * Chooses the subject key in emailSupport.
	 */
	public enum EmailTypeEnum {
		TYPE_FEEDBACK,
		TYPE_REPORT_PROBLEM
	}

	private ElrorixLogger() {
	}

	private static boolean isVerbose() {
		// True in any debug build, and in a release build that points at a non-production
		// environment.
		return ElrorixApplication.isDebugBuild() || !ElrorixApplication.isProductionEnvironment();
	}

	public static void v(String tag, String msg) {
		if (isVerbose()) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isVerbose()) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable t) {
		if (isVerbose()) {
			Log.d(tag, msg, t);
		}
	}

	public static void fd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	/**
	 * A warning with the stack of the calling thread, to show where it came from.
	 */
	public static void sw(String tag, String msg) {
		// The Throwable is created only for its stack trace and is never thrown.
		Log.w(tag, msg, new Throwable("call stack"));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	/**
	 * source is the Activity, Fragment, Dialog or View whose button was pressed.
	 */
	public static void logButtonClick(Object source, String button) {
		// Goes through d, so these lines appear only when isVerbose holds; only the class's simple
		// name is logged, not the object itself.
		d("FlxMain", (source == null ? "null" : source.getClass().getSimpleName()) + " button: " + button);
	}

	public static void logPlaybackError(DaoException exception, ContentLocker content, String assetUri) {
		// content may be null, and its rightsId then prints as null; exception must not be null.
		e("FlxMain", "Playback error " + exception.getType() + " " + exception.getErrorCodeString()
				+ " rightsId: " + (content == null ? null : content.getRightsId())
				+ " uri: " + assetUri, exception);
	}

	/**
	 * Opens a mail to the support address, with the subject for the type and the app and device
	 * versions in the body.
	 */
	public static void emailSupport(Activity activity, EmailTypeEnum type) {
		// There is no activity to start the mail from, so nothing happens.
		if (activity == null) {
			return;
		}
		String subject = Localizer.get(type == EmailTypeEnum.TYPE_FEEDBACK ? KEYS.PROFILE_SEND_FEEDBACK : KEYS.PROFILE_REPORT_PROBLEM);
		// Leaves two empty lines before the app name, version and device details.
		String body = "\n\n" + ElrorixApplication.getAppName() + " " + ElrorixApplication.getVersionText()
				+ "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + F.API_LEVEL + ")";
		// ACTION_SENDTO with a mailto URI offers only apps that handle mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ElrorixApplication.getSupportEmail()));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to take the intent, the failure is only logged and the user sees
			// nothing.
			w("FlxMain", "ElrorixLogger.emailSupport: no mail app", e);
		}
	}
}
