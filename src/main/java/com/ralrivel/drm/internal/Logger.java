/*
 * Static logger that prefixes each message with the simple name, method and line of a caller's
 * stack frame and writes it to the Android log under one tag. A fixed threshold of WARN decides
 * which levels are written.
 */
package com.ralrivel.drm.internal;

import android.util.Log;

public final class Logger {

	private static LogLevel level = LogLevel.WARN;

	private static String format(LogLevel target, String message) {

		String s = null;

		// A message passes when its level's ordinal is not above the threshold's; a skipped
		// message returns null, and both callers check for it.
		if (target.ordinal() <= level.ordinal()) {

			// Stack frame 3 supplies the class, method and line, so format must be called directly
			// from the one-level wrappers below.
			String cn = Thread.currentThread().getStackTrace()[3]
					.getClassName();

			cn = cn.substring(cn.lastIndexOf(".") + 1);

			String sn = Thread.currentThread().getStackTrace()[3]
					.getMethodName();

			int ln = Thread.currentThread().getStackTrace()[3].getLineNumber();

			s = cn + "." + sn + "():" + ln
					+ ", " + message;
		}

		return s;
	}

	public static void logError(String message) {

		String fmt = format(LogLevel.ERROR, message);

		if (null != fmt)
			Log.e("WVDRM:", fmt);
	}

	public static void logWarning(String message) {

		String fmt = format(LogLevel.WARN, message);

		// Warnings also go through Log.e, so they appear at error priority.
		if (null != fmt)
			Log.e("WVDRM:", fmt);
	}
}
