/*
 * Runs Callables on one shared thread pool and routes each outcome to a ResultListener.
 */
package net.elrorix.android.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Runs tasks on a shared pool of background threads.
 */
public final class Worker {

	/**
	 * A cached pool creates threads as needed and reuses idle ones, so there is no bound on
	 * concurrent tasks.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private Worker() {
	}

	/**
	 * Calls the task off the calling thread and hands its result, or the exception it threw, to
	 * the listener; a null listener drops both.
	 */
	public static <T> void execute(final Callable<T> task, final ResultListener<T> listener) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = task.call();
				} catch (Exception e) {
					if (listener != null) {
						listener.onException(e);
					} else {
						ElrorixLogger.w("FlxMain", "Worker task failed", e);
					}
					// Returning here keeps onResult from also being called after a failure.
					return;
				}
				// With a null listener, a result is dropped silently, while a failure is logged
				// above.
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
	}
}
