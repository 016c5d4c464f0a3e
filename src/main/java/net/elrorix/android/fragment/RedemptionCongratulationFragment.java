/*
 * Shows the final redemption screen: the poster, a congratulation line, the redeemed title, and
 * two buttons that report the user's choice back to the controller. All data comes from
 * controllerInterface. Clicks become REDEMPTION_DONE_WATCH_NOW or REDEMPTION_DONE_COLLECTION
 * messages handed to handleFragmentMessage, which leaves the next step to the host.
 */
package net.elrorix.android.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.PicassoTrustAll;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.RedemptionFlowActivity;

public class RedemptionCongratulationFragment extends RedemptionFlowFragment implements View.OnClickListener {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView title_poster = (ImageView) view.findViewById(R.id.imageView_title_poster);
		// The poster is loaded only when the controller returns a non-empty URL; otherwise the
		// image view keeps what the layout gives it.
		if (!StringHelper.isEmpty(controllerInterface.getPosterURL())) {
			PicassoTrustAll.loadImageIntoView(ElrorixApplication.getContext(), controllerInterface.getPosterURL(), title_poster);
		}
		

		TextView tv_cong = (TextView) view.findViewById(R.id.textView_redeem_congratulation);
		if (tv_cong != null) {
			tv_cong.setText(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER));
		}
		
		TextView tv_title = (TextView) view.findViewById(R.id.textView_title_name);
		if (tv_title != null) {
			tv_title.setText(controllerInterface.getTitleName());
		}
		
		TextView tv_added = (TextView) view.findViewById(R.id.textView_added_text);
		if (tv_added != null) {
			tv_added.setText(Localizer.get(KEYS.REDEEM_COMPLETE_ADDED));
		}
		Button button_to_detail_page = (Button) view.findViewById(R.id.button_to_detail_page);
		if (button_to_detail_page != null) {
			// For a redeemed bundle, the watch button is hidden and gets no listener, so only the
			// collection button can report. A null redeemed content counts as not a bundle, and
			// the watch button stays.
			if (controllerInterface.getRedeemedContent()!=null && ElrorixContent.ContentType.BUNDLE.equals(controllerInterface.getRedeemedContent().getType())) {
				button_to_detail_page.setVisibility(View.GONE);
			} else {
				button_to_detail_page.setText(Localizer.get(KEYS.REDEEM_WATCH));
				button_to_detail_page.setOnClickListener(this);
			}
		}
		Button button_to_collection_page = (Button) view.findViewById(R.id.button_to_collection_page);
		if (button_to_collection_page != null) {
			button_to_collection_page.setText(Localizer.get(KEYS.HEADER_COLLECTION));
			button_to_collection_page.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches by view id, and only the two buttons wired above send clicks here. Any other
		// id is ignored.
		switch (view.getId()) {
		case R.id.button_to_detail_page:
			controllerInterface.handleFragmentMessage(this, Message.obtain(null, RedemptionFlowActivity.REDEMPTION_DONE_WATCH_NOW));
			break;
		case R.id.button_to_collection_page:
			controllerInterface.handleFragmentMessage(this, Message.obtain(null, RedemptionFlowActivity.REDEMPTION_DONE_COLLECTION));
			break;
		}
	}
	
	@Override
	protected int getViewId() {
		return R.layout.redemption_congratulation_page;
	}

}
