/*
 * Broadcasts download events to a static list of DownloadListeners: callers register with
 * addDownloadListener, and updateListeners maps an event code to the matching callback on each
 * listener in registration order.
 */
package net.elrorix.android.data.downloadupdate;

import java.util.LinkedList;

import net.elrorix.android.util.utils.ElrorixLogger;

public class DownloadUpdateService {
	public static final int DOWNLOAD_CANCEL = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_FAILED = 3;
	public static final int DOWNLOAD_DELETE = 4;
	public static final int DOWNLOAD_START = 5;
	/**
	 * Duplicates are allowed, so a listener added twice is called twice per event; remove drops
	 * only one occurrence.
	 */
	private static LinkedList<DownloadListener> listeners = new LinkedList<DownloadListener>();
	public static void addDownloadListener(DownloadListener l) {
		ElrorixLogger.d("FlxMain", "DownloadUpdateService.addDownloadListener: " + l.getClass().getSimpleName() + " " + l.hashCode() );
		listeners.add(l);
	}
	public static void removeDownloadListener(DownloadListener l) {
		ElrorixLogger.d("FlxMain", "DownloadUpdateService.removeDownloadListener: " + l.getClass().getSimpleName() + " " + l.hashCode() );
		listeners.remove(l);
	}
	public static void updateListeners(int updateType) {
		for (DownloadListener l: listeners) {
			// A code outside 1 to 5 triggers no callback.
			switch (updateType) {
			case DOWNLOAD_CANCEL:
				l.downloadHasCancelled();
				break;
			case DOWNLOAD_COMPLETE:
				l.downloadHasFinished();
				break;
			case DOWNLOAD_FAILED:
				l.downloadHasFailed();
				// a failed download is also reported as deleted
			case DOWNLOAD_DELETE:
				l.downloadHasDeleted();
				break;
			case DOWNLOAD_START:
				l.downloadHasStarted();
				break;
			}
		}
	}	
}
