/*
 * A single process-wide background thread: jobs passed to invokeLater run one at a time in the
 * order they were submitted, so a slow job delays every later one.
 */
package net.elrorix.android.util.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs the queued jobs in order.
 */
public final class WorkerThreads {

	private static final WorkerThreads INSTANCE = new WorkerThreads();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private WorkerThreads() {
	}

	public static WorkerThreads instance() {
		return INSTANCE;
	}

	public void invokeLater(Runnable job) {
		executor.execute(job);
	}
}
