/*
 * Collects an email and password and signs the user in on a Worker thread. Results go through
 * mHandler, which sets the activity result and closes the screen. onStart finds every view and
 * builds a new ElrorixLoginUtils, keeping the previous login flow type. A configuration change
 * calls setContentView and onStart again while keeping the typed text. When a LoginDialogListener
 * is set, the sign-in button hands the raw text to it instead of logging in here. A consent screen
 * that returns RESULT_OK during an email login makes onActivityResult repeat the login with
 * consents accepted.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.LoginDialogListener;
import net.elrorix.android.util.PaswordValidator;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Email/password login screen that also hosts Facebook and Google sign-in through
 * ElrorixLoginUtils. It returns the entered credentials to its caller as the activity result.
 */
public class LoginDialogView extends GoogleApiActivity implements View.OnClickListener {

	private Button button_sign_up;
	private Button login;

	private Button forgot_password;

	private Button button_facebook_login;

	private TextView newElrorixTextView;
	private EditText user;
	private EditText password;
	/**
	 * When set, onClick passes the untrimmed field text to it and does no login of its own.
	 */
	LoginDialogListener listener;
	/**
	 * Request code for ForgotPasswordActivity. A RESULT_OK reply shows the thank-you text in
	 * onActivityResult.
	 */
	public static final int REQUEST_FORGOT_PW = 130;
	private ElrorixLoginUtils loginUtils;

	/**
	 * Stops a second login from starting while one is running. It is cleared on a result, on an
	 * exception, and on the offline branch.
	 */
	private boolean isLoggingIn = false;

	/**
	 * validateSignInFields is given this handler. The message's NOT_VALID_FIELD string becomes the
	 * text of an info dialog with an empty title.
	 */
	private final Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			DialogBuilder.showInfoDialog(LoginDialogView.this, "", message.getData().getString("NOT_VALID_FIELD"));
		}
	};

	/**
	 * Results LOGIN_COMPLETE and US_ELRORIX_USER_LOGIN_FLOW both carry the trimmed username and
	 * password, and go to the parent activity when embedded in one. LOGIN_COMPLETE reports
	 * DISPLAY_UV_LINKING instead of RESULT_OK when getUvLinkPrompt() is true.
	 * SHOW_FANDANGO_CONSENTS only launches the consent splash screen and keeps this activity open.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogBuilder.dismissDialog();
			// Built for every message, including SHOW_FANDANGO_CONSENTS, which does not use it.
			Intent data = new Intent();
			data.putExtra("username",  user.getText().toString().trim());
			data.putExtra("password",  password.getText().toString().trim());
			switch (msg.what) {
				case ElrorixLoginUtils.LOGIN_COMPLETE:
					int resultCode = ElrorixApplication.getUvLinkPrompt()
							? ElrorixLoginUtils.DISPLAY_UV_LINKING : RESULT_OK;
					if( getParent() == null){
						setResult(resultCode, data);
					} else {
						getParent().setResult(resultCode, data);
					}
					finish();
					break;
				case ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW:
					if( getParent() == null){
						setResult(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW, data);
					} else {
						getParent().setResult(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW, data);
					}
					finish();
					break;
				case ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS:
					Starter.launchConsentSplashScreen(LoginDialogView.this);
					break;
				default:
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElrorixLogger.d("FlxMain", className + ".onCreate");
		setContentView(R.layout.login_dialog);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart may run many times, from the lifecycle and from modifyUIAccordingToOrientation,
		// so every lookup and text setup here must be safe to repeat.
		TextView view = (TextView) findViewById(R.id.login_text);
		if (view != null) {
			view.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
		}

		button_facebook_login = (Button) findViewById(R.id.button_fb_login);
		if (button_facebook_login != null) {
			button_facebook_login.setText(Localizer.get(KEYS.FACEBOOK_CONNECT_SHORT_2));
		}

		newElrorixTextView = (TextView) findViewById(R.id.new_to_elrorix_text);
		if (newElrorixTextView != null) {
			newElrorixTextView.setText(Localizer.get(KEYS.REDEEM_CREATEACCOUNT));
		}

		Button googleSignInButton = (Button) findViewById(R.id.google_sign_in_button);

		view = (TextView) findViewById(R.id.login_to_elrorix_text);

		user = (EditText) findViewById(R.id.editText_user);
		if (user != null) {
			user.setHint(Localizer.get(KEYS.LOGIN_EMAIL));
		}

		password = (EditText) findViewById(R.id.editText_password);
		if (password != null) {
			password.setHint(Localizer.get(KEYS.LOGIN_PASSWD));
			// Replaces whatever typeface the layout gives the password field.
			password.setTypeface(Typeface.DEFAULT);
		}

		login = (Button) findViewById(R.id.button_sign_in);
		if (login != null) {
			login.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
			login.setOnClickListener(this);
		}

		button_sign_up = (Button) findViewById(R.id.button_sign_up);
		if (button_sign_up != null) {
			button_sign_up.setText(Localizer.get(KEYS.HEADER_REGISTER));
			// After every layout pass, the "new to Elrorix" label takes the sign-up button's
			// visibility, whatever changed it.
			button_sign_up.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				 @Override
				 public void onGlobalLayout() {
				 if (newElrorixTextView != null) {
					 newElrorixTextView.setVisibility(button_sign_up.getVisibility());
					 } }
					 });
		}

		forgot_password = (Button) findViewById(R.id.button_forgot_password);
		if (forgot_password != null) {
			forgot_password.setText(Localizer.get(KEYS.LOGIN_FORGOTPASSWD));
			forgot_password.setOnClickListener(this);
		}

		// The old loginUtils is destroyed, but its flow type is carried over. For example, an
		// EMAIL flow chosen before a rotation survives, so a later consent result still retries
		// the email login.
		ElrorixLoginUtils.LoginFlowType flowType = null;
		if (loginUtils != null) {
			flowType = loginUtils.getLoginFlowType();
			loginUtils.onDestroy();
		}
		// The email sign-in button is wired to this activity's onClick, so ElrorixLoginUtils
		// receives null in that slot.
		loginUtils = new ElrorixLoginUtils(this, null, button_facebook_login, button_sign_up, googleSignInButton, getGoogleApiClient(), null);
		if (flowType != null) {
			loginUtils.setLoginFlowType(flowType);
		}
	}

	@Override
	public void onDestroy() {
		// Relies on onStart having created loginUtils.
		loginUtils.onDestroy();
		super.onDestroy();
	}

	public void setLoginDialogListener(LoginDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_sign_in:
				if (listener != null) {
					listener.onLoginCompleted(user.getText().toString(), password.getText().toString());
				} else {
					// loginUser trims both values itself, so the raw text is passed.
					loginUser(user.getText().toString(), password.getText().toString());
				}
				break;

			case R.id.button_forgot_password:
				if (ElrorixApplication.isConnected()){
					Intent intent = new Intent(this, ForgotPasswordActivity.class);
					startActivityForResult(intent, REQUEST_FORGOT_PW);
				} else {
					DialogBuilder.showNoInternetDialog(this);
				}
			break;

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		modifyUIAccordingToOrientation(newConfig.orientation);
	}

	/**
	 * setContentView discards the current widgets. The typed text is saved first, onStart finds
	 * the new views and rebuilds loginUtils, and then the text is put back.
	 */
	private void modifyUIAccordingToOrientation(int orientation){
		String userTxt = user.getText().toString();
		String passwordTxt = password.getText().toString();
		setContentView(R.layout.login_dialog);
		onStart();
		user.setText(userTxt);
		password.setText(passwordTxt);
	}

	public void loginUser(String username, String password) {
		loginUser(username, password, false);
	}

	/**
	 * onActivityResult passes consentsAccepted = true after request SHOW_FANDANGO_CONSENTS returns
	 * RESULT_OK during an email login.
	 */
	public void loginUser(String username, String password, boolean consentsAccepted) {
		GAnalytics.trackEvent("Authentication", "Attempt", username);
		loginUtils.setLoginFlowType(ElrorixLoginUtils.LoginFlowType.EMAIL);
		// A null value becomes an empty string, so the validator sees an empty field rather than
		// null.
		final String trimmedUsername;
		if (username != null) {
			trimmedUsername = username.trim();
		} else {
			trimmedUsername = "";
		}
		final String trimmedPassword;
		if (password != null) {
			trimmedPassword = password.trim();
		} else {
			trimmedPassword = "";
		}
		// Validation runs before the isLoggingIn check. A second tap during a login can still show
		// a field error but cannot start another request.
		if (PaswordValidator.validateSignInFields(getApplicationContext(), errorHandler, trimmedUsername,
								trimmedPassword) &&
				!isLoggingIn) {
			if (ElrorixApplication.isConnected()) {
				isLoggingIn = true;
				DialogBuilder.showProgressDialog(this);
				final String fUsername = trimmedUsername;
				final String fPassword = trimmedPassword;
				// The Callable runs off the UI thread. The listener callbacks run on the UI
				// thread, which is why they can touch dialogs and isLoggingIn directly.
				Worker.execute(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						final User user = UserDao.login(fUsername, fPassword, consentsAccepted);
						// Success means a non-null user with a non-empty user id.
						return (user != null && user.getUser_id() != null && user
										.getUser_id().length() > 0) ? true : false;
					}
				}, new ResultListenerOnUI<Boolean>() {
					@Override
					public void onResultOnUI(Boolean result) {
						isLoggingIn = false;
						if (result != null && result) {
							GAnalytics.trackEvent("Login", "Success", ElrorixApplication.getCurrentUserEmail());
							mHandler.sendEmptyMessage(ElrorixLoginUtils.LOGIN_COMPLETE);
						} else {
							// A false or null result only dismisses the progress dialog and leaves
							// the screen open without a message.
							DialogBuilder.dismissDialog();
						}
					}

					@Override
					public <E extends Exception> void onExceptionOnUI(E ex) {
						// A DaoException with code "DC_106" closes the screen with result
						// US_ELRORIX_USER_LOGIN_FLOW. Any other exception goes to ExceptionHandler
						// and the screen stays open.
						if (ex instanceof DaoException &&
								((DaoException)ex).getErrorCodeString()!=null &&
								((DaoException)ex).getErrorCodeString().equals("DC_106")
							){
							mHandler.sendEmptyMessage(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW);
						} else {
							ExceptionHandler.handleException(ex,
									LoginDialogView.this, null);
						}
						isLoggingIn = false;
					}
				});
			} else {
				// No network: a numbered dialog is shown and no request is made.
				DialogBuilder.showDialog(1000000900, this);
				isLoggingIn = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (loginUtils != null) {
			// For results loginUtils does not consume: SHOW_FANDANGO_CONSENTS retries the email
			// login with consents accepted, a successful forgot-password flow shows the thank-you
			// text, and 32665 is forwarded to the Facebook callback.
			if (!loginUtils.handleActivityResult(requestCode, resultCode, data)) {
				switch (requestCode) {
					case ElrorixLoginUtils.SHOW_FANDANGO_CONSENTS:
						// Only an email login is retried, using the current field text. Other
						// flows leave the consent result to loginUtils.
						if(loginUtils.getLoginFlowType() == ElrorixLoginUtils.LoginFlowType.EMAIL && resultCode == RESULT_OK) {
							loginUser(user.getText().toString(), password.getText().toString(), true);
						}
						break;
					case REQUEST_FORGOT_PW:
						if (resultCode == RESULT_OK){
							DialogBuilder.showInfoDialog(this, "", Localizer.get(KEYS.FORGOT_PASSWORD_THANKYOU1) + "\n" + Localizer.get(KEYS.FORGOT_PASSWORD_THANKYOU2));
						}
						break;
					case 32665:
						ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
						break;
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// These Google API callbacks are forwarded to loginUtils without calling super. They rely
		// on onStart having created it.
		loginUtils.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		loginUtils.onConnectionSuspended(cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		loginUtils.onConnectionFailed(connectionResult);
	}
}
