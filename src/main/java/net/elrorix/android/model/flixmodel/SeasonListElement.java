package net.elrorix.android.model.flixmodel;

/**
 * Has no members and, unlike its siblings, does not extend ElrorixData.
 */
public final class SeasonListElement {
}
