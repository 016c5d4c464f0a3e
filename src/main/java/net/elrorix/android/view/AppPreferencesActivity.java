/*
 * Shows a preferences screen with rows for captions, download storage and grid column count, and
 * keeps their subtitles in step with the settings read from ElrorixApplication. onCreate caches
 * the subtitle views and registers this activity as click listener. onResume and every dialog
 * dismissal then call populateDynamicViews, the dismissal path going through a Handler message. A
 * captions tap opens the system captioning settings or, below API level 19, a single-choice dialog
 * built in onCreateDialog. Storage and column taps open dialogs whose dismissal refreshes the
 * screen. The search callbacks do nothing, and help is the only visible menu item.
 */
package net.elrorix.android.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.android.captioning.VersionedCaptionHelper;
import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.RemovableStorage;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.view.common.ElrorixActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

public class AppPreferencesActivity extends ElrorixActivity implements
		View.OnClickListener, DialogInterface.OnDismissListener, ElrorixOptionItemsResponseInterface {

	private TextView captionsText;
	/**
	 * Index 0 is the "on" label and index 1 the "off" label; populateDynamicViews and the captions
	 * dialog both map enabled to 0 and disabled to 1, so this order must stay.
	 */
	private String[] captionChoices;

	private RelativeLayout storageRow;
	private TextView storageText;

	private TextView numOfColumnText;

	/**
	 * Serves both as the request code for the system captioning screen and as the dialog id for
	 * showDialog and onCreateDialog.
	 */
	public static final int CAPTIONS_REQUEST = 23;

	/**
	 * Created with no looper argument while the activity is built, so handleMessage runs on that
	 * thread's looper after the dismiss callback has returned; any message simply triggers a
	 * refresh.
	 */
	private final Handler mRefreshHandler = new Handler() {

		public void handleMessage(Message msg) {
			populateDynamicViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_preferences_page);

		// populate captions text
		captionChoices = new String[] {
				Localizer.get(KEYS.CAPTION_ON_TEXT),
				Localizer.get(KEYS.CAPTION_OFF_TEXT) };

		RelativeLayout row = (RelativeLayout) this
				.findViewById(R.id.settings_captions_row);
		if (row != null) {
			row.setOnClickListener(this);
		}
		captionsText = (TextView) this
				.findViewById(R.id.settings_captions_subtext);

		// set download storage
		row = (RelativeLayout) this
				.findViewById(R.id.settings_download_storage_row);
		if (row != null) {
			row.setOnClickListener(this);
		}
		TextView text = (TextView) this
				.findViewById(R.id.settings_download_storage_maintext);
		if (text != null) {
			text.setText(Localizer.get(KEYS.DOWNLOAD_CHOOSE_STORAGE_TITLE));
		}
		// The same row as above is kept in a field so populateDynamicViews can show or hide it
		// later.
		storageRow = (RelativeLayout) this
				.findViewById(R.id.settings_download_storage_row);
		storageText = (TextView) this
				.findViewById(R.id.settings_download_storage_subtext);

		// set number of columns
		row = (RelativeLayout) this
				.findViewById(R.id.settings_num_column_row);
		row.setOnClickListener(this);
		text = (TextView) this
				.findViewById(R.id.settings_num_column_maintext);
		if(text != null) {
			text.setText(Localizer.get(KEYS.SETTINGS_COLLECTION_VIEW));
		}
		numOfColumnText = (TextView) this
				.findViewById(R.id.settings_num_column_subtext);
		
		this.setTitle(Localizer.get(KEYS.SETTINGS_PREFERENCES));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the system captioning screen, before the
		// subtitles are refreshed.
		VersionedCaptionHelper.instance().setSystemCaptionPreferences(this);
		populateDynamicViews();
	}

	private void populateDynamicViews() {

		if (captionsText != null) {
			// Enabled captions pick index 0, the "on" label; disabled pick index 1.
			captionsText
					.setText(captionChoices[ElrorixApplication
							.getCaptionsEnabled() == true ? 0 : 1]);
		}
		if (storageRow != null) {
			// Without removable storage there is no choice to offer, so the row is disabled and
			// removed from the layout; otherwise the subtitle names the current type, with every
			// type other than INTERNAL shown as removable.
			if (RemovableStorage.isAvailable()) {
				storageRow.setEnabled(true);
				storageRow.setVisibility(View.VISIBLE);
				if (storageText != null) {
					String txt;
					if (ElrorixApplication.getDownloadStorageType() == DownloadHelper.StorageType.INTERNAL) {
						txt = Localizer.get(KEYS.DOWNLOAD_STORAGE_INTERNAL);
					} else {
						txt = Localizer.get(KEYS.DOWNLOAD_STORAGE_REMOVABLE);
					}
					storageText.setText(txt);
				}
			} else {
				storageRow.setEnabled(false);
				storageRow.setVisibility(View.GONE);
			}
		} else {
			// Only reached when the row view is missing; the subtitle is then filled without
			// checking storage availability.
			if(storageText != null){
				String s = ElrorixApplication.getDownloadStorageType()==DownloadHelper.StorageType.INTERNAL ? Localizer.get(KEYS.DOWNLOAD_STORAGE_INTERNAL) : Localizer.get(KEYS.DOWNLOAD_STORAGE_REMOVABLE);
				storageText.setText(s);
			}
		}
		
		if (numOfColumnText != null) {
			numOfColumnText
					.setText(String.valueOf(ElrorixApplication.getNumberOfColumnsInGrid(true)));
		}
	}

	@SuppressLint("InlinedApi")
	public void onClick(View v) {
		Dialog clickDialog;
		switch (v.getId()) {
		case R.id.settings_captions_row:
			// Settings.ACTION_CAPTIONING_SETTINGS exists from API level 19, hence the in-app
			// dialog below that level.
			if (F.API_LEVEL >= 19) {
				Intent intent = new Intent(
						Settings.ACTION_CAPTIONING_SETTINGS);
				startActivityForResult(intent, CAPTIONS_REQUEST);
			} else {
				// The first showDialog for this id calls onCreateDialog; the activity keeps the
				// built dialog until removeDialog discards it.
				this.showDialog(CAPTIONS_REQUEST);
			}
			break;
		case R.id.settings_download_storage_row:
			clickDialog = new DownloadStorageTypeDialog(this);
			// Dismissing the dialog calls onDismiss here, which posts the refresh so the new
			// choice appears in the subtitle.
			clickDialog.setOnDismissListener(this);
			clickDialog.show();
			break;
		case R.id.settings_num_column_row:
			clickDialog = new GridColumnsCountDialog(this);
			clickDialog.setOnDismissListener(this);
			clickDialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int responseCode, final Intent intent) {
		// The response code is ignored; returning from the system screen for this request always
		// re-reads the caption preferences.
		if (requestCode == CAPTIONS_REQUEST) {
			VersionedCaptionHelper.instance().setSystemCaptionPreferences(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CAPTIONS_REQUEST:
			AlertDialog.Builder captionsBuilder = new AlertDialog.Builder(this);
			captionsBuilder.setTitle(Localizer
					.get(KEYS.HEADER_CLOSED_CAPTIONS));
			// Choosing an item stores the setting at once (which 0 enables captions) and updates
			// the subtitle, so the buttons below commit nothing further.
			captionsBuilder.setSingleChoiceItems(captionChoices,
					ElrorixApplication.getCaptionsEnabled() == true ? 0 : 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ElrorixApplication.setCaptionsEnabled(which == 0);
							if (captionsText != null) {
								captionsText.setText(captionChoices[which]);
							}
						}
					});
			captionsBuilder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// Removing instead of only dismissing makes the next showDialog
							// rebuild the dialog with the current setting as the checked item.
							removeDialog(CAPTIONS_REQUEST);
						}
					});
			captionsBuilder.setPositiveButton(
					Localizer.get(KEYS.GENERAL_SETTINGS),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Opens the in-app caption settings screen and drops the cached
							// dialog, just as the OK button does.
							startActivity(new Intent(AppPreferencesActivity.this, CaptionSettingsFragmentActivity.class));
							removeDialog(CAPTIONS_REQUEST);
						}
					});
			dialog = captionsBuilder.create();
			break;
		default:
			// Ids other than CAPTIONS_REQUEST are left to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onDismiss(DialogInterface dialog) {
		// Posts a message rather than refreshing directly, so the update runs after the dismissal
		// completes.
		mRefreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void handleSearchEnter(String query) {
		// no search
	}

	@Override
	public void handleSearchSelect(ElrorixContent content) {
		// no search
	}

	@Override
	public void clearSearch() {
		// no search
		this.handleSearchEnter("");
	}

	@Override
	public ContentsCollection handleSearchTyping(String currentText) {
		// no search
		return null;
	}

	public boolean shouldHandleSearch() {
		// no search
		return false;
	}

	@Override
	public int[] getVisibleMenuItems() {
		return new int[] { R.id.menuHelp };
	}

	@Override
	public boolean onSelectItem(MenuItem item) {
		if (item.getItemId() == R.id.menuHelp) {
			// The method returns true for every item, so all selections count as handled even
			// though only help does anything.
			AppHandler.handleHelpClick(this, this.getClass());
		}

		return true;
	}

}
