/*
 * Carries Cast events inside the app through LocalBroadcastManager. Producers call the trigger
 * methods, each of which packs one action and its optional extra into an Intent and broadcasts it.
 * The private receiver matches the action and calls the corresponding method on the one registered
 * CastEventListener. Every get() returns a new instance with its own receiver and listener slot,
 * so a component must unregister through the same instance it registered on. Registration happens
 * only when CastControl.isAvailable() is true, and it immediately replays the current state to the
 * new listener.
 */
package net.elrorix.android.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Wraps around LocalBroadcastManager, registering custom CastEventListeners
 * to receive local Cast broadcasts.
 * 
 * <p>
 * Uses a common BroadcastReceiver for all Cast components to receive and
 * generate local events, as well as an {@link CastEventListener interface}
 * for components to listen to.
 * </p>
 * 
 */
public class CastLocalBroadcaster {
	/**
	 * Each ACTION_ constant is added to the default filter and dispatched by the receiver. Each
	 * EXTRA_ constant is the key the receiver reads for the action listed just above it.
	 */
	public final static String ACTION_CONNECTED = "elrorix.cast.local.ACTION_CONNECTED"; // -> onSessionOpened
	public final static String EXTRA_NEW_SESSION = "elrorix.cast.local.EXTRA_NEW_SESSION";
	public final static String ACTION_CONNECT_FAILED = "elrorix.cast.local.ACTION_CONNECT_FAILED";
	public final static String EXTRA_ERROR_CODE = "elrorix.cast.local.EXTRA_ERROR_CODE";
	public final static String ACTION_SESSION_ENDED = "elrorix.cast.local.ACTION_SESSION_ENDED"; // -> onSessionEnded
	public final static String ACTION_ROUTE_CHANGED = "elrorix.cast.local.ACTION_ROUTE_CHANGED"; // -> onMediaRouteChange
	public final static String EXTRA_ROUTE_AVAILABLE = "elrorix.cast.local.EXTRA_ROUTE_AVAILABLE";
	public final static String ACTION_PLAY_STARTED = "elrorix.cast.local.ACTION_PLAY_STARTED"; // -> onPlayStart
	public final static String ACTION_REFRESH = "elrorix.cast.local.ACTION_REFRESH"; // -> onRefresh
	public final static String ACTION_ERROR = "elrorix.cast.local.ACTION_ERROR";
	public final static String EXTRA_MESSAGE = "elrorix.cast.local.EXTRA_MESSAGE";

	/**
	 * Listener for several potential Cast events.
	 * 
	 */
	public static abstract class CastEventListener {
		/**
		 * Cast session opened.
		 * 
		 * @param isNew  whether this is a new session
		 */
		public void onSessionOpened(boolean isNew) {}
		
		/**
		 * Failed to establish a session or start casting.
		 */
		public void onSessionStartFailed(int statusCode) {}
		
		/**
		 * Cast session ended.
		 */
		public void onSessionEnded() {}
		
		/**
		 * Media route availability has changed.
		 * 
		 * @param isVisible  whether a route is available
		 */
		public void onMediaRouteChange(boolean isVisible) {}
		
		/**
		 * Cast playback has started.
		 */
		public void onPlayStart() {}
		
		/**
		 * Cast state might have changed.
		 */
		public void onRefresh() {}
		
		/**
		 * Cast error message.
		 */
		public void onError(String message) {}
		
		/**
		 * Listener is being unregistered.
		 */
		public void onDetatchEventListener() {}

	}
	
	/**
	 * The single listener this instance dispatches to. While it is null, incoming broadcasts are
	 * ignored.
	 */
	private CastEventListener mEventListener;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Lists the seven actions the receiver handles. It is built once in the constructor and reused
	 * on every registration.
	 */
	private IntentFilter mDefaultIntentFilter;
	
	/**
	 * Shared by every trigger of this instance: it turns each action back into one listener
	 * callback, and an action not listed in the chain is ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && mEventListener != null) {
				if (intent.getAction() != null)
					ElrorixLogger.v("FlxCast", "CastLocalBroadcaster.mBroadcastReceiver.onReceive got action " + intent.getAction());
				if (ACTION_CONNECTED.equals(intent.getAction())) {
					// A missing EXTRA_NEW_SESSION counts as a new session (the default is true).
					boolean isNew = intent.getBooleanExtra(EXTRA_NEW_SESSION, true);
					mEventListener.onSessionOpened(isNew);
				}
				else if (ACTION_CONNECT_FAILED.equals(intent.getAction())) {
					// A missing error code reaches the listener as 0.
					int statusCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
					mEventListener.onSessionStartFailed(statusCode);
				}
				else if (ACTION_PLAY_STARTED.equals(intent.getAction())) {
					mEventListener.onPlayStart();
				}
				else if (ACTION_SESSION_ENDED.equals(intent.getAction())) {
					mEventListener.onSessionEnded();
				}
				else if (ACTION_ROUTE_CHANGED.equals(intent.getAction())) {
					// A missing availability flag reads as false, meaning no route is visible.
					boolean isVisible = intent.getBooleanExtra(EXTRA_ROUTE_AVAILABLE, false);
					mEventListener.onMediaRouteChange(isVisible);
				}
				else if (ACTION_REFRESH.equals(intent.getAction())) {
					mEventListener.onRefresh();
				}
				else if (ACTION_ERROR.equals(intent.getAction())) {
					// The message is passed on as received, so it is null when the sender put no
					// EXTRA_MESSAGE in the intent.
					String message = intent.getStringExtra(EXTRA_MESSAGE);
					mEventListener.onError(message);
				}
			}
		}
	};
	
	private CastLocalBroadcaster(Context context) {
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
		mDefaultIntentFilter = new IntentFilter();
		mDefaultIntentFilter.addAction(ACTION_CONNECTED);
		mDefaultIntentFilter.addAction(ACTION_CONNECT_FAILED);
		mDefaultIntentFilter.addAction(ACTION_SESSION_ENDED);
		mDefaultIntentFilter.addAction(ACTION_ROUTE_CHANGED);
		mDefaultIntentFilter.addAction(ACTION_PLAY_STARTED);
		mDefaultIntentFilter.addAction(ACTION_REFRESH);
		mDefaultIntentFilter.addAction(ACTION_ERROR);
	}
	
	/**
	 * This is not a singleton, because each call builds a separate broadcaster with its own
	 * receiver.
	 */
	public static CastLocalBroadcaster get(Context context) {
		return new CastLocalBroadcaster(context);
	}
		
	/**
	 * For example, triggerSessionOpened(false) sends ACTION_CONNECTED with
	 * EXTRA_NEW_SESSION=false, and a registered listener receives onSessionOpened(false).
	 */
	public void triggerSessionOpened(boolean isNew) {
		Intent i = new Intent(ACTION_CONNECTED);
		i.putExtra(EXTRA_NEW_SESSION, isNew);
		mBroadcastManager.sendBroadcast(i);
	}
	
	public void triggerSessionStartFailed(int errorCode) {
		Intent i = new Intent(ACTION_CONNECT_FAILED);
		i.putExtra(EXTRA_ERROR_CODE, errorCode);
		mBroadcastManager.sendBroadcast(i);
	}
	
	public void triggerSessionEnded() {
		Intent i = new Intent(ACTION_SESSION_ENDED);
		mBroadcastManager.sendBroadcast(i);
	}

	public void triggerMediaRouteChange(boolean routeAvailable) {
		Intent i = new Intent(ACTION_ROUTE_CHANGED);
		i.putExtra(EXTRA_ROUTE_AVAILABLE, routeAvailable);
		mBroadcastManager.sendBroadcast(i);
	}
	
	public void triggerPlayStart() {
		Intent i = new Intent(ACTION_PLAY_STARTED);
		mBroadcastManager.sendBroadcast(i);
	}
	
	
	public void triggerRefresh() {
		Intent i = new Intent(ACTION_REFRESH);
		mBroadcastManager.sendBroadcast(i);
	}
	
	public void triggerError(String message) {
		Intent i = new Intent(ACTION_ERROR);
		i.putExtra(EXTRA_MESSAGE, message);
		mBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Runs in this order: store the listener, register the receiver, report onSessionOpened(false)
	 * if the Cast application is already running (that open event was sent earlier), then call
	 * onRefresh so the listener catches up at once. Passing null clears the slot without
	 * registering. When Cast is unavailable, nothing is stored.
	 */
	public void registerEventListener(CastEventListener listener) {
		ElrorixLogger.d("FlxCast", "CastLocalBroadcaster.registerEventListener");
		if (CastControl.isAvailable()) {
			mEventListener = listener;
			if (listener != null) {
				mBroadcastManager.registerReceiver(mBroadcastReceiver, mDefaultIntentFilter);
				if (ElrorixApplication.getCastControl().isApplicationRunning()) {
					listener.onSessionOpened(false);
				}
				listener.onRefresh();
			}
		}
	}
	
	/**
	 * The outgoing listener receives onDetatchEventListener before the slot is cleared and the
	 * receiver is removed. Like registration, this does nothing when Cast is unavailable.
	 */
	public void unregisterEventListener() {
		ElrorixLogger.d("FlxCast", "CastLocalBroadcaster.unregisterEventListener");
		if (CastControl.isAvailable()) {
			if (mEventListener != null) {
				mEventListener.onDetatchEventListener();
			}
			mEventListener = null;
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

}
