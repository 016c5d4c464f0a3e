/*
 * Lets the user change their password. onCreate binds localized labels and the three password
 * fields. onClick either cancels, or, once checkFields accepts the input, sends the old and new
 * passwords through UserDao. The update result arrives on the UI thread: success closes the screen
 * with RESULT_OK, while a failure goes to ExceptionHandler and leaves the screen open with
 * RESULT_CANCELED set. On tablets, spacer views are switched to match the orientation, both at
 * creation and on later configuration changes, and the only options menu entry is help.
 */
package net.elrorix.android.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.view.common.ElrorixActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

public class ChangePasswordViewActivity extends ElrorixActivity implements
		View.OnClickListener, ElrorixOptionItemsResponseInterface {

	Button mSubmitBtn;
	Button mCancelBtn;
	EditText oldPasswordEditText;
	EditText newPasswordEditText;
	EditText confirmPasswordEditText;

	private static final String invalidCharacters = "[^\\^!@#$%^&*()_\\/\\[\\]{}|+=:;?<>`~'\"©†]+";
	/**
	 * Accepts a new password only if the whole string is non-whitespace, at least 6 characters
	 * long and contains at least one ASCII letter or digit; for example "Av9d4b" and "956354"
	 * pass, while "ab cdef" (a space) and "!!!!!!" (no letter or digit) fail.
	 */
	private static final String passwordAcceptCharatersRegex = "^(\\S)*(?=.{6,})(?=.*[0-9a-zA-Z])(\\S)*$";

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.change_password_view);
		// The progress dialog covers only the view binding below and is dismissed once every label
		// and button is set up.
		DialogBuilder.showProgressDialog(this);

		TextView changePasswordTextLbl = (TextView) findViewById(R.id.change_password_text_lbl);
		changePasswordTextLbl
				.setText(Localizer.get(KEYS.PROFILE_INFO_CHANGE_PASSWORD));

		TextView oldPasswordTextLbl = (TextView) findViewById(R.id.old_password_text_lbl);
		oldPasswordTextLbl
				.setText(Localizer.get(KEYS.PROFILE_INFO_OLD_PASSWORD));

		TextView newPasswordTextLbl = (TextView) findViewById(R.id.new_password_text_lbl);
		newPasswordTextLbl
				.setText(Localizer.get(KEYS.PROFILE_INFO_NEW_PASSWORD));

		TextView confirmPasswordTextLbl = (TextView) findViewById(R.id.confirm_password_text_lbl);
		confirmPasswordTextLbl
				.setText(Localizer.get(KEYS.PROFILE_INFO_CONFIRM_PASSWORD));

		oldPasswordEditText = (EditText) findViewById(R.id.old_password_edit_text);
		newPasswordEditText = (EditText) findViewById(R.id.new_password_edit_text);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edit_text);

		mCancelBtn = (Button) findViewById(R.id.change_name_cancel_btn);
		mCancelBtn.setText(Localizer.get(KEYS.FORM_BUTTON_CANCEL));
		mCancelBtn.setOnClickListener(this);

		mSubmitBtn = (Button) findViewById(R.id.change_name_submit_btn);
		mSubmitBtn.setText(Localizer.get(KEYS.FORM_BUTTON_SUBMIT));
		mSubmitBtn.setOnClickListener(this);

		
		DialogBuilder.dismissDialog();

		// Applies the orientation-specific spacers once at start, because onConfigurationChanged
		// only reports later changes.
		if (TabletUtils.isTablet())
		{
			modifyUIAccordingToOrientation(getResources().getConfiguration().orientation);
		}

		setTitle(Localizer.get(KEYS.PROFILE_INFO_CHANGE_PASSWORD));

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		modifyUIAccordingToOrientation(newConfig.orientation);
	}

	/**
	 * Shows the right-hand spacer for the given orientation and hides the other one; on phones, or
	 * for an orientation that is neither landscape nor portrait, the views are left as they are.
	 */
	private void modifyUIAccordingToOrientation(int orientation) {
		if (TabletUtils.isTablet()) {
			// Checks the orientation of the screen
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.profilepage_blank_for_land_right)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.profilepage_blank_for_port_right)
						.setVisibility(View.GONE);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.profilepage_blank_for_land_right)
						.setVisibility(View.GONE);
				findViewById(R.id.profilepage_blank_for_port_right)
						.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onClick(View v) {

		// One listener serves both buttons, so the view id picks the action.
		switch (v.getId()) {
		case R.id.change_name_cancel_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.change_name_submit_btn:

			// Nothing is sent unless checkFields passes, and on failure it has already shown its
			// own info dialog.
			if(checkFields())
			{

				DialogBuilder.showProgressDialog(this);
				UserDao.updateUserPassword(oldPasswordEditText.getText()
						.toString(), newPasswordEditText.getText()
						.toString(), new ResultListenerOnUI<User>() {

					@Override
					public void onResultOnUI(User result) {
						DialogBuilder.dismissDialog();
						setResult(RESULT_OK);
						finish();						
					}
					
					@Override
					public void onExceptionOnUI(Exception e) {
						// On failure the activity is not finished, so the user can correct the
						// input and submit again; the result is preset to RESULT_CANCELED in case
						// they leave instead.
						ExceptionHandler.handleException(e,
								ChangePasswordViewActivity.this, null);
						setResult(RESULT_CANCELED);
						
					}

				});
			}
			
			break;
		}
	}

	

	/**
	 * Runs the checks in order and stops at the first failure, showing one localized info dialog
	 * and returning false: first the new password against the pattern, then any empty field, then
	 * the length, then equality with the confirmation. All three values are trimmed first, so
	 * surrounding spaces are ignored. For example, new "Av9d4b" with confirmation "Av9d4c" passes
	 * the pattern and length checks but fails the match, so the not-match hint is shown.
	 */
	public boolean checkFields() {
		boolean isInputPasswordValid = true;

		String inititalPassword = newPasswordEditText.getText().toString()
				.trim();
		String confirmedPassword = confirmPasswordEditText.getText().toString()
				.trim();
		String oldPassword = oldPasswordEditText.getText().toString().trim();

		// Capable of handling passwords such as Av9d4b and 956354
		if (!(inititalPassword.matches(passwordAcceptCharatersRegex))) {

			DialogBuilder
					.showInfoDialog(this, "",
							Localizer
									.get(KEYS.HINT_FORM_PASSWORD_TOO_SHORT));
			isInputPasswordValid = false;

		} else {
			// Verify that a new password is in the text boxes (would not check
			// password length, only empty passwords)
			if ("".equals(oldPassword) || "".equals(inititalPassword)
					|| "".equals(confirmedPassword)) {
				DialogBuilder.showInfoDialog(this, "",
						Localizer.get(KEYS.HINT_FORM_PASSWORD_TOO_SHORT));
				isInputPasswordValid = false;

			} else {
				// Check that the password is at least 6 characters long
				if (inititalPassword.length() < 6) {
					DialogBuilder.showInfoDialog(this, "",
							Localizer.get(KEYS.HINT_FORM_PASSWORD_TOO_SHORT));
					isInputPasswordValid = false;

				} else {
					// Verify that both passwords match
					if (!inititalPassword.equals(confirmedPassword)) {

						DialogBuilder.showInfoDialog(this, "",
								Localizer.get(KEYS.HINT_FORM_PASSWORD_NOT_MATCH));

						isInputPasswordValid = false;

					}

				}

			}
		}

		return isInputPasswordValid;
	}

	/**
	 * Search is switched off for this screen: shouldHandleSearch returns false, and the search
	 * callbacks do nothing or return null.
	 */
	@Override
	public void handleSearchEnter(String inputtedSearchString) {
	}

	@Override
	public void handleSearchSelect(ElrorixContent result) {
	}

	@Override
	public void clearSearch() {
		handleSearchEnter("");
	}

	@Override
	public ContentsCollection handleSearchTyping(String searchString) {
		return null;
	}

	@Override
	public boolean shouldHandleSearch() {
		return false;
	}

	@Override
	public int[] getVisibleMenuItems() {
		// Only the help entry is shown in the options menu.
		return new int[] { R.id.menuHelp };
	}

	@Override
	public boolean onSelectItem(MenuItem item) {
		// Opens help for this activity class; the item is reported as handled whatever its id is.
		if (item.getItemId() == R.id.menuHelp) {
			AppHandler.handleHelpClick(this, this.getClass());
		}
		return true;
	}

}
