/*
 * Activity shown as a dialog that offers either a UV promotion or an unavailable notice, chosen by
 * the UV_DIALOG int extra. Both layouts use the same view ids, so the header, body and footer are
 * filled with localized strings in the same way. The close image and get-started button, when the
 * layout has them, end the dialog through onClick with RESULT_CANCELED or RESULT_OK.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.common.ElrorixActivity;

/** Dialog to prompt users to enable Ultraviolet support. */
public class UVPromoDialog extends ElrorixActivity implements View.OnClickListener {
	
	private ImageView closeButton;
	private Button getStartedButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// determine which layout to use for uv: promo or unfulfillable
		int callerDialog = 1400;
		Intent callerIntent = getIntent();
		if (callerIntent != null) {
			callerDialog = callerIntent.getIntExtra("UV_DIALOG", 1400);
		}
		// 1400 is the default when there is no intent or extra and selects the promo layout; any
		// other value selects the unfulfillable layout.
		if (callerDialog == 1400) {
			setContentView(R.layout.uv_promo_dialog);

			TextView header = (TextView)findViewById(R.id.textView_uv_promo_header);
			header.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_HEADER));

			TextView body = (TextView)findViewById(R.id.textView_uv_promo_body);
			body.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_INFO1));

			TextView footer = (TextView) findViewById(R.id.textView_uv_promo_footer);
			footer.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_INFO2));
		} else {
			setContentView(R.layout.uv_unfulfillable_dialog);

			TextView header = (TextView)findViewById(R.id.textView_uv_promo_header);
			header.setText(Localizer.get(KEYS.MYCOLLECTION_UV_UNAVAILABLE));

			TextView body = (TextView)findViewById(R.id.textView_uv_promo_body);
			body.setText(Localizer.get(KEYS.MYCOLLECTION_UV_UNAVAILABLE_INFO1));

			TextView footer = (TextView) findViewById(R.id.textView_uv_promo_footer);
			footer.setText(Localizer.get(KEYS.MYCOLLECTION_UV_UNAVAILABLE_INFO2));
		}

		
		closeButton = (ImageView) findViewById(R.id.imageView_uv_promo_close);
		// The null checks let either layout leave out the close image or the button without
		// failing here.
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		getStartedButton = (Button) findViewById(R.id.button_uv_promo);
		if (getStartedButton != null) {
			getStartedButton.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_GET_STARTED));
			getStartedButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both clicks finish the activity and differ only in result code, so the caller sees close
		// as cancel and get started as OK; taps on any other view are ignored.
		switch(v.getId()) {
		
		case R.id.imageView_uv_promo_close:
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.button_uv_promo:
			setResult(RESULT_OK);
			finish();
			break;
		
		default:
			break;
		}
		
	}


}
