/*
 * A media-route chooser dialog built on the support library's MediaRouteChooserDialog; both
 * constructors pass straight through to the base class. Its only visible change to the base dialog
 * is clearing the left title icon in onCreate.
 */
package net.elrorix.android.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.view.Window;

import net.elrorix.android.drm.WidevinePlayer;

public class ElrorixMediaRouteChooserDialog extends MediaRouteChooserDialog {

	public ElrorixMediaRouteChooserDialog(Context context) {
		super(context);
	}
	
	public ElrorixMediaRouteChooserDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource id 0 clears the left title icon. It runs after super.onCreate so that it
		// overrides the base dialog's setup.
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 0);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getOwnerActivity() instanceof WidevinePlayer) {
			WidevinePlayer parentPlayer = (WidevinePlayer) getOwnerActivity();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (getOwnerActivity() instanceof WidevinePlayer) {
			WidevinePlayer parentPlayer = (WidevinePlayer) getOwnerActivity();
		}
	}

}
