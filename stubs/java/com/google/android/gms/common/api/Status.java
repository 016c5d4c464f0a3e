// Stand-in for Google Play services' Status: the status code of a call's result.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        // Only the SUCCESS code counts here, whereas the library's isSuccess also accepts negative
        // codes such as SUCCESS_CACHE.
        return mStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{" + GooglePlayServicesUtil.getErrorString(mStatusCode) + "}";
    }
}
