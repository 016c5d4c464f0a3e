/*
 * Small static wrappers for view backgrounds, the soft keyboard and list scrolling. The keyboard
 * methods get the input method service from the activity and do nothing when it is missing.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

public final class UiHelper {

	private UiHelper() {
	}

	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}

	public static void showSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hides the keyboard even if it was shown explicitly; the view only supplies
			// its window token.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Scrolls so that position is at the top of the list.
	 */
	public static void smoothScrollToPositionFromTop(AbsListView list, int position) {
		// Offset 0 puts the item's top edge at the top edge of the list.
		list.smoothScrollToPositionFromTop(position, 0);
	}
}
