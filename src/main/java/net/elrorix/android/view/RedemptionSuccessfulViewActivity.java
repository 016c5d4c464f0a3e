/*
 * Shows the congratulation page after a redemption and fills its two text views each time the
 * activity starts.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.view.common.ElrorixActivity;

/**
 * Landing page shown after a successful redemption.
 */
public class RedemptionSuccessfulViewActivity extends ElrorixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redemption_congratulation_page);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		TextView textView = (TextView)findViewById(R.id.textView_redeem_congratulation);
		if(textView != null)
		{
			// Both views are null-checked, so a layout without either view is skipped without
			// error.
			textView.setText(Localizer.get(KEYS.MYCOLLECTION_NEWREGISTER));
		}
		
		textView = (TextView)findViewById(R.id.textView_title_name);
		if(textView != null)
		{
			// The title name view is always cleared, so no title name is shown on this page.
			textView.setText("");
		}
	}
}
