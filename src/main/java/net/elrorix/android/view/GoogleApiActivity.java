/*
 * A base activity that ties a Google API client to the activity lifecycle. onCreate builds the
 * client, with this activity as both the connection callback and the failure callback. onStart
 * connects it when Play Services are available, onResume reconnects it and onStop disconnects it.
 * The callbacks only log, and subclasses reach the client through getGoogleApiClient.
 */
package net.elrorix.android.view;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.common.ElrorixActivity;

/**
 * Manages common Google API-client services connection logic. For connection
 * lifecycle see GoogleApiClient.
 */
public abstract class GoogleApiActivity extends ElrorixActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleApiClient = GooglePlusHelper.getGoogleApiClient(this, this, this);
    }

    @Override
    protected void onResume() {
        ElrorixLogger.d("FlxGPlus", className + ".onResume: reconnect");
        super.onResume();
        if (googleApiClient != null) {
            // onResume follows onStart, so a fresh start connects and then at once reconnects.
            googleApiClient.reconnect();
        }
    }

    @Override
    protected void onStart() {
        ElrorixLogger.d("FlxGPlus", className + ".onStart: connect");
        super.onStart();
        if (GooglePlusHelper.isGooglePlayServicesAvailable()) {
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        } else {
            // Without Play Services no connect is attempted, and the helper is left to prompt for
            // an update.
            GooglePlusHelper.checkGooglePlayServicesUpdateRequired(this);
        }
    }

    /*
     * Disconnect Google API
     */
    @Override
    protected void onStop() {
        ElrorixLogger.d("FlxGPlus", className + ".onStop: disconnect");
        super.onStop();
        // The disconnect is skipped when the client never connected, for example when Play
        // Services were missing in onStart.
        if ((googleApiClient != null) && (googleApiClient.isConnected())) {
            googleApiClient.disconnect();
            ElrorixLogger.d("FlxGPlus", className + ".disconnect");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        ElrorixLogger.d("FlxGPlus", className + ".onConnected: " + connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        ElrorixLogger.d("FlxGPlus", className + ".onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        ElrorixLogger.d("FlxGPlus", className + ".onConnectionFailed: " + result);
    }
}
