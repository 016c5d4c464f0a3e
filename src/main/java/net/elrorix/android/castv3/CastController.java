/*
 * An empty class with only a no-argument constructor and no state.
 */
package net.elrorix.android.castv3;

public class CastController {

	public CastController() {
	}
}
