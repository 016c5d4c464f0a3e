/*
 * Callback interface with one no-argument method signalling a failed download.
 */
package net.elrorix.android.util;

public interface DownloadFailedListener {

    public void downloadFailed();
}
