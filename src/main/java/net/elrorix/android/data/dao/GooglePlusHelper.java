/*
 * Holds static helpers for Google sign-in through Google Play services. They build the OAuth scope
 * strings used when asking for tokens, create a GoogleApiClient wired to the Plus API, and check
 * whether Play services is usable. Both availability checks query the application context from
 * ElrorixApplication, not the caller's context.
 */
package net.elrorix.android.data.dao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.util.Arrays;
import java.util.List;

import net.elrorix.android.ElrorixApplication;

public class GooglePlusHelper {
	private static final String GOOGLE_API_SERVER_CLIENT_ID_RC = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Request codes for results coming back to an Activity; G_PLUS_SIGN_IN is also the request
	 * code given to the Play services error dialog.
	 */
	public static final int G_PLUS_SIGN_IN = 7865;
	public static final int G_PLUS_USER_RECOVERABLE_AUTH = 7866;

	private static final List<String> SCOPES = Arrays.asList(
		"https://www.googleapis.com/auth/plus.login", // to plus link
		"https://www.googleapis.com/auth/userinfo.email"); // to email access

    /**
     * Joins the scopes with spaces behind an oauth2: prefix, giving the form "oauth2:" followed by
     * the first scope, a space and the second scope.
     */
    public static final String ACCESS_TOKEN_SCOPES = String.format("oauth2:%s", TextUtils.join(" ", SCOPES));

	/**
	 * Puts the server client id into an audience:server:client_id: string, the scope form used to
	 * ask for a token meant for that server.
	 */
	public static final String getOauthScopes() {
		return String.format("audience:server:client_id:%s", GOOGLE_API_SERVER_CLIENT_ID_RC);
	}

	public static GoogleApiClient getGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
		GoogleApiClient.OnConnectionFailedListener listener) {
		// The client is only built, not connected; the caller must connect it and receives the
		// outcome through the given callbacks and listener.
		return new GoogleApiClient.Builder(context).addConnectionCallbacks(callbacks).
			addOnConnectionFailedListener(listener).addApi(Plus.API).
			addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	public static boolean isGooglePlayServicesAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ElrorixApplication.getContext());
		if (errorCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	public static void checkGooglePlayServicesUpdateRequired(Activity activity) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ElrorixApplication.getContext());
		// Only a disabled service or one needing an update shows a dialog; any other non-success
		// code, such as a missing service, returns without showing anything.
		if (errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			Dialog d = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, G_PLUS_SIGN_IN);
			if (!d.isShowing()) {
				d.show();
			}
		}
	}

}
