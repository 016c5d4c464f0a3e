/*
 * Adapts ResultListener for UI code. Each callback posts a Runnable to the main thread, where
 * subclasses handle results in onResultOnUI and failures in onExceptionOnUI.
 */
package net.elrorix.android.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Hands the result or the exception on to the main thread, through a Handler on the main Looper.
 */
public abstract class ResultListenerOnUI<T> extends ResultListener<T> {

	@Override
	public void onResult(final T result) {
		// post returns at once, so the worker thread never waits on the UI, and posted callbacks
		// run in posting order.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onResultOnUI(result);
			}
		});
	}

	@Override
	public <E extends Exception> void onException(final E exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onExceptionOnUI(exception);
			}
		});
	}

	public abstract void onResultOnUI(T result);

	/**
	 * Only logs; listeners that show the error override it.
	 */
	public <E extends Exception> void onExceptionOnUI(E exception) {
		ElrorixLogger.w("FlxMain", "ResultListenerOnUI.onExceptionOnUI", exception);
	}
}
