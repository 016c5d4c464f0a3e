/*
 * Shows the details of one title offer, looked up by the content ID passed in the launching
 * intent. The name, poster URL and content ID extras are read before the superclass's onCreate
 * runs, so the superclass's call into initContent already has the content ID. initContent loads
 * the offer asynchronously, stores it in contentlocker and then builds the views. If the load
 * fails, the activity reports the error, logs an analytics event and closes on any dialog button.
 * The redeem button only finishes the activity.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.view.common.AbstractContentDetailsActivity;

public class OfferDetailActivity extends
		AbstractContentDetailsActivity<TitleOfferContent> {
	private String titleName;
	private String posterURL;
	private String contentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// content gets set when we go to initContent in the superclass.
		// continue button will always be redeem
		this.bUseShortForm = true;

		// These extras must be set before super.onCreate below, because the superclass calls
		// initContent, which passes contentId to the lookup; reading them afterwards would look up
		// a null ID.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			titleName = bundle.getString("name");
			posterURL = bundle.getString("poster_url");
			contentId = bundle.getString("cid");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.offer_details_layout);
	}

	@Override
	protected void trackPageView() {
		// className is inherited from the superclass, so the page view is recorded under this
		// activity's class.
		GAnalytics.trackPageViewByClassName(className);
	}

	@Override
	protected void initContent() {
		// The result comes back on the UI thread through the listener, so the views are built only
		// after the lookup completes and never inside this call.
		ContentDAO.findOfferByContentId(contentId, false, true,
				ElrorixApplication.isLoggedin(), new ResultListenerOnUI<TitleOfferContent>() {

					@Override
					public void onResultOnUI(TitleOfferContent result) {
						// contentlocker is assigned before initViews so that getTitleDisplayName
						// already returns the loaded offer's name while the views are built.
						contentlocker = result;
						initViews(result, true);
					}

					@Override
					public void onExceptionOnUI(Exception ex) {
						ExceptionHandler.handleException(ex, OfferDetailActivity.this, null); 
						// The failure is logged with the exception message appended to "Fail: ",
						// which makes it a separate event label for each distinct error text.
						GAnalytics.trackEvent(
								"Collections",
								"view film details",
								"Fail: " + ex.getMessage());
						// close the activity whichever dialog button is pressed
						DialogBuilder.DialogEvents.instance().addListener(
								new DialogBuilder.DialogListener() {

									@Override
									public void onPositiveButtonClick(
											int dialogId) {
										finish(); // equivalent to back button
									}

									@Override
									public void onNeutralButtonClick(
											int dialogId) {
										finish(); // equivalent to back button
									}

									@Override
									public void onNegativeButtonClick(
											int dialogId) {
										finish(); // equivalent to back button
									}
								});

					}
				});
	}

	@Override
	protected TitleOfferContent getContentForActivity() {
		// Returns null here; this activity gets its content from the asynchronous lookup in
		// initContent instead.
		return null;
	}

	@Override
	protected void setupView() {
		super.setupView();

		// The button text is the localized redeem label, but the click handler only closes this
		// screen and returns to the previous one.
		TextView continueBtn = (TextView) findViewById(R.id.offer_detail_redeem_button);
		continueBtn.setText(Localizer.get(KEYS.REDEEM_REDEEMBTN));
		if (continueBtn != null) {
			continueBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Until the lookup succeeds, contentlocker is null and the title falls back to the "name"
	 * extra; after that, the loaded offer's own name is used.
	 */
	@Override
	protected String getTitleDisplayName() {
		// returns the name for the window title
		return (contentlocker == null) ? titleName : contentlocker.getName();
	}

	@Override
	protected String getBackTitleText() {
		return Localizer.get(KEYS.MENU_BACK);
	}
}
