/*
 * Login dialog callbacks: entered credentials on completion, or a forgot-password request.
 */
package net.elrorix.android.util;

public interface LoginDialogListener {
    public void onLoginCompleted(String username, String password);

    public void onForgotPassword();
}
