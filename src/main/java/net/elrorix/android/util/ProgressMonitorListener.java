/*
 * Callback with a single no-argument update notification.
 */
package net.elrorix.android.util;

public interface ProgressMonitorListener {
    void update();
}
