/*
 * Callback interface with one no-argument method signalling download progress.
 */
package net.elrorix.android.util;

public interface DownloadProgressListener {

    public void progressUpdate();
}
