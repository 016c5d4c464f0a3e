// Stand-in for Google Play services' GoogleAuthUtil: the device's one Google account and its token, set by a test or the start command, and the account chosen for this app.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static String sAccountName;
    private static String sToken;
    private static String sPersonId;
    private static String sChosenAccount;

    private GoogleAuthUtil() {
    }

    /** Signs the device in as accountName with the given token; null signs it out. */
    public static synchronized void setSignedInAccount(String accountName, String token) {
        setSignedInAccount(accountName, accountName, token);
    }

    /** Same, with the Google profile id that Plus reports for the account. */
    public static synchronized void setSignedInAccount(String accountName, String personId, String token) {
        sAccountName = accountName;
        sPersonId = personId;
        sToken = accountName == null ? null : token;
        sChosenAccount = null;
    }

    /** The device account the person chose for this app in the account chooser; null before a choice. */
    public static synchronized String getChosenAccount() {
        return sChosenAccount;
    }

    public static synchronized void setChosenAccount(String accountName) {
        sChosenAccount = accountName;
    }

    public static synchronized String getSignedInPersonId() {
        return sAccountName == null ? null : sPersonId;
    }

    public static synchronized String getSignedInAccount() {
        return sAccountName;
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        // Any thread may call this, while Play services' getToken throws IllegalStateException on
        // the main thread. An unknown account or a cleared token fails with IOException here.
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
