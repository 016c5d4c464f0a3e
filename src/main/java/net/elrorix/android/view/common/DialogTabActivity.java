/*
 * This is an action-bar variant of the same dialog flow, without custom text. showDialog replaces
 * the registered listener and removes the last dialog before showing. onCreateDialog records the
 * id and builds through DialogBuilder, falling back to the superclass.
 */
package net.elrorix.android.view.common;

import android.app.Dialog;
import android.support.v7.app.ActionBarActivity;

import net.elrorix.android.view.DialogBuilder;

public class DialogTabActivity extends ActionBarActivity {
	private Dialog lastDialog;
	private int lastDialogId;

	public void showDialog(int id, DialogBuilder.DialogListener listener) {
		DialogBuilder.DialogEvents.instance().removeListeners();
		if (listener != null) {
			DialogBuilder.DialogEvents.instance().addListener(listener);
		}
		if (lastDialog != null) {
			// Removal forces the next showDialog to rebuild the dialog.
			removeDialog(lastDialogId);
			lastDialog = null;
		}
		showDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		lastDialogId = id;
		lastDialog = DialogBuilder.createDialog(this, id);
		if (lastDialog == null) {
			lastDialog = super.onCreateDialog(id);
		}
		return lastDialog;
	}
}
