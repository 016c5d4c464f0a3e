/*
 * Keeps a static list of listeners; update calls downloadFailed on each of them, on the caller's
 * thread.
 */
package net.elrorix.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that downloads failed (e.g. their storage was unmounted).
 */
public final class DownloadFailedService {
	private static final List<DownloadFailedListener> sListeners = new ArrayList<DownloadFailedListener>();

	private DownloadFailedService() {
	}

	public static synchronized void addListener(DownloadFailedListener listener) {
		// A listener already present by equals is not added twice, so it is notified once.
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static synchronized void removeListener(DownloadFailedListener listener) {
		sListeners.remove(listener);
	}

	public static void update() {
		List<DownloadFailedListener> listeners;
		synchronized (DownloadFailedService.class) {
			// Copied under the lock and called outside it. A listener may then add or remove
			// listeners from its callback without a ConcurrentModificationException, and no
			// callback holds the lock.
			listeners = new ArrayList<DownloadFailedListener>(sListeners);
		}
		for (DownloadFailedListener listener : listeners) {
			listener.downloadFailed();
		}
	}
}
