/*
 * Singleton that checks, through the package manager, whether the Play services package is
 * installed.
 */
package net.elrorix.android.util.utils;

import android.content.pm.PackageManager;

import net.elrorix.android.ElrorixApplication;

/**
 * Tells whether the device carries Google's own apps (Play services), as opposed to builds such
 * as Kindle or Nook that ship without them.
 */
public final class GoogleApiDetector {

	private static final GoogleApiDetector INSTANCE = new GoogleApiDetector();
	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GoogleApiDetector() {
	}

	public static GoogleApiDetector instance() {
		return INSTANCE;
	}

	/**
	 * Returns true when the package is installed.
	 */
	public boolean isVanillaAndroid() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is there; flags 0 asks for no extra data.
			ElrorixApplication.getContext().getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
