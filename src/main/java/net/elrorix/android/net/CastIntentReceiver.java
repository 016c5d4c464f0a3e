/*
 * Extends the Cast framework's media intent receiver so that the toggle-playback action and
 * unrecognised actions only write a debug log, while media-button intents still get the
 * framework's default handling.
 */
package net.elrorix.android.net;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

import net.elrorix.android.util.utils.ElrorixLogger;

public class CastIntentReceiver extends MediaIntentReceiver {
    /**
     * This override does not call the superclass, so a toggle intent produces only this log entry.
     */
    @Override
    protected void onReceiveActionTogglePlayback(Session currentSession) {
        String LOG_TAG = "this";
        ElrorixLogger.d(LOG_TAG, LOG_TAG);
    }

    @Override
    protected void onReceiveActionMediaButton(Session currentSession, Intent intent) {
        super.onReceiveActionMediaButton(currentSession, intent);
    }

    @Override
    protected void onReceiveOtherAction(String action, Intent intent) {
        String LOG_TAG = "this";
        ElrorixLogger.d(LOG_TAG, LOG_TAG);
    }

    /**
     * The framework's own receive handling runs first, and the log line is written only after it
     * has returned.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String LOG_TAG = "this";
        ElrorixLogger.d(LOG_TAG, LOG_TAG);
    }
}
