/*
 * Answers device-class questions from the system: a Google TV feature flag, plus screen density
 * and size read from the given Resources' display metrics and configuration. Both size checks
 * share screenSize.
 */
package net.elrorix.android.util.utils;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Screen and device checks from the resources' configuration.
 */
public final class VersionedDeviceDetector {

	private static final String FEATURE_GOOGLE_TV = "com.google.android.tv";

	private VersionedDeviceDetector() {
	}

	/**
	 * Only the package manager is consulted; res is not read.
	 */
	public static boolean identifyGtv(Resources res, PackageManager pm) {
		return pm.hasSystemFeature(FEATURE_GOOGLE_TV);
	}

	/**
	 * An extra-large screen on Honeycomb (API 11 to 13), the tablet-only Android release.
	 */
	public static boolean identifyHcTablet(Resources res) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2
				&& isScreenXlarge(res);
	}

	/**
	 * DENSITY_HIGH is 240 dpi, so xhdpi and denser screens also pass.
	 */
	public static Boolean isAtLeastHdpi(Resources res) {
		return res.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
	}

	/**
	 * The >= test counts xlarge and any larger size class. isScreenLarge uses ==, so an xlarge
	 * screen is not large.
	 */
	public static Boolean isScreenXlarge(Resources res) {
		return screenSize(res) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static Boolean isScreenLarge(Resources res) {
		return screenSize(res) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static int screenSize(Resources res) {
		return res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
