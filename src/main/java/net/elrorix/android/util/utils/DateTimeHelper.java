/*
 * Holds the shared date formats for server JSON and turns a rental's remaining seconds into
 * localized words. Minutes are sorted into ranges by fixed thresholds, with 30-day months and
 * 365-day years. withCount splices the number into the translation.
 */
package net.elrorix.android.util.utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

public final class DateTimeHelper {

	/** Dates such as release_date and activation_date in the server JSON: "2012-11-20". */
	public static final DateFormat SHORT_DATE_FORMATTER = new SyncDateFormat("yyyy-MM-dd");
	/** Timestamps such as date_added: "2012-11-20T18:30:00.000-0800". */
	public static final DateFormat CONTENT_MODIFIED_DATE_FORMATTER = new SyncDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private static final long MINUTES_PER_DAY = 1440;
	/**
	 * A 30-day month and a 365-day year, in minutes.
	 */
	private static final long MINUTES_PER_MONTH = 43200;
	private static final long MINUTES_PER_YEAR = 525600;

	private DateTimeHelper() {
	}

	/**
	 * Words for the time left on a rental, given in seconds ("about 3 hours", "5 days"); the
	 * number replaces "%@" in the translation. Time already past reads as less than a minute.
	 */
	public static String formatRentalExprTime(long seconds) {
		// Negative input clamps to 0, and the minutes are rounded: 89 seconds gives 1 minute, 90
		// seconds gives 2.
		long minutes = Math.round(Math.max(seconds, 0) / 60.0);
		if (minutes == 0) {
			return Localizer.get(KEYS.EXPIRE_LESS_THAN_A_MINUTE);
		} else if (minutes == 1) {
			return Localizer.get(KEYS.EXPIRE_IN_ONE_MINUTE);
		} else if (minutes < 45) {
			return withCount(KEYS.EXPIRE_IN_X_MINUTES, minutes);
		} else if (minutes < 90) {
			return Localizer.get(KEYS.EXPIRE_IN_ABOUT_ONE_HOUR);
		} else if (minutes < MINUTES_PER_DAY) {
			// Between 90 minutes and a day, hours are rounded: 150 minutes is 2.5 hours, which
			// rounds to 3.
			return withCount(KEYS.EXPIRE_IN_ABOUT_X_HOURS, Math.round(minutes / 60.0));
		} else if (minutes < 2520) {
			return Localizer.get(KEYS.EXPIRE_IN_ONE_DAY);
		} else if (minutes < MINUTES_PER_MONTH) {
			return withCount(KEYS.EXPIRE_IN_X_DAYS, Math.round((double) minutes / MINUTES_PER_DAY));
		} else if (minutes < 2 * MINUTES_PER_MONTH) {
			// Between 30 and 60 days, the rounded month count is 1 below 45 days and 2 from 45
			// days on.
			return Localizer.get(Math.round((double) minutes / MINUTES_PER_MONTH) < 2
					? KEYS.EXPIRE_IN_ABOUT_ONE_MONTH : KEYS.EXPIRE_IN_ABOUT_TWO_MONTHS);
		} else if (minutes < MINUTES_PER_YEAR) {
			return withCount(KEYS.EXPIRE_IN_X_MONTHS, Math.round((double) minutes / MINUTES_PER_MONTH));
		}
		// From 365 days on, the whole years and the leftover minutes choose the wording.
		long years = minutes / MINUTES_PER_YEAR;
		long rest = minutes % MINUTES_PER_YEAR;
		if (years == 1) {
			// For one year: under a quarter year extra reads as about one year, under three
			// quarters as over one year, and otherwise as almost two years.
			if (rest < MINUTES_PER_YEAR / 4) {
				return Localizer.get(KEYS.EXPIRE_IN_ABOUT_ONE_YEAR);
			}
			return Localizer.get(rest < MINUTES_PER_YEAR * 3 / 4
					? KEYS.EXPIRE_IN_OVER_ONE_YEAR : KEYS.EXPIRE_IN_ALMOST_TWO_YEARS);
		}
		// For two years or more, a remainder of half a year or more rounds up: 2 years and 200
		// days reads as about 3 years.
		return withCount(KEYS.EXPIRE_IN_ABOUT_X_YEARS, rest < MINUTES_PER_YEAR / 2 ? years : years + 1);
	}

	private static String withCount(KEYS key, long count) {
		// Replaces every "%@" in the translation, not just the first one.
		return Localizer.get(key).replace("%@", String.valueOf(count));
	}

	/**
	 * SimpleDateFormat is not thread-safe, and the parsers run on several worker threads.
	 */
	private static final class SyncDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		SyncDateFormat(String pattern) {
			// Locale.US keeps digits and month names fixed whatever the device locale is.
			super(pattern, Locale.US);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	}
}
