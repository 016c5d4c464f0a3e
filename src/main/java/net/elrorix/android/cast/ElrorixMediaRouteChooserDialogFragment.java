/*
 * Makes the support library's chooser fragment show ElrorixMediaRouteChooserDialog instead of its
 * default dialog; savedInstanceState goes unused.
 */
package net.elrorix.android.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * Fragment for showing the cast chooser dialog.
 * 
 */
public class ElrorixMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
	@Override
	public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
		return new ElrorixMediaRouteChooserDialog(context);
	}
}
