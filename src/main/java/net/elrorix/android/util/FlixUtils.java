/*
 * Small helpers for string copies and the device model check.
 */
package net.elrorix.android.util;

import android.os.Build;

public final class FlixUtils {
	/** Model numbers of the Galaxy S5 family (SM-G900F, SM-G900V, ...). */
	private static final String GALAXY_S5_MODEL_PREFIX = "SM-G900";

	private FlixUtils() {
	}

	/**
	 * A copy of s that does not share the backing buffer of a larger parsed text; null stays null.
	 */
	public static String copyString(String s) {
		return (s == null) ? null : new String(s);
	}

	public static boolean isDeviceGalaxyS5() {
		// Upper-cased before comparing, so a lower-case model string with the prefix also matches;
		// a null MODEL gives false.
		return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith(GALAXY_S5_MODEL_PREFIX);
	}
}
