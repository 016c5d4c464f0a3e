/*
 * Builds the landing screen with the redeem, sign-in, register, Facebook and Google buttons and a
 * footer of Terms and Privacy links. The inflated layout sits inside a FrameLayout that the
 * fragment keeps. A configuration change swaps the layout inside that FrameLayout and runs initUI
 * again. initUI localizes the texts, binds the legal links and builds a new ElrorixLoginUtils.
 * That object takes over the sign-in buttons, Google API callbacks and activity results. Redeem
 * button visibility is recomputed in initUI, onResume and the client-country callback, because the
 * allowed country can change while the screen is shown.
 */
package net.elrorix.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.GoogleApiFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.widget.LinkEnabledTextView;
import net.elrorix.android.view.widget.TextLinkClickListener;

public class LandingPageFragment extends GoogleApiFragment
		implements View.OnClickListener, TextLinkClickListener, ElrorixApplication.ClientCountryListenerInterface {

	private Button button_start;
	private Button button_sign_in;
	private Button button_facebook_login;
	private Button new_toflixster;
	private FrameLayout frameLayout;
	/**
	 * Set to true here but never read by the code in this class.
	 */
	private boolean showUseElrorixTicketDialog = true;
	private LinkEnabledTextView linkedLegalLinks;
	private ElrorixLoginUtils loginUtils;

	/**
	 * Every message first dismisses the shared dialog. Only what == LOGIN_COMPLETE also reloads the
	 * startup page.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogBuilder.dismissDialog();
			if (msg.what == ElrorixLoginUtils.LOGIN_COMPLETE) {
				AbstractStartupActivity.getInstance().reloadStartupPage();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// getView() returns this wrapper, so initUI's findViewById calls search whichever layout
		// is currently inside it. onConfigurationChanged can then replace that layout without
		// replacing the fragment's root view.
		frameLayout = new FrameLayout(getActivity());
		View view = inflater.inflate(getViewId(), container, false);
		// Registering here lets onClientCountryChanged update the redeem button when the detected
		// country changes.
		ElrorixApplication.addClientCountryListener(this);
		frameLayout.addView(view);
		return frameLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		initUI();
	}

	/**
	 * Runs after onViewCreated and again after every configuration change. Each run finds the
	 * views again and replaces loginUtils. Every button is optional and checked for null, but
	 * resetVersionText needs the layout to contain version_number.
	 */
	public void initUI() {
		View v = getView();

		resetVersionText();

		// Hide start button if user is in unsupported country
		button_start = (Button) v.findViewById(R.id.button_start);
		if (button_start != null) {
			button_start.setText(Localizer.get(KEYS.REDEEM_REDEEMBTN));
			button_start.setOnClickListener(this);
			if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
				button_start.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the button keeps its space and the layout does
				// not shift when the country later allows redeeming.
				button_start.setVisibility(View.INVISIBLE);
			}
		}

		button_sign_in = (Button) v.findViewById(R.id.button_sign_in);
		if (button_sign_in != null) {
			button_sign_in.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
		}

		button_facebook_login = (Button) v.findViewById(R.id.button_fb_login);
		Button googleSignInButton = (Button) v.findViewById(R.id.google_sign_in_button);

		new_toflixster = (Button) v.findViewById(R.id.button_register);
		if (new_toflixster != null) {
			new_toflixster.setText(Localizer.get(KEYS.HEADER_REGISTER));
		}

		// bind hyperlinked Facebook & Google Terms & Privacy
		linkedLegalLinks = (LinkEnabledTextView) v.findViewById(R.id.linked_legal_links);
		if (linkedLegalLinks != null) {
			String text = Localizer.get(KEYS.FOOTER_SOCIAL_TERMS);
			if (StringHelper.isEmpty(text)) {
				// An empty social-terms string falls back to the Facebook/Google footer text.
				text = Localizer.get(KEYS.FOOTER_FACEBOOK_GOOGLE);
			}
			linkedLegalLinks.setTextColor(getResources().getColor(R.color.elrorix_login_page_button_text_color));
			linkedLegalLinks.setLinkTextColor(getResources().getColor(R.color.elrorix_text_blue));
			// Text without the %terms placeholder is matched against the localized Terms and
			// Privacy labels, each wrapped in parentheses, and clicks go to this fragment's
			// onTextLinkClick. Text with placeholders is handled by the anonymous listener below.
			if (!text.contains("%terms")) {
				List<String> textLinks = new ArrayList<String>();
				textLinks.add("(" + Localizer.get(KEYS.FOOTER_TERMS) + ")");
				textLinks.add("(" + Localizer.get(KEYS.FOOTER_PRIVACY) + ")");
				linkedLegalLinks.setCheckPatterns(textLinks);
				linkedLegalLinks.gatherLinksForText(text);
				linkedLegalLinks.setOnTextLinkClickListener(this);
			} else {
				final List<String> variableArray = new ArrayList<>();
				variableArray.add("%terms");
				variableArray.add("%privacy");

				// The returned map goes from the clicked link text to the placeholder it replaced.
				// For example, a click on the text shown for %terms looks up "%terms".
				final HashMap<String, String> variableMap = linkedLegalLinks.gatherLinksForNewFormattedText(text, variableArray);

				linkedLegalLinks.setOnTextLinkClickListener(new TextLinkClickListener() {
					@Override
					public void onTextLinkClick(View textView, String clickedString) {
						String variable = variableMap.get(clickedString);
						if (variableArray.contains(variable)) {
							if (ElrorixApplication.isConnected()) {
								// variableArray.get(0) is "%terms", so %terms opens the terms URL
								// and %privacy opens the privacy URL.
								String url = variable.equals(variableArray.get(0)) ? ElrorixAPI.getTermsUrl() : ElrorixAPI.getPrivacyUrl();
								Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
								webViewIntent.putExtra("FLIX_URL", url);
								webViewIntent.putExtra("ZOOM_TAG", true);
								// CLEAR_TOP reuses a WebViewActivity already in the task and drops
								// the activities above it, instead of stacking another copy.
								webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(webViewIntent);
							} else {
								DialogBuilder.showNoInternetDialog(getActivity());
							}
						}
					}
				});
			}

			//manually set the clickable movement method to allow clickable links
			MovementMethod movementMethod = linkedLegalLinks.getMovementMethod();
			// Without LinkMovementMethod the link spans do not react to touches. It is only
			// installed when no LinkMovementMethod is set and the view allows clickable links.
			if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
					&& linkedLegalLinks.getLinksClickable()) {
				linkedLegalLinks.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		// The login buttons are handed to ElrorixLoginUtils, which handles their login flows. Any
		// of them may be null if the layout lacks it.
		loginUtils = new ElrorixLoginUtils(this, button_sign_in, button_facebook_login, new_toflixster, googleSignInButton, getGoogleApiClient(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Logs in with fixed credentials on a Worker thread and only does so when no user is logged
	 * in. Its outcome goes through mHandler, which only reloads the startup page for
	 * LOGIN_COMPLETE.
	 */
	private void loginTestUser() {
		if (!ElrorixApplication.isLoggedin()) {
			mLoadingDialog = new ProgressDialog(this.getActivity());
			mLoadingDialog.show();
			Worker.execute(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					final User user = UserDao.login("test.user@mail.example","PASSWORD_PLACEHOLDER", true);
					return  (user != null && user.getUser_id() != null && user
									.getUser_id().length() > 0) ? true : false;
				}
			}, new ResultListenerOnUI<Boolean>() {

				@Override
				public void onResultOnUI(Boolean result) {
					GAnalytics.trackEvent("Login", "Success", ElrorixApplication.getCurrentUserEmail());
					mHandler.sendEmptyMessage(ElrorixLoginUtils.LOGIN_COMPLETE);
					mLoadingDialog.dismiss();
				}

				@Override
				public <E extends Exception> void onExceptionOnUI(E ex) {

					// Error code "DC_106" sends US_ELRORIX_USER_LOGIN_FLOW, which mHandler only
					// answers by dismissing the dialog. Any other exception goes to
					// ExceptionHandler.
					if (ex instanceof DaoException &&
							((DaoException)ex).getErrorCodeString()!=null &&
							((DaoException)ex).getErrorCodeString().equals("DC_106")
						){
						mHandler.sendEmptyMessage(ElrorixLoginUtils.US_ELRORIX_USER_LOGIN_FLOW);
					} else {
						ExceptionHandler.handleException(ex,
								LandingPageFragment.this.getActivity(), null);
					}
					mLoadingDialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		// Compares the click against the bare localized labels, without the parentheses used as
		// check patterns.
		if (clickedString.equals(Localizer.get(KEYS.FOOTER_TERMS)) || clickedString
				.equals(Localizer.get(KEYS.FOOTER_PRIVACY))) {
			if (ElrorixApplication.isConnected()) {
				String url = clickedString.equals(Localizer.get(KEYS.FOOTER_TERMS)) ? ElrorixAPI
						.getTermsUrl() : ElrorixAPI.getPrivacyUrl();
				Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
				webViewIntent.putExtra("FLIX_URL", url);
				webViewIntent.putExtra("ZOOM_TAG", true);
				webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(webViewIntent);
			} else {
				DialogBuilder.showNoInternetDialog(getActivity());
			}
		}
	}

	/**
	 * Subclasses can override this to inflate a different layout, both in onCreateView and after a
	 * configuration change.
	 */
	protected int getViewId() {
		return R.layout.landing_page;
	}

	@Override
	public void onResume() {
		super.onResume();
		AbstractStartupActivity.getInstance().resetMenuItems();

		// Done again here because the version text may have changed while the fragment was paused.
		resetVersionText();

		//Hide start button if user is in unsupported country
		if (button_start != null) {
			if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
				button_start.setVisibility(View.VISIBLE);
			} else {
				button_start.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClientCountryChanged() {
		// The callback may arrive off the UI thread, so the change is posted to it. A detached
		// fragment has no activity and is skipped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hide start button if user is in unsupported country
					if (button_start != null) {
						if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
							button_start.setVisibility(View.VISIBLE);
						} else {
							button_start.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Drops the old layout and inflates one for the new configuration. The wrapper keeps its
		// place as the fragment's root, and initUI then binds the new views.
		frameLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(getViewId(), null);
		frameLayout.addView(view);
		initUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void resetVersionText() {
		TextView versionLbl = (TextView) getView().findViewById(R.id.version_number);
		versionLbl.setText(ElrorixApplication.getVersionText());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only button_start has this fragment as its click listener. The other buttons are wired
		// by ElrorixLoginUtils.
		case R.id.button_start:
			AbstractStartupActivity.getInstance().loadRedemptionTab();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ElrorixLoginUtils gets the first chance at each result. Request code 32665 goes to the
		// Facebook object only when loginUtils does not consume it. Nothing is handled before
		// initUI has created loginUtils.
		if (loginUtils != null) {
			if (!loginUtils.handleActivityResult(requestCode, resultCode, data)) {
				switch (requestCode) {
					case 32665:
						ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
						break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Dismissed before pausing so the shared dialog is not left attached to a screen that is
		// leaving.
		DialogBuilder.dismissDialog();
		super.onPause();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		super.onConnectionFailed(connectionResult);
		// These Google API callbacks rely on initUI having created loginUtils before the client
		// connects.
		loginUtils.onConnectionFailed(connectionResult);
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		loginUtils.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		super.onConnectionSuspended(cause);
		loginUtils.onConnectionSuspended(cause);
	}
}
