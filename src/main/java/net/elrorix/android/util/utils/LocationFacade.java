/*
 * Reads location and country from ElrorixApplication, preferring the current position and falling
 * back to user-set values. The country checks compare one lowercase code each.
 */
package net.elrorix.android.util.utils;

import net.elrorix.android.ElrorixApplication;

public class LocationFacade {
	
	public static double getAvailableLatitude() {
		double lat = ElrorixApplication.getCurrentLatitude();
		// A latitude of exactly 0 counts as "no current fix", so a real position on the equator
		// also falls back to the user value.
		if (lat == 0) {
			lat = ElrorixApplication.getUserLatitude();
		}
		return lat;
	}
	
	public static double getAvailableLongitude() {
		double lon = ElrorixApplication.getCurrentLongitude();
		if (lon == 0) {
			lon = ElrorixApplication.getUserLongitude();
		}
		return lon;
	}

	public static String getAvailableZip() {
		String zip = ElrorixApplication.getCurrentZip();
		// A null current zip falls back to the user zip. An empty string from either source is
		// then turned into null, so callers get a non-empty string or null.
		if (zip == null) {
			zip = ElrorixApplication.getUserZip();
		}
		return (!"".equals(zip) ? zip : null);
	}

	public static boolean isFrenchLocale() {
		return "fr".equals(ElrorixApplication.getCountryCode());
	}
	
	public static boolean isCanadaLocale() {
		return "ca".equals(ElrorixApplication.getCountryCode());
	}
	
	public static boolean isUkLocale() {
		return "uk".equals(ElrorixApplication.getCountryCode());
	}
	
	public static boolean isUsLocale() {
		return "us".equals(ElrorixApplication.getCountryCode());
	}
	
	//Australia
	public static boolean isAustraliaLocale() {
		return "au".equals(ElrorixApplication.getCountryCode());
	}
	
}
