// Stand-in for Facebook's old Android SDK error: a sign-in or request failure.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
