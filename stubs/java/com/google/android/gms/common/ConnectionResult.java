// Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient connect.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.GoogleAuthUtil;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** A sign-in is resolved in the account chooser, while the device has an account to choose. */
    public boolean hasResolution() {
        return mErrorCode == SIGN_IN_REQUIRED && GoogleAuthUtil.getSignedInAccount() != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            throw new IntentSender.SendIntentException("No resolution for " + this);
        }
        activity.startActivityForResult(new Intent(activity, AccountChooserActivity.class), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(mErrorCode) + "}";
    }
}
