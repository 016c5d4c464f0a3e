/*
 * Lets a user ask for a password reset by email. onStart looks up and localizes the views, and the
 * submit button starts disabled. Each text change enables it only for a non-empty address that
 * passes validation. A tap checks the address again, shows a progress dialog and asks UserDao for
 * the reset. Success or failure arrives as a message on requestResultHandler, which closes the
 * dialog, sets that code as the activity result and finishes.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorix.video.R;

import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.PaswordValidator;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

public class ForgotPasswordActivity extends ElrorixActivity implements View.OnClickListener, TextWatcher {

	// view component fields
    private EditText emailBox;
    private Button submitButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        ElrorixLogger.d("FlxMain", className + ".onCreate");
		setContentView(R.layout.forgot_password);
	}
	/*
	 * Bind all UI elements and their localization strings, section by
	 * section.
	 */
	@Override
	protected void onStart() {
	    super.onStart();

		// title
		TextView headerText = (TextView) findViewById(R.id.forgot_password_header);
		if (headerText != null) {
			headerText.setText(Localizer.get(KEYS.LOGIN_FORGOTPASSWD));
		}

		// message 1
		TextView m1 = (TextView) findViewById(R.id.forgot_password_text_1);
		if (m1 != null) {
			m1.setText(Localizer.get(KEYS.LOGIN_FORGOTPASSWD_MSG1));
		}

		// email TextView
		TextView emailText = (TextView) findViewById(R.id.forgot_password_email_text);
		if (emailText != null) {
            emailText.setText(Localizer.get(KEYS.EMAIL_ADDRESS));
		}

		// emailBox EditText
		emailBox = (EditText) findViewById(R.id.forgot_password_email_addr);
		if (emailBox != null) {
			emailBox.setHint(Localizer.get(KEYS.LOGIN_EMAIL));
			emailBox.addTextChangedListener(this);
		}

		// message 2
		TextView m2 = (TextView) findViewById(R.id.forgot_password_text_2);
		if (m2 != null) {
			m2.setText(Localizer.get(KEYS.LOGIN_FORGOTPASSWD_MSG2));
		}

		// submit button
		submitButton = (Button) findViewById(R.id.forgot_password_submit_btn);
		if (submitButton != null) {
			submitButton.setText(Localizer.get(KEYS.LOGIN_FORGOT_PASSWORD_RECOVER_BTN));
			submitButton.setOnClickListener(this);
			// Stays disabled until onTextChanged sees a valid address, so an empty box cannot be
			// submitted.
			submitButton.setEnabled(false);
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.forgot_password_submit_btn:
			if (emailBox != null) {
				String email = emailBox.getText().toString();
				// An address that fails this check only shows a short warning toast and sends no
				// request.
				if (PaswordValidator.validateEmail(email)) {
					DialogBuilder.showProgressDialog(this);
					UserDao.resetUserPassword(email,
							new ResultListener<Boolean>() {
								@Override
								public void onResult(Boolean result) {
									// TRUE maps to RESULT_OK and FALSE to RESULT_CANCELED. The
									// code goes through the handler instead of finishing here, so
									// the close-and-finish step runs on the handler's thread.
									requestResultHandler
											.sendEmptyMessage(result == true ? Activity.RESULT_OK
                                                    : Activity.RESULT_CANCELED);
								}

								@Override
								public <E extends Exception> void onException(E e) {
                                    // Any exception is reported as RESULT_CANCELED, so the caller
                                    // gets the same code as for a refused reset.
                                    requestResultHandler.sendEmptyMessage(Activity.RESULT_CANCELED);
								}
							});
				} else {
					CharSequence text = Localizer.get(KEYS.WARNING_EDIT_EMAIL);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(this, text, duration);
					toast.show();
				}
			}
			break;
		}
	}

	/*
	 * Once the request is done, close the dialog and finish with the result
	 */
	final protected Handler requestResultHandler = new Handler() {

		// The handler is built while the activity is constructed on the main thread, so it is
		// bound to the main looper. This method therefore runs there, whatever thread the reset
		// listener calls back on.
		@Override
		public void handleMessage(Message msg) {
			DialogBuilder.dismissDialog();

			// msg.what holds the result code picked by the listener, for example RESULT_OK after a
			// successful reset.
			setResult(msg.what);
			finish();
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if ((submitButton != null) && (emailBox != null)) {
			String email = emailBox.getText().toString();
			// Clearing the box always disables the button, because an empty string fails the
			// isEmpty check before validation runs.
			submitButton.setEnabled(!StringHelper.isEmpty(email) && PaswordValidator.validateEmail(email));
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
}
