/*
 * Adds two resume-time behaviours between the dialog layer and its subclasses. On resume, a
 * pending language change relaunches the bootstrap activity and clears the flag; otherwise the
 * activity registers for download-failure callbacks, which onPause unregisters. A failure callback
 * shows the all-downloads-cancelled dialog and records that it was shown.
 */
package net.elrorix.android.view.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.util.DownloadFailedListener;
import net.elrorix.android.util.DownloadFailedService;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.DialogBuilder;

public class TabbedActivity extends DialogActivity implements DownloadFailedListener{
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// A key event whose action code is 3 is consumed here before any superclass handling.
		if (event.getAction() == 3) {
			return true;
		}
		return super.onKeyDown(keycode, event);
	}

	
	private AbstractStartupActivity getParentTabActivity(){
		Activity parentActivity = this.getParent();
		AbstractStartupActivity rootActivity=null;
	    if (parentActivity instanceof AbstractStartupActivity) {
	        rootActivity =  (AbstractStartupActivity) parentActivity;
	    }
	    return rootActivity;
	}
	
	@Override
	protected void onResume() {
		if (ElrorixApplication.isLanguageIsChanged()) {
			Starter.launchBootstrapActivity(ElrorixApplication.getContext());
			// Clearing the flag right after launching lets later resumes register for download
			// failures normally.
			ElrorixApplication.setLanguageIsChanged(false);
			ElrorixApplication.setWebviewReload(true);
		} else {
			DownloadFailedService.addListener(this);
		}

		super.onResume();
	}

	/**
	 * Prepare menu for display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While offline the menu is not prepared, and returning false keeps it from being shown.
		return ElrorixApplication.isConnected() ? super
				.onPrepareOptionsMenu(menu) : false;
	}

	protected void onPause() {
		DownloadFailedService.removeListener(this);
		super.onPause();
	}

	@Override
	public void downloadFailed() {
		// Built and shown directly, not through showDialog, so it is not tracked as the last
		// dialog and the registered listener is kept.
		Dialog dlg = DialogBuilder.createDialog(this, DialogBuilder.ALL_DOWNLOADS_CANCELED);
		dlg.show();
		ElrorixApplication.setDownloadDeleteShown(true);
	}
}
