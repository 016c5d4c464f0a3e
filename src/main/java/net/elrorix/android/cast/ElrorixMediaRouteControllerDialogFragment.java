/*
 * A controller dialog fragment that builds an AlertDialog titled with the Cast device name,
 * holding a CastNavView and a neutral Disconnect button. The fragment also serves as the button
 * listener. The nav view is given the finished dialog so it can close it.
 */
package net.elrorix.android.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

/**
 * Fragment for showing the cast controller dialog.
 * 
 */
public class ElrorixMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Read once when the fragment instance is created; onCreateDialog and onClick both use this
	 * same reference.
	 */
	private CastControl mCastControl = ElrorixApplication.getCastControl();
	
	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
	    ab.setTitle(mCastControl.getDeviceName());
	    CastNavView view = new CastNavView(getActivity());
	    view.setBackgroundResource(R.color.cast_actionbar_bg);
	    ab.setView(view);
	    ab.setNeutralButton(Localizer.get(KEYS.CAST_DISCONNECT), this);
	    AlertDialog ad = ab.create();
	    // The dialog exists only after create(), so it is handed to the view here. This lets
	    // CastNavView close it after opening the player or when the session ends.
	    view.setDismissDialog(ad);
	    return ad;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
			// Disconnects with false, the same argument the receiver's stop path uses, then closes
			// the dialog.
			mCastControl.disconnect(false);
			dialog.dismiss();
			break;
		case 0:
			dialog.dismiss();
			break;
		}
	}

}
