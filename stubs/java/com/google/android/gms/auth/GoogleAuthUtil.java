// Stand-in for Google Play services' GoogleAuthUtil: the device's one Google account and its token, set by a test or the start command.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static String sAccountName;
    private static String sToken;

    private GoogleAuthUtil() {
    }

    /** Signs the device in as accountName with the given token; null signs it out. */
    public static synchronized void setSignedInAccount(String accountName, String token) {
        sAccountName = accountName;
        sToken = accountName == null ? null : token;
    }

    public static synchronized String getSignedInAccount() {
        return sAccountName;
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (sAccountName == null || !sAccountName.equals(accountName) || sToken == null) {
            throw new IOException("No token for account " + accountName);
        }
        return sToken;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        if (token != null && token.equals(sToken)) {
            sToken = null;
        }
    }
}
