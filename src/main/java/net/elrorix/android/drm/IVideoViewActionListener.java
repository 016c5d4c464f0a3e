/*
 * Callbacks for pause, resume and time-bar seek changes carrying an int secs value.
 */
package net.elrorix.android.drm;

public interface IVideoViewActionListener {
    public void onPause();
    public void onResume();
    public void onTimeBarSeekChanged(int secs);
}
