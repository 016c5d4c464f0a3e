/*
 * Abstract fragment base that owns a Google API client and ties its connection to the fragment
 * lifecycle. The client is built in onViewCreated through GooglePlusHelper, with this fragment as
 * both connection and failure callback. It connects in onStart when Play Services is available,
 * otherwise the helper checks for a required update; it reconnects in onResume and disconnects in
 * onStop if connected. The callbacks only log, and subclasses reach the client through
 * getGoogleApiClient.
 */
package net.elrorix.android.fragment;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.fragment.common.ElrorixFragment;
import net.elrorix.android.util.utils.ElrorixLogger;

public abstract class GoogleApiFragment extends ElrorixFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    /**
     * Returns null until onViewCreated has run.
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        googleApiClient = GooglePlusHelper.getGoogleApiClient(getActivity(), this, this);
    }

    /* Google+ */

    @Override
    public void onResume() {
        ElrorixLogger.d("FlxGPlus", className + ".onResume: reconnect");
        super.onResume();
        if (googleApiClient != null) {
            googleApiClient.reconnect();
        }
    }

    @Override
    public void onStart() {
        ElrorixLogger.d("FlxGPlus", className + ".onStart: connect");
        super.onStart();
        // Without Play Services the client is never connected here, so later callbacks may not
        // arrive.
        if (GooglePlusHelper.isGooglePlayServicesAvailable()) {
              if (googleApiClient != null) {
            	  googleApiClient.connect();
                }
        } else {
            GooglePlusHelper.checkGooglePlayServicesUpdateRequired(getActivity());
        }
        
    }

    @Override
    public void onStop() {
    	ElrorixLogger.d("FlxGPlus", className + ".onStop: disconnect");
		super.onStop();
        // Disconnects only an existing, connected client; a client still connecting is left alone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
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
