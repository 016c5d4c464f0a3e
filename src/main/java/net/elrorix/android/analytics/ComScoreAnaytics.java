/*
 * Wraps the comScore SDK so that every foreground, UX-activity and streaming call first tries a
 * lazy one-time setup. The setup runs only while the application reports a network connection.
 * Until it succeeds, each call is dropped without error. The next call simply tries the setup
 * again.
 */
package net.elrorix.android.analytics;

import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamingTag;

import java.util.HashMap;

import net.elrorix.android.ElrorixApplication;

public class ComScoreAnaytics {
    private static final boolean bActivated = true;

    /**
     * Shared by the outer methods and ElrorixComScoreStreamingTag; it becomes true after the first
     * successful setup and is never reset.
     */
    private static boolean bInitialized = false;

    // ComScore
    private static String clientId = "YOUR_COMSCORE_CLIENT_ID";
    private static String publisherSecret = "YOUR_COMSCORE_PUBLISHER_SECRET";

    public static void initialize() {
        // Both conditions must hold, so on a device that is offline, onEnterForeground and the
        // other methods do nothing and the SDK is configured on the first call made while
        // connected.
        if (!bInitialized && ElrorixApplication.isConnected()) {
            comScore.setAppContext(ElrorixApplication.getContext());
            comScore.setCustomerC2(clientId);
            comScore.setPublisherSecret(publisherSecret);
            comScore.enableAutoUpdate();
            bInitialized = true;
        }
    }

    public static void onEnterForeground() {
        initialize();
        if (bInitialized) {
            comScore.onEnterForeground();
        }
    }

    public static void onExitForeground() {
        initialize();
        if (bInitialized) {
            comScore.onExitForeground();
        }
    }

    public static void onUxActive() {
        initialize();
        if (bInitialized) {
            comScore.onUxActive();
        }
    }

    public static void onUxInactive() {
        initialize();
        if (bInitialized) {
            comScore.onUxInactive();
        }
    }

    /**
     * Streaming tag that applies the same lazy setup, so that playback start and stop reach
     * comScore only once the SDK has been configured.
     */
    public static class ElrorixComScoreStreamingTag extends StreamingTag {

        @Override
        public void playVideoContentPart(HashMap<String, String> labels) {
            ComScoreAnaytics.initialize();
            if (bInitialized) {
                super.playVideoContentPart(labels);
            }
        }

        @Override
        public void stop() {
            ComScoreAnaytics.initialize();
            if (bInitialized) {
                super.stop();
            }
        }
    }
}
