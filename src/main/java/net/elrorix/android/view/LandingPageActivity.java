/*
 * Shows a landing screen with sign-in, register, Facebook, Google and redeem buttons, a version
 * label and clickable terms and privacy links. The inflated layout sits inside a FrameLayout that
 * this fragment owns, so a configuration change can replace the layout and rerun initUI without
 * changing the fragment's root view. The redeem button is shown only where the client country
 * allows redemption, and that check runs again on resume and on country-change callbacks. Login
 * work and the Google API connection callbacks are handed to an ElrorixLoginUtils instance built
 * in initUI.
 */
package net.elrorix.android.view;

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

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.fragment.GoogleApiFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.widget.LinkEnabledTextView;
import net.elrorix.android.view.widget.TextLinkClickListener;

public class LandingPageActivity extends GoogleApiFragment implements View.OnClickListener,
		TextLinkClickListener, ElrorixApplication.ClientCountryListenerInterface {

	private boolean showUseElrorixTicketDialog = true;
	private Button button_sign_in;
	private Button button_start;
	private Button button_facebook_login;
	private Button new_toflixster;
	private LinkEnabledTextView linkedLegalLinks;
	private ElrorixLoginUtils loginUtils;
	/**
	 * Root view returned to the framework; onConfigurationChanged empties and refills it, so
	 * getView() keeps returning this same container.
	 */
	private FrameLayout frameLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		frameLayout = new FrameLayout(getActivity());
		int view = getViewId();
		View v = inflater.inflate(view, container, false);
		// Registers this fragment for country callbacks on every onCreateView, so
		// onClientCountryChanged can change button_start's visibility later.
		ElrorixApplication.addClientCountryListener(this);
		frameLayout.addView(v);
		return frameLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initUI must run here and not in onCreateView because it reads getView(), which is only
		// set after onCreateView returns.
		initUI();
	}

	/**
	 * Looks up every widget in the current view and rebinds the fields, so after re-inflation they
	 * point at the new widgets. It also builds a new loginUtils each call. Only button_start and
	 * linkedLegalLinks are null-checked; the other buttons must exist in the layout.
	 */
	public void initUI() {
		View v = getView();
		resetVersionText();
		button_start = (Button) v.findViewById(R.id.button_start);
		if (button_start != null) {
			button_start.setText(Localizer.get(KEYS.REDEEM_REDEEMBTN));
			button_start.setOnClickListener(this);
			if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
				button_start.setVisibility(View.VISIBLE);
			} else {
				button_start.setVisibility(View.INVISIBLE);
			}
		}
		button_sign_in = (Button) v.findViewById(R.id.button_sign_in);
		button_sign_in.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
		button_facebook_login = (Button) v.findViewById(R.id.button_fb_login);
		Button google_sign_in_button = (Button)v.findViewById(R.id.google_sign_in_button);
		new_toflixster = (Button) v.findViewById(R.id.button_register);
		new_toflixster.setText(Localizer.get(KEYS.HEADER_REGISTER));
		linkedLegalLinks = (LinkEnabledTextView) v.findViewById(R.id.linked_legal_links);

		if (linkedLegalLinks != null) {
			String fullText = Localizer.get(KEYS.FOOTER_SOCIAL_TERMS);
			// Falls back to the older footer text when the social terms text is empty.
			if (StringHelper.isEmpty(fullText)) {
				fullText = Localizer.get(KEYS.FOOTER_FACEBOOK_GOOGLE);
			}

			linkedLegalLinks.setTextColor(getResources().getColor(
					R.color.elrorix_login_page_button_text_color));
			linkedLegalLinks.setLinkTextColor(getResources().getColor(R.color.elrorix_text_blue));

			// this handles link text in the old formatted strings
			if (!fullText.contains("%terms")) {
				// we dont need to show the full FB/google dark text, just the
				// terms and privacy links
				List<String> textLinks = new ArrayList<String>();
				StringBuilder sb = new StringBuilder();

				sb.append("(");
				sb.append(Localizer.get(KEYS.FOOTER_TERMS));
				sb.append(")");
				textLinks.add(sb.toString());
				sb = new StringBuilder();

				sb.append("(");
				sb.append(Localizer.get(KEYS.FOOTER_PRIVACY));
				sb.append(")");
				textLinks.add(sb.toString());

				linkedLegalLinks.setCheckPatterns(textLinks);
				linkedLegalLinks.gatherLinksForText(fullText);
				linkedLegalLinks.setOnTextLinkClickListener(this);
			} else { // this handles new formatted link text
				// New format: the helper maps each clickable piece of text to its placeholder. The
				// listener looks that placeholder up, and the order of this list matters because
				// index 0 selects the terms URL.
				final List<String> variableArray = new ArrayList<String>();
				variableArray.add("%terms");
				variableArray.add("%privacy");
				final HashMap<String, String> variableMap = linkedLegalLinks
						.gatherLinksForNewFormattedText(fullText, variableArray);

				// set listener for text link,
				linkedLegalLinks.setOnTextLinkClickListener(new TextLinkClickListener() {

					@Override
					public void onTextLinkClick(View textView, String clickedString) {
						String variable = variableMap.get(clickedString);
						// Text that maps to neither placeholder, including a missing map entry, is
						// ignored.
						if (variableArray.contains(variable)) {
							if (ElrorixApplication.isConnected()) {
								String link = "";
								// Any placeholder other than the first, here "%privacy", opens the
								// privacy URL.
								if (variable.equals(variableArray.get(0))) {
									link = ElrorixAPI.getTermsUrl();
								} else {
									link = ElrorixAPI.getPrivacyUrl();
								}
								Intent intent = new Intent(LandingPageActivity.this.getActivity(),
										WebViewActivity.class);
								intent.putExtra("FLIX_URL", link);
								intent.putExtra("ZOOM_TAG", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								DialogBuilder
										.showNoInternetDialog(LandingPageActivity.this.getActivity());
							}
						}
					}
				});
			}

			// Links react to taps only with a LinkMovementMethod. It is installed only when none
			// is set yet and the widget allows clickable links.
			MovementMethod m = linkedLegalLinks.getMovementMethod();
			if ((m == null || !(m instanceof LinkMovementMethod))) {
				if (linkedLegalLinks.getLinksClickable()) {
					linkedLegalLinks.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
		// Rebuilt on every initUI, so after a configuration change the login helper wraps the new
		// buttons and the current Google API client.
		loginUtils = new ElrorixLoginUtils(this, button_sign_in, button_facebook_login, new_toflixster, google_sign_in_button, getGoogleApiClient(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		// Only clicks whose text equals the localized terms or privacy label do anything. Terms is
		// checked first, so if both labels are the same the terms URL wins.
		if (clickedString.equals(Localizer.get(KEYS.FOOTER_TERMS))
				|| clickedString.equals(Localizer.get(KEYS.FOOTER_PRIVACY))) {
			if (ElrorixApplication.isConnected()) {
				String link;
				if (clickedString.equals(Localizer.get(KEYS.FOOTER_TERMS))) {
					link = ElrorixAPI.getTermsUrl();
				} else {
					link = ElrorixAPI.getPrivacyUrl();
				}
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("FLIX_URL", link);
				intent.putExtra("ZOOM_TAG", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				DialogBuilder.showNoInternetDialog(this.getActivity());
			}
		}
	}

	/**
	 * Used both for the first inflation and for re-inflation on configuration change, so a
	 * subclass that overrides it gets its layout in both cases.
	 */
	protected int getViewId() {
		return R.layout.landing_page;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Menu items, version text and redeem visibility are refreshed on each resume, because the
		// country may have changed while the fragment was paused.
		Elrorix.getInstance().resetMenuItems();
		resetVersionText();
		if (button_start != null) {
			// If we can't redeem in the country, hide this button...
			if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
				button_start.setVisibility(View.VISIBLE);
			} else {
				button_start.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClientCountryChanged() {
		// Skips the update once the fragment is detached. runOnUiThread is used because the
		// callback's thread is not known and views must be changed on the UI thread.
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (button_start != null) {
						// If we can't redeem in the country, hide this button...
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
		// Clears the old child so the layout can be inflated again for the new configuration.
		// Inflating with a null parent avoids attaching it twice, and initUI then rebinds every
		// field to the new widgets.
		frameLayout.removeAllViews();
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(getViewId(), null);
		frameLayout.addView(v);
		initUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void resetVersionText() {
		// Requires the view to exist; it runs from initUI and onResume, both after view creation.
		TextView versionLbl = ((TextView) getView().findViewById(R.id.version_number));
		versionLbl.setText(ElrorixApplication.getVersionText());
	}

	@Override
	public void onClick(View v) {
		// Only button_start is handled here; clicks from any other id do nothing.
		switch (v.getId()) {
			case R.id.button_start:
				Elrorix.getInstance().loadRedemptionTab();
				break;
		}

	}

	/**
	 * Every message dismisses the current dialog, and only what == LOGIN_COMPLETE also reloads the
	 * startup page.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogBuilder.dismissDialog();
			if (msg.what == ElrorixLoginUtils.LOGIN_COMPLETE) {
				Elrorix.getInstance().reloadStartupPage();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// loginUtils sees the result first and returns true once it has handled it. Before initUI
		// runs, loginUtils is null, so every result is dropped.
		if (loginUtils == null || loginUtils.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		switch (requestCode) {
		case 32665:
			// SSO facebook login process
			ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
			break;
		// Only expects FB SSO request and results
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Dismisses any open dialog before the fragment pauses.
		DialogBuilder.dismissDialog();
		super.onPause();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		super.onConnectionFailed(connectionResult);
		// These connection callbacks assume initUI has already created loginUtils; they go to the
		// most recently built instance.
		loginUtils.onConnectionFailed(connectionResult);
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		loginUtils.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int i) {
		super.onConnectionSuspended(i);
		loginUtils.onConnectionSuspended(i);
	}
}
