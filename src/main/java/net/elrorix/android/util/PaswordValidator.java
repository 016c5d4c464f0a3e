/*
 * Checks sign-in input on the device. validateEmail tests an address against the platform's email
 * pattern. validateSignInFields checks the email, then the password, and sends the first problem
 * to a handler as a localized text.
 */
package net.elrorix.android.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.utils.StringHelper;

/**
 * Checks of sign-in form fields before anything is sent to the server.
 */
public final class PaswordValidator {
	/** Bundle key of the text that errorHandler shows. */
	private static final String NOT_VALID_FIELD = "NOT_VALID_FIELD";

	private PaswordValidator() {
	}

	public static boolean validateEmail(String email) {
		// null and "" are rejected before matching. matches() needs the whole string to fit, so an
		// address with a trailing space fails.
		return !StringHelper.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return true when both fields are usable; otherwise errorHandler gets a message whose data
	 *         holds the text to show under NOT_VALID_FIELD
	 */
	public static boolean validateSignInFields(Context context, Handler errorHandler, String email, String password) {
		String error = null;
		// The email is checked first: a bad email reports only its own message, even when the
		// password is empty too.
		if (!validateEmail(email)) {
			error = Localizer.get(KEYS.USER_PASS_INCORRECT_DC_100);
		} else if (StringHelper.isEmpty(password)) {
			error = Localizer.get(KEYS.HINT_FORM_PASSWORD);
		}
		if (error == null) {
			return true;
		}
		// Message.obtain with the handler makes it the target, so sendToTarget delivers the
		// message on the handler's thread.
		Message message = Message.obtain(errorHandler);
		Bundle data = new Bundle();
		data.putString(NOT_VALID_FIELD, error);
		message.setData(data);
		message.sendToTarget();
		return false;
	}
}
