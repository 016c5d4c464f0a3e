/*
 * Turns Cast notification actions and media-button broadcasts into commands on the current Cast
 * remote. onReceive fetches the application's CastControl and its external remote. When there is
 * no remote or the player is idle, it dismisses the notification and stops; otherwise it runs the
 * matching remote command and then asks CastControl to refresh. The static factories build the
 * PendingIntents that reach this receiver: one for each custom action, and one for media buttons
 * sent to a given component.
 */
package net.elrorix.android.cast;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * BroadcastReceiver for Cast control actions and media buttons.
 * 
 * 
 */
public class CastBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Custom action strings. getPendingIntent sets them on explicit intents aimed at this class,
	 * and onReceive compares the incoming action against them.
	 */
	public final static String ACTION_STOP = "elrorix.cast.ACTION_STOP";
	public final static String ACTION_PAUSE = "elrorix.cast.ACTION_PAUSE";
	public final static String ACTION_PLAY = "elrorix.cast.ACTION_PLAY";
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without an action cannot select a command, so it is logged and dropped
		// before any Cast state is touched.
		if (intent == null || intent.getAction() == null) {
			ElrorixLogger.w("FlxCast", "CastBroadcastReceiver.onHandleIntent called with no action");
			return;
		}
		ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent action: " + intent.getAction());
		CastControl mCastControl = ElrorixApplication.getCastControl();
		if (mCastControl == null) {
			ElrorixLogger.w("FlxCast", "CastBroadcastReceiver.onHandleIntent no CastControl");
			return;
		}
		CastControl.CastRemoteControl remote = mCastControl.getExternalRemote(); 
		// With no remote there is nothing to control, so the notification is removed rather than
		// left showing buttons that would do nothing.
		if (remote == null) {
			ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent remote is null");
			mCastControl.dismissNotification();
			return;
		}
		// 1 = idle player state
		if (remote.getPlayerState() == 1) {
			ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent in idle state");
			mCastControl.dismissNotification();
			return;
		}
		if (ACTION_PAUSE.equals(intent.getAction())) {
			ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent ACTION_PAUSE");
			remote.pause();
			mCastControl.refresh();
		}
		else if (ACTION_PLAY.equals(intent.getAction())) {
			ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent ACTION_PLAY");
			remote.play();
			mCastControl.refresh();
		}
		else if (ACTION_STOP.equals(intent.getAction())) {
			ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent ACTION_STOP");
			// Stop disconnects the remote with false as the argument. The refresh that follows,
			// like the ones after play and pause, lets CastControl update after the command.
			remote.disconnect(false);
			mCastControl.refresh();
		}
		else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			// The pressed key arrives as a KeyEvent in the EXTRA_KEY_EVENT extra.
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            ElrorixLogger.d("FlxCast", "CastBroadcastReceiver.onHandleIntent ACTION_MEDIA_BUTTON event: " + event);
            // Only ACTION_DOWN is handled, so one press-and-release pair produces one command
            // instead of two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                	// The play/pause key makes the same remote.pause() call as ACTION_PAUSE.
                	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                		remote.pause();
                		break;
                	case KeyEvent.KEYCODE_MEDIA_STOP:
                		remote.disconnect(false);
                		break;
                	case KeyEvent.KEYCODE_VOLUME_DOWN:
                		remote.volumeDown();
                		break;
                	case KeyEvent.KEYCODE_VOLUME_UP:
                		remote.volumeUp();
                		break;
	            }
                // Refresh runs for every key-down event, including key codes that none of the
                // switch cases match.
                mCastControl.refresh();
            }
		}
	}
	
	private static PendingIntent getPendingIntent(Context context, String action) {
		Intent i = new Intent(context, CastBroadcastReceiver.class);
		i.setAction(action);
		// Every call uses request code 0, so the PendingIntents differ only by action, and each
		// action gets its own. FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
		// before creating a new one.
		return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public static PendingIntent getPlayIntent(Context context) {
		return getPendingIntent(context, ACTION_PLAY);
	}

	public static PendingIntent getPauseIntent(Context context) {
		return getPendingIntent(context, ACTION_PAUSE);
	}
	
	public static PendingIntent getStopIntent(Context context) {
		return getPendingIntent(context, ACTION_STOP);
	}
	
	public static PendingIntent getRemoteIntent(Context context, ComponentName componentName) {
		// An implicit ACTION_MEDIA_BUTTON intent pinned to componentName. With flags 0, an
		// existing matching PendingIntent is reused.
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.setComponent(componentName);
        return PendingIntent.getBroadcast(context, 0, i, 0);
	}
}
