/*
 * Shows the redemption confirmation page to a user who is not logged in, localizes its labels, and
 * hands the sign-in, Facebook, Google and register buttons to an ElrorixLoginUtils instance. When
 * login finishes, loginFinishedHandler re-posts a message to itself that asks shouldGoToWebView
 * what comes next. The response code then picks between consuming the token and opening a linking
 * or repermission web view. onActivityResult first lets loginUtils claim a result and only routes
 * unclaimed request codes through its own switch. The Google API callbacks are forwarded to
 * loginUtils after the superclass sees them, so onViewCreated must have built loginUtils before
 * any of them arrive.
 */
package net.elrorix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.GoogleApiActivity;
import net.elrorix.android.view.RedemptionFlowActivity;

public class RedemptionConfirmationLoginFragment extends RedemptionConfirmationFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Created in onViewCreated. onActivityResult and the three Google API callbacks dereference
	 * it, so they rely on the view having been created first.
	 */
	private ElrorixLoginUtils loginUtils;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView tv1 = (TextView) view.findViewById(R.id.textView_redeem_text1);
		if (tv1 != null) {
			tv1.setText(Localizer.get(KEYS.REDEEM_SIGNUP_LOGIN));
		}
		TextView tv2 = (TextView) view.findViewById(R.id.textView_redeem_text2);
		if (tv2 != null) {
			tv2.setText(Localizer.get(KEYS.REDEEM_CONFIRM_CONTENT_NOTLOGGEDIN));
		}
		TextView tvLogin = (TextView) view.findViewById(R.id.redeem_confirmation_login_text);
		// The localized login text replaces the layout text only when it is non-empty, so an empty
		// string keeps the layout's own label; the registration text below follows the same rule.
		if (tvLogin != null && !"".equals(Localizer.get(KEYS.REDEEM_LOGIN))) {
			tvLogin.setText(Localizer.get(KEYS.REDEEM_LOGIN));
		}
		TextView tvRegistration = (TextView) view.findViewById(R.id.redeem_confirmation_registration_text);
		if (tvRegistration != null && !"".equals(Localizer.get(KEYS.REDEEM_CREATEACCOUNT))) {
			tvRegistration.setText(Localizer.get(KEYS.REDEEM_CREATEACCOUNT));
		}

		TextView tvFBConnect = (TextView) view.findViewById(R.id.redeem_confirmation_facebook_connect_text);
		if (tvFBConnect != null) {
			tvFBConnect.setText(Localizer.get(KEYS.FACEBOOK_CONNECT));
		}
		TextView tvRedeemOr = (TextView) view.findViewById(R.id.redeem_login_or);
		if (tvRedeemOr != null) {
			tvRedeemOr.setText(Localizer.get(KEYS.GENERAL_OR));
		}

		Button button_sign_in = (Button) view.findViewById(R.id.button_sign_in);
		if (button_sign_in != null) {
			button_sign_in.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
		}

		Button button_facebook_login = (Button) view.findViewById(R.id.button_fb_login);
		if (button_facebook_login != null) {
			button_facebook_login.setText(Localizer.get(KEYS.FACEBOOK_CONNECT_SHORT_2));
		}
		// The Google button gets no localized text here; it is only passed on to loginUtils.
		Button google_sign_in_button = (Button) view.findViewById(R.id.google_sign_in_button);
		Button button_register = (Button) view.findViewById(R.id.button_register);
		if (button_register != null) {
			button_register.setText(Localizer.get(KEYS.HEADER_REGISTER));
		}
		// When the token result carries a JSON response, it is passed to loginUtils as an extra
		// argument; otherwise the shorter constructor is used. Either way controllerInterface must
		// be a GoogleApiActivity, or the cast throws ClassCastException.
		if (tokenResult != null && tokenResult.getJsonResponse() != null) {
			loginUtils = new ElrorixLoginUtils(this, button_sign_in, button_facebook_login, button_register, google_sign_in_button,
					((GoogleApiActivity)controllerInterface).getGoogleApiClient(), loginFinishedHandler, tokenResult.getJsonResponse());
		} else {
			loginUtils = new ElrorixLoginUtils(this, button_sign_in, button_facebook_login, button_register, google_sign_in_button,
					((GoogleApiActivity)controllerInterface).getGoogleApiClient(), loginFinishedHandler);
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * fragment, so every message below is handled on that thread.
	 */
	Handler loginFinishedHandler = new Handler() {
		public void handleMessage(Message msg) {

			boolean checkOfferType = false;

			// When present, msg.obj must be a Boolean and becomes checkOfferType. A null obj
			// leaves it false, and an obj of any other type fails the cast.
			if (msg.obj != null) {
				checkOfferType = (Boolean) msg.obj;
			}
			switch (msg.what) {
			// Message 102 is not acted on directly. It is re-posted as SHOULD_GO_TO_WEBVIEW_TASK
			// with the same flag, so the check runs in a later pass of the message loop.
			case 102:
				// Login finished
				loginFinishedHandler.sendMessage(Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, checkOfferType));
				break;
			case SHOULD_GO_TO_WEBVIEW_TASK:

				shouldGoToWebView(new ResultListener<Integer>() {

					@Override
					public void onResult(Integer responseCode) {

						// A code of -1 goes straight to consuming the token. 1401 and 1403 open
						// web views built from the token's JSON response, and 1403 also passes the
						// distribution country list. Any other code does nothing.
						if (responseCode == -1) {
							m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
						} else if (responseCode == 1401) {
							Starter.launchUVLinkingWebView(RedemptionConfirmationLoginFragment.this, tokenResult.getJsonResponse());
						} else if (responseCode == 1403) {
							Starter.launchRepermissionWebView(RedemptionConfirmationLoginFragment.this, tokenResult.getJsonResponse(),
									tokenResult.getDistributionCountryList());
						}
					}

					@Override
					public <E extends Exception> void onException(E exception) {
						// Only a DaoException whose error code string is UV_40009 closes the
						// current dialog and opens the relink web view. Every other exception goes
						// to ExceptionHandler together with this fragment and its activity.
						if (exception instanceof DaoException && "UV_40009".equals(((DaoException) exception).getErrorCodeString())) {
							ElrorixLogger.d("FlxMain", "RedemptionConfirmationLoginActivity.shouldGoToWebView: UV_40009");
							DialogBuilder.dismissDialog();
							Starter.launchUVRelinkWebViewActivity(RedemptionConfirmationLoginFragment.this);
						} else {
							ExceptionHandler.handleException(exception, getActivity(), RedemptionConfirmationLoginFragment.this);
							exception.printStackTrace();
						}

					}
				}, checkOfferType);

				break;
			}
		}
	};
	
	protected int getViewId() {
		return R.layout.redemption_confirmation_login_page;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// loginUtils sees every result first. When handleActivityResult returns true, the result
		// counts as handled and the switch below is skipped.
		if (!loginUtils.handleActivityResult(requestCode, resultCode, data)) {

			switch (requestCode) {
			case 1401:
				// For request 1401, a logged-in user falls through to the superclass handling.
				// Otherwise RESULT_OK consumes the token, and RESULT_CANCELED depends on the offer
				// type. Any other result code does nothing.
				if (ElrorixApplication.isLoggedin()) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					if (resultCode == Activity.RESULT_OK) {
						m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
					} else if (resultCode == Activity.RESULT_CANCELED) {
						// A DC offer repeats the web-view check with checkOfferType false; any
						// other offer ends the flow with REDEMPTION_DONE.
						if (ValidateTokenResult.OfferType.DC.toString().equals(tokenResult.getOfferType())) {
							m_Eventhandler.sendMessage(Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, false));
						} else {
							controllerInterface.handleFragmentMessage(this, Message.obtain(null, RedemptionFlowActivity.REDEMPTION_DONE, false));
						}

					}
				}
				break;
			case 1403:
				if (resultCode == Activity.RESULT_OK) {
					m_Eventhandler.sendEmptyMessage(START_CONSUME_TOKEN_TASK);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					controllerInterface.handleFragmentMessage(this, Message.obtain(null, RedemptionFlowActivity.REDEMPTION_BACK, false));
				}
				break;
			case 1405:
				// Request 1405 always re-runs the web-view check, this time with checkOfferType
				// true, whatever the result code.
				m_Eventhandler.sendMessage(Message.obtain(null, SHOULD_GO_TO_WEBVIEW_TASK, true));
				break;
			case 32665:
				// Request 32665 goes to the application's Facebook object through
				// authorizeCallback.
				ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Each Google API callback runs the superclass version first and then forwards the same
		// argument to loginUtils.
		super.onConnectionFailed(connectionResult);
		loginUtils.onConnectionFailed(connectionResult);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		loginUtils.onConnected(connectionHint);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		super.onConnectionSuspended(cause);
		loginUtils.onConnectionSuspended(cause);
	}


}
