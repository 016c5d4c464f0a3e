/*
 * Lists the sort orders and filters that the grids offer. Each constant pairs a server field or
 * filter name with a sort direction and a localization key for its label. Sorts differ only in
 * field and direction, so two constants can share a nameKey, for example TITLE for both
 * alphabetical orders.
 */
package net.elrorix.android.util;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

/**
 * Sort and filter choices of the collection and catalog grids. nameKey is sent to the server as
 * sort_param (sorts) or as content_filter/type_filter (filters); orderKey is sent as sort_order.
 * The local database sorts by the constant itself.
 */
public enum SortingFilterItem {
	SORT_BY_DATE_DESC("RELEASE_DATE", "DESC", KEYS.SORT_MOST_RECENT),
	SORT_BY_DATE_ASC("RELEASE_DATE", "ASC", KEYS.SORT_OLDEST),
	SORT_BY_DATE_ADDED_DESC("DATE_ADDED", "DESC", KEYS.SORT_DATE_ADDED),
	SORT_BY_ALPHABET_ASC("TITLE", "ASC", KEYS.SORT_A_Z),
	SORT_BY_ALPHABET_DESC("TITLE", "DESC", KEYS.SORT_Z_A),

	/**
	 * Filters have no sort direction, so their orderKey is the empty string.
	 */
	FILTER_BY_ALL("ALL", "", KEYS.MYCOLLECTION_FILTERALL),
	FILTER_BY_AVAILABLE_NOW("AVAILABLE_NOW", "", KEYS.FILTER_AVAILABLE_NOW),
	FILTER_BY_COMING_SOON("COMING_SOON", "", KEYS.FILTER_COMING_SOON),
	FILTER_BY_FEATURE("FEATURE", "", KEYS.FILTER_MOVIES),
	FILTER_BY_SEASON("SEASON", "", KEYS.FILTER_TVSHOWS);

	public final String nameKey;
	public final String orderKey;
	/**
	 * Kept private; getDisplayText is the only way out, and it always goes through Localizer.
	 */
	private final KEYS displayKey;

	private SortingFilterItem(String nameKey, String orderKey, KEYS displayKey) {
		this.nameKey = nameKey;
		this.orderKey = orderKey;
		this.displayKey = displayKey;
	}

	/**
	 * The localized label shown in the sort and filter pickers.
	 */
	public String getDisplayText() {
		return Localizer.get(displayKey);
	}
}
