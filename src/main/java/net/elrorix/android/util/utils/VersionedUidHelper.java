/*
 * Reads three device identifiers, each falling back to null when its source is missing or
 * forbidden. getDeviceHash joins them into one SHA-512 digest, so callers get a single value even
 * when some identifiers are unavailable.
 */
package net.elrorix.android.util.utils;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device identifiers, read the way each API level allows; an identifier the app may not read is
 * null.
 */
public final class VersionedUidHelper {

	private VersionedUidHelper() {
	}

	public static String getTelephonyDeviceId(TelephonyManager tm) {
		if (tm == null) {
			return null;
		}
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			// API 29 and later keep it from ordinary apps
			return null;
		}
	}

	public static String getAndroidId(ContentResolver cr) {
		return cr == null ? null : Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
	}

	/**
	 * From API 26 the serial comes from Build.getSerial, which throws SecurityException when the
	 * app lacks permission; older releases expose the Build.SERIAL field.
	 */
	public static String getSerialNumber() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return Build.getSerial();
			} catch (SecurityException e) {
				return null;
			}
		}
		return Build.SERIAL;
	}

	/**
	 * Lowercase hex SHA-512 over the telephony id, the Android id and the serial number, with
	 * missing ones left empty.
	 */
	public static String getDeviceHash(TelephonyManager tm, ContentResolver cr) {
		// The '|' separators keep the fields apart, so "ab","c" and "a","bc" hash differently.
		// With all three missing, the input is "||" and is still hashed.
		String ids = nonNull(getTelephonyDeviceId(tm)) + "|" + nonNull(getAndroidId(cr)) + "|" + nonNull(getSerialNumber());
		try {
			return CryptHelper.toHex(MessageDigest.getInstance("SHA-512").digest(ids.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			ElrorixLogger.e("FlxMain", "VersionedUidHelper.getDeviceHash", e);
			return null;
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
