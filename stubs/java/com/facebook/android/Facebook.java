// Stand-in for Facebook's old Android SDK client: a sign-in service that answers for the one account it is set to.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /** The signed-in account as /me JSON; null when no account is set. */
    private static volatile JSONObject sAccount;

    private String accessToken;

    /**
     * The app id is dropped even when null, while the SDK's constructor throws
     * IllegalArgumentException when no app id is given.
     */
    public Facebook(String appId) {
    }

    /** Set by the start command and tests; a null id signs the account out. */
    public static void setSignedInAccount(String id, String email, String firstName, String lastName) {
        if (id == null) {
            sAccount = null;
            return;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", id);
            me.put("email", email);
            me.put("first_name", firstName);
            me.put("last_name", lastName);
            me.put("name", firstName + " " + lastName);
            sAccount = me;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers at once: a new token for the set account, or an error when none is set. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (sAccount == null) {
            listener.onFacebookError(new FacebookError("No Facebook account is signed in"));
            return;
        }
        accessToken = UUID.randomUUID().toString();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /** authorize answers without a sign-in screen, so there is no result to take in. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        // No expiry is kept, and signing the account out ends every session; the SDK checks only
        // the token and its expiry time.
        return accessToken != null && sAccount != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** Only "/me" is served: the signed-in account's profile JSON. */
    public String request(String graphPath) {
        JSONObject account = sAccount;
        // Failures throw FacebookError at once here, while the SDK's request returns the Graph
        // API's error body, which Util.parseJson then turns into a FacebookError.
        if (accessToken == null || account == null) {
            throw new FacebookError("No valid Facebook session");
        }
        if (!"/me".equals(graphPath)) {
            throw new FacebookError("Unsupported request: " + graphPath);
        }
        return account.toString();
    }
}
