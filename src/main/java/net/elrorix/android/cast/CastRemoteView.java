/*
 * Declares an empty public class with no fields or methods.
 */
package net.elrorix.android.cast;

public class CastRemoteView {
	
}
