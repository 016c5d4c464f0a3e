/*
 * Listener told which of two login states applies whenever status changes.
 */
package net.elrorix.android.util;

public interface LoginStatusListener {
    public enum LoginStatus {
        USER_LOGGED_IN,
        USER_LOGGED_OUT;
    }

    public void onUserLoggedInStatusChanged(LoginStatus loginstatus);
}
