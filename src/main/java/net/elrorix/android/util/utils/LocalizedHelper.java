/*
 * A base class that records once, at construction, whether the Localizer locale's country is "FR",
 * for subclasses to read.
 */
package net.elrorix.android.util.utils;

import net.elrorix.android.localization.Localizer;

public class LocalizedHelper {
	protected final boolean isFrance;
	protected LocalizedHelper() {
		isFrance = "FR".contentEquals(Localizer.getLocale().getCountry());
	}
}
