/*
 * Builds numbered dialogs through DialogBuilder, with one listener registered and one created
 * dialog tracked at a time. Each showDialog overload clears the previous listeners, registers the
 * new one and removes the last dialog before asking the platform to show the id. The platform then
 * calls onCreateDialog, which records the id and falls back to the superclass when the builder
 * returns null.
 */
package net.elrorix.android.view.common;

import android.app.Dialog;

import net.elrorix.android.view.DialogBuilder;

public class DialogActivity extends TopLevelActivity{
	private Dialog lastDialog;
	private int lastDialogId;
	/**
	 * Set only by the three-argument overload and never cleared, so a later two-argument call
	 * passes the last stored text to the builder.
	 */
	private String customText;
	public void showDialog(int id, DialogBuilder.DialogListener listener) {
		DialogBuilder.DialogEvents.instance().removeListeners();
		if (listener != null) {
			DialogBuilder.DialogEvents.instance().addListener(listener);
		}
		if (lastDialog != null) {
			// Removing, not just dismissing, makes the platform call onCreateDialog again for a
			// reused id.
			removeDialog(lastDialogId);
			lastDialog = null;
		}
		showDialog(id);
	}
	
	
	public void showDialog(int id, DialogBuilder.DialogListener listener,String customTxt) {
		customText=customTxt;
		DialogBuilder.DialogEvents.instance().removeListeners();
		if (listener != null) {
			DialogBuilder.DialogEvents.instance().addListener(listener);
		}
		if (lastDialog != null) {
			removeDialog(lastDialogId);
			lastDialog = null;
		}
		showDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		lastDialogId = id;
		lastDialog = DialogBuilder.createDialog(this, id, customText);
		if (lastDialog == null) {
			lastDialog = super.onCreateDialog(id);
		}
		return lastDialog;
	}
	
	
}
