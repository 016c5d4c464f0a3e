/*
 * Callbacks that DownloadUpdateService invokes on each registered listener, one per download event
 * code.
 */
package net.elrorix.android.data.downloadupdate;

public interface DownloadListener {
	public abstract void downloadHasCancelled();
	public abstract void downloadHasFailed();
	public abstract void downloadHasFinished();
	public abstract void downloadHasStarted();
	public abstract void downloadHasDeleted();
}
