/*
 * Declares an empty final class with no fields or methods.
 */
package net.elrorix.android.model.flixmodel;

public final class EpisodeListElemet {
}
