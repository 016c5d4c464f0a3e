/*
 * Keeps download state in step with external storage. When a media scan finishes, it removes
 * failed downloads, notifies listeners with code 2 and resets the shown flag. When storage is
 * unmounted, it runs the failed-download update at most once per cycle, guarded by that flag, and
 * always notifies listeners.
 */
package net.elrorix.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.util.DownloadFailedService;
import net.elrorix.android.util.utils.ElrorixLogger;

public class DriveBrodcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "FlxMain";

	public void onReceive(Context context, Intent intent) {
		ElrorixLogger.d(LOG_TAG,
				"DriveBrodcastReceiver.onReceive: intent action="
						+ intent.getAction());
		if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
			ElrorixLogger.d(LOG_TAG,
					"DriveBrodcastReceiver.onReceive: action mounted");

			ElrorixApplication.removeFailedDownloads();

			/* Update download listener */
			DownloadUpdateService.updateListeners(2);

			ElrorixApplication.setDownloadDeleteShown(false);

		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
			ElrorixLogger.d(LOG_TAG,
					"DriveBrodcastReceiver.onReceive: action Unmounted");
			// The flag limits the failed-download update to once until the next finished media
			// scan clears it.
			if (!ElrorixApplication.isDownloadDeleteShown()) {
				DownloadFailedService.update();
				ElrorixApplication.setDownloadDeleteShown(true);
			}
			/* Update download listener */
			DownloadUpdateService.updateListeners(2);
		}
	}
}
