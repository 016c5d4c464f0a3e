// Stand-in for Conviva's LivePass playback analytics: hands out session ids and reports nothing.
package com.conviva;

import android.content.Context;

import java.util.Map;

public final class LivePass {
    private static int nextSessionId = 0;

    public static void init(String customerKey, Context context) {
    }

    public static void initWithSettings(String customerKey, Map<String, Object> settings, Context context) {
    }

    public static void toggleTraces(boolean on) {
    }

    public static synchronized int createSession(Object streamer, ConvivaContentInfo info, Map<String, Object> options) {
        return nextSessionId++;
    }

    public static void sendEvent(String name, Map<String, Object> attributes) {
    }

    public static void cleanupSession(int sessionId) {
    }

    public static void playerPaused(int sessionId, boolean paused) {
    }
}
