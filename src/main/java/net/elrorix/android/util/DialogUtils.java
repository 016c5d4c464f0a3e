/*
 * Builds the list of dates offered for showtimes, formatted in the app's language.
 */
package net.elrorix.android.util;

import android.app.Activity;

import java.text.DateFormat;
import java.util.Calendar;

import net.elrorix.android.localization.Localizer;

public final class DialogUtils {
	private static final int SHOWTIMES_DAYS = 7;

	private DialogUtils() {
	}

	/**
	 * The dates that showtimes can be picked for: today first, then the following days. The
	 * index of an entry is its day offset from today.
	 */
	public static CharSequence[] getShowtimesDateOptions(Activity activity) {
		// FULL style in Localizer's locale, so the text follows the app language rather than the
		// device's.
		DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Localizer.getLocale());
		Calendar day = Calendar.getInstance();
		CharSequence[] options = new CharSequence[SHOWTIMES_DAYS];
		for (int i = 0; i < SHOWTIMES_DAYS; i++) {
			options[i] = format.format(day.getTime());
			// Calendar.add rolls over month and year ends; index 6 is six days after today.
			day.add(Calendar.DATE, 1);
		}
		return options;
	}
}
