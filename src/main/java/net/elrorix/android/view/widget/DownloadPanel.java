package net.elrorix.android.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.FlixUtils;
import net.elrorix.android.view.DialogBuilder;

/**
 * Shows one of three states for a single locker: the download button, the in-progress layout, or
 * the downloaded layout with delete. Child views are found lazily, on layout or load.
 */
public final class DownloadPanel extends LinearLayout {

	/**
	 * Download button
	 */
	private Button mDownloadButton;
	
	private RelativeLayout mDownloadingLayout;
	
	/**
	 * Download progress bar
	 */
	private ProgressBar mDownloadProgressBar;
	
	/**
	 * Download size text: {downloaded_size}/{full_length}, e.g. 1.2GB/2.0GB
	 */
	private TextView mDownloadingSizeText;
	
	/**
	 * Download percentage, e.g. 60%
	 */
	private TextView mDownloadingPercentageText;
	
	/**
	 * Cancel download button
	 */
	private ImageButton mCancelDownloadButton;
	
	private RelativeLayout mDownloadedLayout; 
	
	private TextView mDownloadedText;
	
	/**
	 * Delete button
	 */
	private ImageButton mDeleteDownloadButton;

	/**
	 * Callback for user clicking download button
	 */
	private OnClickListener mDownloadClickListener;

	/**
	 * Callback for user clicking delete download button, or cancel downloading
	 * button
	 */
	private OnClickListener mDownloadDeleteClickListener;

	/**
	 * Download right
	 */
	private ContentLocker mDownloadRight;

	/**
	 * Download progress information
	 */
	private DownloadHelper.DownloadProgressWrapper mDownloadProgress;

	/**
	 * Enum type for different progress update methods
	 */
	private enum ProgressUpdateMode {
		PROGRESS_PERCENTAGE_TEXT, PROGRESS_PIE_CHART, PROGRESS_BAR
	}

	/**
	 * Current progress update method
	 */
	private ProgressUpdateMode mProgressUpdateMode = ProgressUpdateMode.PROGRESS_PERCENTAGE_TEXT;
	
	/**
	 * Current activity instance on the interface
	 */
	private Activity mActivity;

	
	/*
	 * Interrupt the download process, if the S5 is detected and has a SD card.
	 */
	private final OnClickListener interruptDownloadCheckClickListener = new OnClickListener(){
        @Override
        public void onClick(final View v) {
        	if (ElrorixApplication.getDownloadStorageType().equals(DownloadHelper.StorageType.REMOVABLE) && FlixUtils.isDeviceGalaxyS5() )
			{
				// Uses the activity set in load(), so it depends on load having run.
				DialogBuilder.showGalaxyS5SDCardDownloadWarningDialog(mActivity, 0, null, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						case DialogInterface.BUTTON_POSITIVE:
							if (mDownloadClickListener != null)
								mDownloadClickListener.onClick(v);
							break;
						}
					}
				});
					
			}
			else
			{
				if (mDownloadClickListener != null)
					mDownloadClickListener.onClick(v);
			}
		}
	};
	
	public DownloadPanel(Context context) {
		super(context);
	}

	public DownloadPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Runs on every layout pass, so listeners passed to a later load() are attached even after
		// the first layout.
		initialize();
	}

	private void initialize() {
		if (mDownloadButton == null) {
			mDownloadButton = (Button) findViewById(R.id.download_text);
		}
		
		if (mDownloadButton != null) {
			mDownloadButton.setText(Localizer.get(KEYS.MYCOLLECTION_DOWNLOADBTN));
			// The button is enabled here only before a locker is loaded; refresh() sets the real
			// enabled state from the locker.
			if (mDownloadRight == null) {
				mDownloadButton.setEnabled(true);
			}
			//refresh() will determine whether to enable/disable the download button
			mDownloadButton.setOnClickListener(interruptDownloadCheckClickListener);
		}
		
		// Looked up once. If the layout is absent, the lookup is retried on the next call.
		if (mDownloadingLayout == null) {
			mDownloadingLayout = (RelativeLayout) findViewById(R.id.downloading_layout);
			mDownloadProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar_horizontal);
			mDownloadingSizeText = (TextView) findViewById(R.id.downloading_size_text);
			mDownloadingPercentageText = (TextView) findViewById(R.id.downloading_percentage_text);
			mCancelDownloadButton = (ImageButton) findViewById(R.id.cancel_download_button);
		}
		
		if (mCancelDownloadButton != null) {
			// Reassigned on each call because load() can replace the delete listener.
			mCancelDownloadButton.setOnClickListener(mDownloadDeleteClickListener);
		}
		
		if (mDownloadedLayout == null) {
			mDownloadedLayout = (RelativeLayout) findViewById(R.id.downloaded_layout);
			mDownloadedText = (TextView) findViewById(R.id.downloaded_text);
			mDeleteDownloadButton = (ImageButton) findViewById(R.id.delete_button);
		}
		
		if (mDeleteDownloadButton != null) {
			mDeleteDownloadButton.setOnClickListener(mDownloadDeleteClickListener);
		}
	}
	
	/**
	 * Set up download panel with download right and callback routines
	 * 
	 * @param activity
	 *            Activity hosting the panel
	 * @param downloadRight
	 *            Download right information
	 * @param downloadClickListener
	 *            Download button click listener 
	 * @param downloadDeleteClickListener
	 *            Cancel download/Delete download button click listener
	 */
	public void load(Activity activity, ContentLocker downloadRight,
			View.OnClickListener downloadClickListener,
			View.OnClickListener downloadDeleteClickListener) {
		// Fields are set before initialize() so the new listeners get attached, and refresh() runs
		// last so the views reflect this locker.
		mDownloadRight = downloadRight;
		mActivity = activity;
		mDownloadClickListener = downloadClickListener;
		mDownloadDeleteClickListener = downloadDeleteClickListener;

		initialize();
		
		refresh();
	}

	/**
	 * Update download progress of the item
	 * 
	 * @param progress
	 *            Download progress information
	 */
	public void updateProgress(DownloadHelper.DownloadProgressWrapper progress) {
		mDownloadProgress = progress;
		refresh();
	}

	/**
	 * Refresh display of the download panel 
	 */
	public void refresh() {
		boolean isDownloadButtonVisible = false;
		boolean isDownloadButtonEnabled = true;
		boolean isDownloadProgressBarVisible = false;
		boolean isDeleteVisible = false;
		boolean isDownloadCompleted = false;
		
		if (mDownloadRight != null) {
			// Get the current state of download for this item
			// Show download item info by connection state and download status

			// Offline state
			if (ElrorixApplication.isConnected() == false) {

				if (DownloadHelper.isDownloaded(mDownloadRight)){
					isDeleteVisible = true;
				}
				// Downloading is not allowed
				else {
					isDownloadButtonVisible = true;
					isDownloadButtonEnabled = false;
				}
				
			}
			// Online state
			else {
				if (DownloadHelper.isMovieDownloadInProgress(mDownloadRight)) {
					isDownloadProgressBarVisible = true;
				}
				else if (DownloadHelper.isDownloaded(mDownloadRight)) {
					isDownloadCompleted = true;
					isDeleteVisible = true;
				}
				else {
					isDownloadButtonVisible = true;
					
					// Enable the download button only if downloads are left
					if (mDownloadRight.getNum_of_downloads() > 0){
						isDownloadButtonEnabled = true;
					}
					else
					{
						isDownloadButtonEnabled = false;
					}
				}

			}
						
			// Show download button
			if (mDownloadButton != null) {
				if (isDownloadButtonVisible) {
					mDownloadButton.setVisibility(View.VISIBLE);
					// The tag carries the locker, so click listeners can tell which item was
					// clicked.
					mDownloadButton.setTag(mDownloadRight);
					mDownloadButton.setEnabled(isDownloadButtonEnabled);
					mDownloadButton.setClickable(isDownloadButtonEnabled);
				} else {
					mDownloadButton.setVisibility(View.GONE);
				}
			}
			
			boolean isDownloadingProgressQuantifiable = false;
			
			if (mDownloadingLayout != null) {
				mDownloadingLayout.setVisibility(isDownloadProgressBarVisible ? View.VISIBLE
						: View.GONE);
				
				if (isDownloadProgressBarVisible) {
					// Progress counts only above 0 percent. Until then the bar is indeterminate,
					// and the size text, percentage and cancel button are hidden.
					isDownloadingProgressQuantifiable = (mDownloadProgress != null && mDownloadProgress.getProgressPercentage() > 0) ?
							true : false;
					
					
					if (mDownloadingSizeText != null) {
						mDownloadingSizeText.setVisibility(isDownloadingProgressQuantifiable ? View.VISIBLE : View.GONE);
						
						if (isDownloadingProgressQuantifiable){
							String text = DownloadHelper.readableFileSize(mDownloadProgress.getDownloadedSize()) + " / " + DownloadHelper.readableFileSize(mDownloadProgress.getTotalSize());
							mDownloadingSizeText.setText(text);
						}
					}
					
					if (mDownloadingPercentageText != null) {
						mDownloadingPercentageText.setVisibility(isDownloadingProgressQuantifiable ? View.VISIBLE : View.GONE);
						
						if (isDownloadingProgressQuantifiable){
							// Truncated, e.g. 59.7 shows as "59%".
							String text = ((int) mDownloadProgress.getProgressPercentage()) + "%";
							mDownloadingPercentageText.setText(text);
						}
					}
					
					
					if (mDownloadProgressBar != null) {
						mDownloadProgressBar.setIndeterminate(!isDownloadingProgressQuantifiable);
						
						if (isDownloadingProgressQuantifiable){
							mDownloadProgressBar.setProgress((int) mDownloadProgress.getProgressPercentage());
						}
					}
					
					if (mCancelDownloadButton != null){
						mCancelDownloadButton.setTag(mDownloadRight);
						mCancelDownloadButton.setVisibility(isDownloadingProgressQuantifiable ? View.VISIBLE : View.GONE);
					}
				}
			}

			if (mDownloadedLayout != null) {
				mDownloadedLayout.setVisibility(isDeleteVisible?View.VISIBLE:View.GONE);
				
				if (mDownloadedText != null) {
					if (isDownloadingProgressQuantifiable || isDownloadCompleted){
						// Stays 0 when no downloaded file info is found, so the text then shows a
						// zero size.
						long downloadedSize = 0;
						DownloadHelper.DownloadedMovieFileInfo downloadedInfo = DownloadHelper.findDownloadedMovieInfo(mDownloadRight);
						if (downloadedInfo != null)
							downloadedSize= downloadedInfo.fileSize;
						String text = Localizer.get(KEYS.TITLEDETAIL_DOWNLOADED) + " (" + DownloadHelper.readableFileSize(downloadedSize) + ")";
						mDownloadedText.setText(text);
					}
				}
				
				if (mDeleteDownloadButton != null) {
					mDeleteDownloadButton.setTag(mDownloadRight);
				}
			}
		}
	}
}
