// Stand-in for Google Play services' MediaIntentReceiver: applies media-control intents to the current cast session.
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;

public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Session session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
            onReceiveActionTogglePlayback(session);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            onReceiveActionMediaButton(session, intent);
        } else {
            // Stop casting, skip and seek actions end up here and are dropped by default, unlike
            // Google Play services, which handles them itself.
            onReceiveOtherAction(action, intent);
        }
    }

    protected void onReceiveActionTogglePlayback(Session currentSession) {
        togglePlayback(currentSession);
    }

    protected void onReceiveActionMediaButton(Session currentSession, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayback(currentSession);
        }
    }

    protected void onReceiveOtherAction(String action, Intent intent) {
    }

    private static void togglePlayback(Session session) {
        RemoteMediaClient client = session instanceof CastSession ? ((CastSession) session).getRemoteMediaClient() : null;
        if (client == null) {
            return;
        }
        if (client.isPlaying()) {
            client.pause();
        } else {
            client.play();
        }
    }
}
