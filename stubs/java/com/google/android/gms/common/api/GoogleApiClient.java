// Stand-in for Google Play services' GoogleApiClient: connects to the stand-in services on the main thread's next turn.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        /**
         * The context is dropped here and may be null, whereas the library's Builder requires a
         * non-null context.
         */
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * The options are dropped and only the service is recorded, whereas the library hands the
         * options to that service.
         */
        public Builder addApi(Api api, Object options) {
            return addApi(api);
        }

        /** The stand-in grants every scope with the sign-in itself. */
        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            // This builds even when no API was added, whereas the library's build refuses a
            // builder with an empty API list.
            return new GoogleApiClient(this);
        }
    }

    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingConnect;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApis = new ArrayList<>(builder.mApis);
        mCallbacks = new ArrayList<>(builder.mCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    public void connect() {
        if (mConnected || mPendingConnect != null) {
            return;
        }
        mPendingConnect = new Runnable() {
            @Override
            public void run() {
                mPendingConnect = null;
                finishConnect();
            }
        };
        mHandler.post(mPendingConnect);
    }

    private void finishConnect() {
        for (Api api : mApis) {
            if (!api.canConnect()) {
                // The failure carries only the SIGN_IN_REQUIRED code and no resolution, whereas
                // the library's result for this code holds a PendingIntent that starts sign-in.
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                    listener.onConnectionFailed(result);
                }
                return;
            }
        }
        mConnected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        if (mPendingConnect != null) {
            mHandler.removeCallbacks(mPendingConnect);
            mPendingConnect = null;
        }
        mConnected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mPendingConnect != null;
    }
}
