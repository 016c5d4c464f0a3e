// Stand-in for Google Play services' Cast (v2 API): launching a receiver app on the TV, its messages and volume.
package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final Api API = new Api();

    private Cast() {
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** Told of the receiver app's changes; the stand-in TV's app neither stops on its own nor reports status. */
    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            // The device and listener are dropped, so nulls pass and no Listener call ever comes;
            // Play services' builder rejects a null device or listener.
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public static final class ApplicationConnectionResult {
        private final Status mStatus;
        private final ApplicationMetadata mMetadata;
        private final boolean mWasLaunched;
        private final String mSessionId;

        ApplicationConnectionResult(Status status, ApplicationMetadata metadata, boolean wasLaunched, String sessionId) {
            mStatus = status;
            mMetadata = metadata;
            mWasLaunched = wasLaunched;
            mSessionId = sessionId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public ApplicationMetadata getApplicationMetadata() {
            return mMetadata;
        }

        public boolean getWasLaunched() {
            return mWasLaunched;
        }

        public String getSessionId() {
            return mSessionId;
        }
    }

    /** The TV: one receiver app runs at a time, and stays running (same session) until another is launched. */
    public static final class CastApi {
        private static String sRunningAppId;
        private static String sSessionId;
        private static int sSessionCount;
        private static double sVolume = 1.0;

        private CastApi() {
        }

        public static synchronized PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            checkConnected(client);
            // Every launch succeeds at once, whatever the id, while Play services gives the result
            // later and fails it when the TV cannot start the app. Launching the running app again
            // keeps its session: A gives session-1, A again gives session-1 with wasLaunched
            // false, then B gives session-2.
            boolean launched = !applicationId.equals(sRunningAppId);
            if (launched) {
                sRunningAppId = applicationId;
                sSessionId = "session-" + (++sSessionCount);
            }
            return new PendingResult<>(new ApplicationConnectionResult(new Status(ConnectionResult.SUCCESS),
                    new ApplicationMetadata(applicationId), launched, sSessionId));
        }

        /** Status text is set by receiver app code, which the stand-in TV does not run. */
        public static String getApplicationStatus(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }

        /** The stand-in TV runs no receiver app code, so no message ever arrives on a namespace. */
        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException {
            checkConnected(client);
        }

        /** Delivered to the receiver app, which the stand-in TV does not run: nothing answers. */
        public static void sendMessage(GoogleApiClient client, String namespace, String message) {
            checkConnected(client);
        }

        public static synchronized double getVolume(GoogleApiClient client) {
            checkConnected(client);
            return sVolume;
        }

        public static synchronized void setVolume(GoogleApiClient client, double volume) throws IOException {
            checkConnected(client);
            sVolume = Math.max(0.0, Math.min(1.0, volume));
        }
    }
}
