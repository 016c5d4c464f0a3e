/*
 * A dialog factory that returns this package's chooser and controller fragments in place of the
 * support library defaults. getDefault hands out one shared static instance, while each create
 * call builds a new fragment.
 */
package net.elrorix.android.cast;

import android.support.v7.app.MediaRouteDialogFactory;

public class ElrorixMediaRouteDialogFactory extends MediaRouteDialogFactory {
	private static final ElrorixMediaRouteDialogFactory sDefault =
            new ElrorixMediaRouteDialogFactory();
	
	public static ElrorixMediaRouteDialogFactory getDefault() {
	    return sDefault;
	}
	
	@Override
	    public ElrorixMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
	        return new ElrorixMediaRouteControllerDialogFragment();
	    }

	    @Override
	    public ElrorixMediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
	        return new ElrorixMediaRouteChooserDialogFragment();
	    }
}
