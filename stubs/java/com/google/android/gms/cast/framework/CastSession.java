// Stand-in for Google Play services' CastSession: a connection to the TV running the app's receiver, with its media client.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.IOException;

public class CastSession extends Session {
    private final CastDevice mDevice;
    private final GoogleApiClient mClient;
    private RemoteMediaClient mRemoteMediaClient;

    /** Connects to the device, launches (or joins) the receiver app and reports to the manager. */
    CastSession(Context context, CastDevice device, final String applicationId, final SessionManager manager) {
        mDevice = device;
        mClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, Cast.CastOptions.builder(device, new Cast.Listener() {
                }).build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Cast.CastApi.launchApplication(mClient, applicationId).setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        if (result.getStatus().isSuccess()) {
                                            mRemoteMediaClient = new RemoteMediaClient(mClient, new RemoteMediaPlayer());
                                            manager.onSessionStarted(CastSession.this, result.getSessionId());
                                        } else {
                                            manager.onSessionStartFailed(CastSession.this, result.getStatus().getStatusCode());
                                        }
                                    }
                                });
                    }

                    // Suspension is ignored, so listeners never get onSessionSuspended, unlike
                    // Google Play services, which reports it.
                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        manager.onSessionStartFailed(CastSession.this, result.getErrorCode());
                    }
                })
                .build();
        mClient.connect();
    }

    void end() {
        mClient.disconnect();
        mRemoteMediaClient = null;
    }

    public boolean isConnected() {
        return mRemoteMediaClient != null && mClient.isConnected();
    }

    public CastDevice getCastDevice() {
        return mDevice;
    }

    /** Null until the receiver app runs. */
    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        Cast.CastApi.setMessageReceivedCallbacks(mClient, namespace, callbacks);
    }

    public void sendMessage(String namespace, String message) {
        Cast.CastApi.sendMessage(mClient, namespace, message);
    }
}
