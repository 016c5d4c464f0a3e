/*
 * Builds an about screen whose title, version line and terms and privacy rows are filled from
 * localized strings, and routes taps on those rows through one click handler. onCreate must run
 * first: it sets the layout, fills the texts and registers this activity as the listener for the
 * three rows, each lookup guarded against a missing view. The terms and privacy rows open
 * WebViewActivity with a URL extra. The version row counts taps in an instance field and, on the
 * third, resets the count and deletes licenses through Drm.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixActivity;

public class AboutActivity extends ElrorixActivity implements View.OnClickListener {

	/**
	 * Taps on the version row so far; it lives in the instance, so it starts at zero again
	 * whenever the activity is recreated.
	 */
	private int versionClick = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);
		ApplicationInfo ai = this.getApplicationInfo();
		int stringId = ai.labelRes;
		// A zero labelRes means the label has no string resource, so the literal label from the
		// manifest is used instead.
		String appName = stringId == 0 ? ai.nonLocalizedLabel.toString()
				: getString(stringId);
		this.setTitle(StringHelper.formatStringWithParameterMappings_iOSStyle(
				Localizer.get(KEYS.SETTINGS_ABOUT_HEADER),
				new String[] { "app_name" }, new String[] { appName }));

		RelativeLayout row = (RelativeLayout) this
				.findViewById(R.id.about_version_row);
		if (row != null) {
			row.setOnClickListener(this);
		}
		TextView text = (TextView) this
				.findViewById(R.id.about_version_maintext);
		if (text != null) {
			// Each "%@" placeholder in the localized format becomes the version text, so a format
			// "Version %@" shows "Version " followed by that text.
			String versionFormat = Localizer.get(KEYS.ABOUT_VERSION_FORMAT)
					.replaceAll("%@", ElrorixApplication.getVersionText());
			versionFormat = versionFormat.replaceAll("\uff05@",
					ElrorixApplication.getVersionText()); // also replace the
															// full-width percent
															// placeholder
			text.setText(versionFormat);
		}
		row = (RelativeLayout) this.findViewById(R.id.about_terms_row);
		if (row != null) {
			row.setOnClickListener(this);
		}
		text = (TextView) this.findViewById(R.id.about_terms_maintext);
		if (text != null) {
			text.setText(Localizer.get(KEYS.FOOTER_TERMS));
		}
		row = (RelativeLayout) this.findViewById(R.id.about_privacy_row);
		if (row != null) {
			row.setOnClickListener(this);
		}
		text = (TextView) this.findViewById(R.id.about_privacy_maintext);
		if (text != null) {
			text.setText(Localizer.get(KEYS.FOOTER_PRIVACY));
		}
	}

	@Override
	public void onClick(View v) {
		// The intent is built on every tap but only launched for the terms and privacy rows.
		Intent webView = new Intent(this, WebViewActivity.class);
		switch (v.getId()) {
		case R.id.about_version_row:
			versionClick++;
			// three clicks on the version row delete all licenses
			if (versionClick >= 3) {
				// The count goes back to zero before the deletion, so taps one and two only
				// increment and the next deletion needs three more taps.
				versionClick = 0;
				Drm.deleteAllLicenses();
				Toast.makeText(this, "Deleted all Widevine licenses",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.about_terms_row:
			ElrorixLogger.logButtonClick(this, "Terms");
			webView.putExtra("FLIX_URL", ElrorixAPI.getTermsUrl());
			webView.putExtra("ZOOM_TAG", true);
			// With CLEAR_TOP, an existing WebViewActivity in the task is brought forward and the
			// activities above it are finished, instead of another copy being stacked.
			webView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(webView);
			break;
		case R.id.about_privacy_row:
			ElrorixLogger.logButtonClick(this, "Privacy");
			webView.putExtra("FLIX_URL", ElrorixAPI.getPrivacyUrl());
			webView.putExtra("ZOOM_TAG", true);
			webView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(webView);
			break;
		}
	}
}
