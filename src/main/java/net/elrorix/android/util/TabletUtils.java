/*
 * Classifies the device by its smallest screen width, and widens a tablet activity's window to
 * fill the screen.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import net.elrorix.android.ElrorixApplication;

/**
 * Tells tablets from phones by the smallest screen width (600dp and up is a tablet).
 */
public final class TabletUtils {
	private static final int TABLET_MIN_WIDTH_DP = 600;

	private TabletUtils() {
	}

	public static boolean isTablet() {
		Context context = ElrorixApplication.getContext();
		// With no application context yet, the device counts as a phone.
		return context != null
				&& context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	/**
	 * Lets a tablet detail screen use the whole window, also when its theme makes it a dialog.
	 */
	public static void setTabletLayout(Activity activity) {
		// MATCH_PARENT for both width and height overrides any window size that the theme sets.
		activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
