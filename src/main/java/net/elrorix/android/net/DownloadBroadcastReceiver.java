/*
 * Reacts to three system broadcasts. A locale change refreshes localization, but only while the
 * app is running. A click on a download-manager notification relaunches the bootstrap flow. A
 * finished download is post-processed: the file path is resolved, the file may be moved to the SD
 * card, the locker entry is found through the rights id stored for the task, a notification and
 * toast are shown, completion is reported to the server when online, the local downloading record
 * is dropped and download listeners are notified. Listeners get code 2 after a completed download
 * and code 3 when the download manager reports failure.
 */
package net.elrorix.android.net;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elrorix.video.R;

import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.DownloadDAO;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.database.DrmDownloadInfoDataSource;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.NotificationHelper;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "FlxDownload";
	/**
	 * All receiver instances share this one helper, built from the application context when the
	 * class loads.
	 */
	private static final NotificationHelper notificationHelper = new NotificationHelper(
			ElrorixApplication.getContext(), 1);

	public void onReceive(Context context, Intent intent) {
		ElrorixLogger.d(LOG_TAG,
				"DownloadBroadcastReceiver.onReceive: intent action="
						+ intent.getAction());

		if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())
				&& ElrorixApplication.isElrorixIsRunning()) {
			ElrorixApplication.setLanguageIsChanged(true);
			ElrorixApplication.setLocalization();
		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED
				.equals(intent.getAction())) {
			Starter.launchBootStrapActivityFromDownload(context);
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
				.getAction())) {
			// The id falls back to 0 when the broadcast carries no download id, and that value is
			// then looked up like any real one.
			long downloadManagerTaskId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			ElrorixLogger
					.d(LOG_TAG,
							"DownloadBroadcastReceiver.onReceive: Download finished. download id="
									+ downloadManagerTaskId);

			try {
				// A DownloadFailException from this lookup or from any later step in the try lands
				// in the catch block, which clears the downloading record and sends listener code
				// 3.
				final String dest = DownloadHelper
						.queryDownloadManagerForFile(downloadManagerTaskId);
				// This stays true unless an SD-card move is started, because the move's callback
				// then sends the listener update itself.
				boolean bShouldUpdateListeners = true;

				// move the file to the SD card if it was downloaded by this app
				if (dest != null && dest.contains("com.elrorix.video")
						&& ElrorixApplication
								.isFilmDownloading(downloadManagerTaskId)
						&& DownloadHelper.shouldMoveDownloadtoSDCard(dest)) {
					// The result callback and the exception callback both send code 2, so
					// listeners hear once the move ends, whether or not it succeeded.
					DownloadHelper.moveDownloadedFileToSDCard(dest,
							new ResultListener<String>() {
								@Override
								public void onResult(String result) {
									DownloadUpdateService.updateListeners(2);
								}

								@Override
								public <E extends Exception> void onException(
										E e) {
									DownloadUpdateService.updateListeners(2);
								}

							});
					// listeners are updated once the move has finished
					bShouldUpdateListeners = false;
				}

				ContentLocker locker = null;
				String filmName = "";
				// The value stored for the task id serves as a rights id, not as a display name;
				// the display name comes from the locker.
				String rightsId = ElrorixApplication
						.getDownloadingFilmName(downloadManagerTaskId);
				locker = ContentDataSource.getContentLockerByRightsId(rightsId,
						ElrorixApplication.getUserID());
				// With no locker, filmName stays empty, so the notification, the server update,
				// the record cleanup and the listener update below are all skipped.
				if (null != locker) {
					filmName = locker.getName();
				}

				// If the film name is not empty, show notification and toast
				if (!StringHelper.isEmpty(filmName)) {

					// The text is the localized toast string, a space, then the film name; the
					// same text is used for the notification and the toast.
					String textToast = Localizer
							.get(KEYS.ANDROID_DOWNLOAD_TOAST)
							+ " "
							+ filmName;

					// Add Film name to download complete notification
					notificationHelper.setSimpleNotification(
							R.drawable.ic_stat_notify_popcorn, filmName,
							textToast);
					notificationHelper.setAutoCancel(true);
					// A tap opens the intent from getDownloadNotificationClickIntent, which
					// carries the locker's content id in its data URI.
					notificationHelper
							.setNotificationClick(getDownloadNotificationClickIntent(
									context, locker));
					notificationHelper.displayNewNotification();

					Toast.makeText(context, textToast, Toast.LENGTH_LONG)
							.show();

					// Mark download as completed on the server
					if (ElrorixApplication.isConnected()) {
						// These defaults stand if the DRM record cannot be read: an empty
						// downloadId skips the status update, and laspFileName stays null when the
						// record has no lasp value.
						String downloadId = "";
						String laspFileName = null;
						// Any failure here is swallowed and leaves the defaults above in place,
						// including a missing record, which fails at the first getter call.
						try {
							DrmDownloadInfoDataSource drmDownloadDataSource = new DrmDownloadInfoDataSource(
									ElrorixApplication.getContext());
							drmDownloadDataSource.open();
							DrmDownloadInfo ddi = drmDownloadDataSource
									.getDrmDownloadInfo(rightsId);
							if (ddi.getLasp() != null) {
								laspFileName = ddi.getLasp().toString();
							}
							downloadId = ddi.getDownloadId();
							drmDownloadDataSource.close();
						} catch (Exception e) {
						}

						// The server mark is removed even when the DRM lookup failed, in which
						// case the lasp name passed is null.
						ElrorixApplication.removeDownloadingMarkFromServer(
								rightsId, laspFileName);
						if (!StringHelper.isEmpty(downloadId)) {
							DownloadDAO
									.rmhDownloadStatusUpdate(
											downloadId,
											DownloadDAO.RMH_DOWNLOAD_STATUS_UPDATE_COMPLETED);
						}
					}
					// The local downloading record is cleared whether or not the device is online.
					ElrorixApplication
							.deleteFilmFromDownloadings(downloadManagerTaskId);

					/* Update download listener */
					if (bShouldUpdateListeners) {
						// This is skipped while an SD-card move is running, since that move's
						// callback sends the same code.
						DownloadUpdateService.updateListeners(2);
					}
					ElrorixLogger.d(LOG_TAG,
							"DownloadBroadcastReceiver.onReceive: registering "
									+ dest);
				}
			} catch (final DownloadHelper.DownloadFailException e) {

				/* Clear metadata for this download */
				ElrorixApplication
						.deleteFilmFromDownloadings(downloadManagerTaskId);

				/* Update download listener */
				DownloadUpdateService.updateListeners(3);
			}
		}
	}

	private void notifyDownloadComplete(long downloadManagerTaskId,
			Context context, String result) {

	}

	/**
	 * The tap target's activity class depends on whether this app's task is on top. Its data URI
	 * is the base URL plus query parameters; for example, content id 42 and parent rights id P7
	 * give base?contentId=42&parentRightsId=P7. With a null locker the URI is the bare base URL.
	 * The values are concatenated without encoding.
	 */
	private Intent getDownloadNotificationClickIntent(Context context,
			ContentLocker locker) {
		// Opens the main screen when this app is on top, otherwise BootstrapActivity.
		Intent intent = new Intent(context,
				isAppForground(context) ? net.elrorix.android.util.ActivityManager.getFlixterActivity()
						: BootstrapActivity.class);
		String uriString = F.getBaseURL();
		if (locker != null) {
			uriString += "?contentId=" + locker.getContentId();
			if (!StringHelper.isEmpty(locker.getParentRightsId())) {
				uriString += "&parentRightsId=" + locker.getParentRightsId();
			}
		}
		intent.setData(Uri.parse(uriString));
		return intent;
	}

	/**
	 * Only the most recent running task is inspected, and an empty task list is counted as
	 * foreground.
	 */
	public boolean isAppForground(Context mContext) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			// Any other package on top of that task means the app is treated as in the background.
			if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
				return false;
			}
		}
		return true;
	}

}
