/*
 * Shows one notification under a fixed id. Callers set the icon, title and text, and optionally
 * auto-cancel and a tap intent; displayNewNotification then builds the notification from those
 * fields. Each display replaces the notification with the same id, so one instance can be changed
 * and shown again.
 */
package net.elrorix.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.elrorix.android.ElrorixApplication;

/**
 * Builds and shows a status-bar notification under one id; showing again replaces it.
 */
public class NotificationHelper {
	/**
	 * Channel used on Android O and later; CHANNEL_NAME is the label users see in system settings.
	 */
	private static final String CHANNEL_ID = "downloads";
	private static final String CHANNEL_NAME = "Downloads";

	private final Context context;
	private final int notificationId;
	private int iconRes;
	private String title;
	private String text;
	private boolean autoCancel;
	private PendingIntent clickIntent;

	public NotificationHelper(Context context, int notificationId) {
		this.context = context;
		this.notificationId = notificationId;
	}

	public void setSimpleNotification(int iconRes, String title, String text) {
		this.iconRes = iconRes;
		this.title = title;
		this.text = text;
	}

	public void setAutoCancel(boolean autoCancel) {
		this.autoCancel = autoCancel;
	}

	/**
	 * Tapping the notification starts the activity of intent.
	 */
	public void setNotificationClick(Intent intent) {
		// notificationId is the request code and FLAG_UPDATE_CURRENT is set, so a later intent for
		// the same id replaces the extras of the earlier one. FLAG_IMMUTABLE stops the receiver
		// from filling in the intent.
		clickIntent = PendingIntent.getActivity(context(), notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void displayNewNotification() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not change it, so repeating this on
			// every display keeps the first settings.
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context(), CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context());
		}
		// setWhen takes the display time, so a replaced notification shows the latest time.
		builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setAutoCancel(autoCancel)
				.setWhen(System.currentTimeMillis());
		if (clickIntent != null) {
			builder.setContentIntent(clickIntent);
		}
		// The same id replaces the earlier notification instead of adding a second one.
		manager.notify(notificationId, builder.build());
	}

	/**
	 * A helper made when its owner's class loads may have been given no context yet; the
	 * application's is used then.
	 */
	private Context context() {
		return context != null ? context : ElrorixApplication.getContext();
	}
}
