/*
 * Lets the signed-in user edit first name, last name and email, prefilled from ElrorixApplication,
 * and submits them through UserDao. Submit first runs checkFields, which shows an info dialog and
 * returns false on the first problem found. Only valid input starts the update, whose result
 * arrives on the UI thread. Success finishes with RESULT_OK, Cancel finishes with RESULT_CANCELED,
 * and a failed update reports the exception while the screen stays open. On tablets, spacer views
 * are swapped when the orientation changes. The search callbacks do nothing, and only the help
 * menu item is shown.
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

import net.elrorix.android.ElrorixApplication;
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

public class ChangeNameViewActivity extends ElrorixActivity implements View.OnClickListener, ElrorixOptionItemsResponseInterface {
	EditText mFirstnameEditText;
	EditText mLastnameEditText;
	Button mCancelBtn;
	Button mSubmitBtn;
	EditText mEmailEditText;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.change_name_view);
		// The progress dialog covers the view setup and is dismissed once the fields are filled
		// in.
		DialogBuilder.showProgressDialog(this);
		
		TextView changeNameTextLbl = (TextView) findViewById(R.id.change_name_text_lbl);
        changeNameTextLbl.setText(Localizer.get(KEYS.PROFILE_INFO_CHANGENAME));

        TextView fnameTextLbl = (TextView) findViewById(R.id.firstname_text_lbl);
    	fnameTextLbl.setText(Localizer.get(KEYS.PROFILE_INFO_FIRSTNAME));
    	
        TextView lnameTextLbl = (TextView) findViewById(R.id.lastname_text_lbl);
    	lnameTextLbl.setText(Localizer.get(KEYS.PROFILE_INFO_LASTNAME));
    	
        TextView emailTextLbl = (TextView) findViewById(R.id.email_text_lbl);
    	emailTextLbl.setText(Localizer.get(KEYS.LOGIN_EMAIL));

		mFirstnameEditText = (EditText) findViewById(R.id.firstname_edit_text);
		mFirstnameEditText.setText(ElrorixApplication.getUserFirstname());
		
		mLastnameEditText = (EditText) findViewById(R.id.lastname_edit_text);
		mLastnameEditText.setText(ElrorixApplication.getUserLastname());

		mCancelBtn = (Button) findViewById(R.id.change_name_cancel_btn);
		mCancelBtn.setText(Localizer.get(KEYS.FORM_BUTTON_CANCEL));
		mCancelBtn.setOnClickListener(this);
		
		mSubmitBtn = (Button) findViewById(R.id.change_name_submit_btn);
		mSubmitBtn.setText(Localizer.get(KEYS.FORM_BUTTON_SUBMIT));
		mSubmitBtn.setOnClickListener(this);
	
		
		mEmailEditText = (EditText) findViewById(R.id.email_edit_text);
		mEmailEditText.setText(ElrorixApplication.getCurrentUserEmail());
		
		DialogBuilder.dismissDialog();
		
		if (TabletUtils.isTablet()){
			modifyUIAccordingToOrientation(getResources().getConfiguration().orientation);
		}
		
		setTitle(Localizer.get(KEYS.PROFILE_INFO_CHANGENAME));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    modifyUIAccordingToOrientation(newConfig.orientation);
	}
	/**
	 * On tablets this shows either the landscape or the portrait right-hand spacer and hides the
	 * other; any other orientation value changes nothing. Phones are skipped entirely.
	 */
	private void modifyUIAccordingToOrientation(int orientation) {

		 if(TabletUtils.isTablet()){
		        // Checks the orientation of the screen
		        if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
		        {
		            findViewById(R.id.profilepage_blank_for_land_right).setVisibility(View.VISIBLE);
		            findViewById(R.id.profilepage_blank_for_port_right).setVisibility(View.GONE);
		        } 

		        else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
		        {
		            findViewById(R.id.profilepage_blank_for_land_right).setVisibility(View.GONE);
		            findViewById(R.id.profilepage_blank_for_port_right).setVisibility(View.VISIBLE);
		        }
		
			}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.change_name_submit_btn:
			if(checkFields()) {
				DialogBuilder.showProgressDialog(this);
				// The values are trimmed here just as in checkFields, so the text that was
				// validated is the text that is sent.
				UserDao.updateUserInfo(mFirstnameEditText.getText().toString().trim(), mLastnameEditText
						.getText().toString().trim(), mEmailEditText.getText().toString().trim(), new ResultListenerOnUI<User>() {
					@Override
					public void onResultOnUI(User result) {
						DialogBuilder.dismissDialog();
						setResult(RESULT_OK);
						finish();
					}
					@Override
					public void onExceptionOnUI(Exception e) {
						ExceptionHandler.handleException(e, ChangeNameViewActivity.this, null);
						setResult(RESULT_CANCELED);
					}
				});
			} 
			break;
			
			case R.id.change_name_cancel_btn:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
			break;

		}
	}
	
	/**
	 * A whole-string match against a negated class: a name matches only if it is non-empty and
	 * contains none of the listed symbols. For example, "ab cd" matches but "ab#" does not.
	 */
	private static final String invalidCharacters = "[^\\^!@#$%^&*()_\\/\\[\\]{}|+=:;?<>`~'\"\u00A9\u2020]+";
	
	/**
	 * checkFields applies this with a (?i) prefix, so upper-case letters are accepted even though
	 * the classes list only lower case.
	 */
	static String EMAIL_REGEX = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

	/**
	 * Checks run in a fixed order: email format, then empty names, then name characters. Only the
	 * first failure shows an info dialog, and the method returns true only when both names pass.
	 */
	public boolean checkFields() {
		boolean valid = false;

		String firstnameField = mFirstnameEditText.getText().toString().trim();
		String lastnameField = mLastnameEditText.getText().toString().trim();
		String emailField = mEmailEditText.getText().toString().trim();
		
		// email addresses are matched without regard to case
		if (!emailField.matches("(?i)" + EMAIL_REGEX)){
			DialogBuilder.showInfoDialog(this, "",
						Localizer.get(KEYS.WARNING_EDIT_EMAIL));
		}
		else if("".equals(firstnameField) || "".equals(lastnameField)) {
			DialogBuilder.showInfoDialog(this, "",
					Localizer.get(KEYS.WARNING_EDIT_PROFILE));
		} else if (firstnameField.matches(invalidCharacters)
				&& lastnameField.matches(invalidCharacters)) {
			valid = true;
		} else {
			DialogBuilder.showInfoDialog(this, "",
					Localizer.get(KEYS.HINT_FORM_NAMES));
		}
		return valid;
	}
	@Override
	public void handleSearchEnter(String searchValue) {
		
		
	}
	@Override
	public void handleSearchSelect(ElrorixContent content) {
		
		
	}
	/**
	 * This delegates to handleSearchEnter, which does nothing in this activity.
	 */
	@Override
	public void clearSearch() {
		handleSearchEnter("");
	}
	@Override
	public ContentsCollection handleSearchTyping(String searchValue) {
		
		return null;
	}
	@Override
	public boolean shouldHandleSearch() {
		
		return false;
	}
	/**
	 * The options menu shows only the help item.
	 */
	@Override
	public int[] getVisibleMenuItems() {
		return new int[] { R.id.menuHelp };
	}
	@Override
	public boolean onSelectItem(MenuItem item) {
		// Returns true for every item, so each one counts as handled even when it is not help.
		if (item.getItemId() == R.id.menuHelp) {
			AppHandler.handleHelpClick(this, this.getClass());
		}
		return true;
	}
}
