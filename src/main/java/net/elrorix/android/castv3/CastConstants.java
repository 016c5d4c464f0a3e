/*
 * Holds the Cast receiver application ids and the message namespace, read from string resources
 * through the application context, plus the class name of the expanded-controller activity. The
 * values are fixed when the class is first loaded, so that context must already be available by
 * then.
 */
package net.elrorix.android.castv3;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.view.CastPlayerActivity;

public class CastConstants {

	public static final String CONTROLLER_ACTIVITY_CLASSNAME =
			CastPlayerActivity.class.getName();
	public static final String CAST_APP_NAME = ElrorixApplication.getContext().getResources().getString(R.string.cast_app_id);
	public static final String DEV_CAST_APP_NAME = ElrorixApplication.getContext().getResources().getString(R.string.cast_app_dev_id);
	public static final String CAST_NAMESPACE = ElrorixApplication.getContext().getResources().getString(R.string.cast_namespace);
}
