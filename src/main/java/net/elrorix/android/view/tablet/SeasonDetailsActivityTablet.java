/*
 * Tablet season screen that lists the episodes of a season and lets each one be watched,
 * downloaded, or have its download cancelled or deleted. setupChildrenRowView fills each episode
 * row, and picks the watch button and download panel state from rights, fulfillability, DRM,
 * connectivity and download status. The row listeners store the clicked episode in
 * mSelectedChildrenContent, and getCurrentPlayableContentLocker then prefers it over the season,
 * so the delete, confirm and shared download handlers act on that episode.
 * handleRequestedStreamOrDownload replays a pending deep link by handing a tagged throwaway view
 * to those same listeners.
 */
package net.elrorix.android.view.tablet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ObjectHolder;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.AbstractSeasonDetailsActivity;
import net.elrorix.android.view.widget.DownloadPanel;

/**
 * SeasonDetailsActivity is the view for children grid
 */
public final class SeasonDetailsActivityTablet extends
		AbstractSeasonDetailsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.seasons_details_layout);
		TabletUtils.setTabletLayout(this);
	}

	@Override
	protected int getChildrenRowId() {
		return R.layout.episode_list_row_tablet;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// force to fetch a fresh layout
		contentHeaderView = null;
		childrenListView = null;
		super.onConfigurationChanged(newConfig);
		// redo layout
		setContentView();
		setupView();
		// The second argument is true when an audio track is selected or the season content is
		// downloaded.
		initViews(contentlocker, !StringHelper.isEmpty(selectedAudio)
				|| DownloadHelper.isDownloaded(contentlocker));
	}

	@Override
	protected void setupChildrenRowView(View episodeRow, ContentLocker child) {
		TextView textNumber = (TextView) episodeRow
				.findViewById(R.id.episode_text_number);
		// For example, episode 3 is shown as "3. " in front of its name.
		textNumber.setText(child.getEpisodeNumber() + ". ");
		TextView textName = (TextView) episodeRow
				.findViewById(R.id.episode_text_name);
		textName.setText(child.getName());

		// A non-empty rights id is required before the watch button or the download panel can be
		// enabled.
		boolean bHasEpisodeRight = !StringHelper.isEmpty(child.getRightsId());

		Button watchNowBtn = (Button) episodeRow
				.findViewById(R.id.episode_watch_btn);
		if (watchNowBtn != null) {
			// This first pass tags the button with the episode. A row that fails this test stays
			// hidden, because the block below tests the same rights and fulfillable condition.
			if (bHasEpisodeRight && child.isFulfillable()){
				watchNowBtn.setText(Localizer.get(KEYS.MYCOLLECTION_WATCHBTN));
				watchNowBtn.setTag(child);
				watchNowBtn.setEnabled(true);
				watchNowBtn.setVisibility(View.VISIBLE);
			}
			else{
				watchNowBtn.setEnabled(false);
				watchNowBtn.setVisibility(View.GONE);
			}
		}
		
		boolean isDownloaded = bHasEpisodeRight && DownloadHelper.isDownloaded(child);
		// This refines the button state. If the episode can be streamed online, the button follows
		// bShowWatchDownload, and INVISIBLE keeps its space in the row. If the episode is
		// downloaded, it always shows an offline-watch label, even without a connection. Otherwise
		// it is disabled.
		if (watchNowBtn != null && bHasEpisodeRight && child.isFulfillable()) {
			if (Drm.logic().isAssetPlayable(child) && 
					ElrorixApplication.isConnected()
					&& !isDownloaded 			// don't show if already downloaded
					&& child.isFulfillable()) 	
			{
				watchNowBtn.setEnabled(bShowWatchDownload);
				watchNowBtn.setVisibility(bShowWatchDownload? View.VISIBLE :View.INVISIBLE);
				watchNowBtn.setOnClickListener(watchNowClickListener);
			} 			
			else if(isDownloaded)
			{
				watchNowBtn.setEnabled(true);
				watchNowBtn.setText(Localizer.get(KEYS.TITLEDETAIL_WATCHOFFLINE));
				watchNowBtn.setVisibility(View.VISIBLE);
				watchNowBtn.setOnClickListener(watchNowClickListener);
			}
			else {
				watchNowBtn.setEnabled(false);
				watchNowBtn.setVisibility(bShowWatchDownload? View.VISIBLE : View.INVISIBLE);
			}
		}

		TextView episodeSynopsisText = (TextView) episodeRow.findViewById(R.id.episode_text_synopsis);
		if (episodeSynopsisText != null) {
			episodeSynopsisText.setText(child.getShort_synopsis());
		}

		DownloadPanel downloadPanel = (DownloadPanel) episodeRow.findViewById(R.id.episode_download_panel);
		// The panel is only loaded for episodes with a right that are fulfillable. It receives
		// this activity's episode-specific download and delete listeners.
		if (bHasEpisodeRight && downloadPanel != null && child.isFulfillable()) {
			downloadPanel.setVisibility(View.VISIBLE);
			downloadPanel.setEnabled(true);
			downloadPanel.load(this, child, downloadEpisodeClickListener, downloadDeleteClickListener);

			// While a download is running, this activity registers for download and progress
			// updates and shows the current progress straight away.
			if (ElrorixApplication.isFilmDownloading(child)) {
				DownloadUpdateService.addDownloadListener(this);
				ElrorixApplication.registerProgressListener(this);
				downloadPanel.updateProgress(DownloadHelper.getMovieDownloadProgress(child));
			} 
			else {
				if (Drm.logic().isAssetDownloadable(child) && 
						ElrorixApplication.isConnected() 
						&& !isDownloaded 			// don't show if already downloaded
						) 
				{
					// Rentals, and screens where bShowWatchDownload is false, hide the panel. The
					// fallback branch below uses the same rule. Only downloaded episodes always
					// show the panel.
					downloadPanel.setVisibility(!bShowWatchDownload || child.isRental() ? View.INVISIBLE : View.VISIBLE);
				} 
				else if (isDownloaded) 
				{
					downloadPanel.setVisibility(View.VISIBLE);
				} 
				else {
					downloadPanel.setVisibility(!bShowWatchDownload || child.isRental() ? View.INVISIBLE : View.VISIBLE);
				}
					
			}
		} 
		else if (downloadPanel != null) {
			downloadPanel.setVisibility(View.GONE);
			downloadPanel.setEnabled(false);
		}
	}

	/**
	 * Return either parent or the selected child
	 */
	@Override
	protected ContentLocker getCurrentPlayableContentLocker()
	{
		// mSelectedChildrenContent stays null until a row's download or delete listener sets it.
		return mSelectedChildrenContent!=null ? mSelectedChildrenContent : contentlocker;
	}
	
	/**
	 * The view's tag must be a ContentLocker. The episode is stored as the selection and as the
	 * application's current content before the shared downloadClickListener runs.
	 */
	private View.OnClickListener downloadEpisodeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ElrorixLogger.logButtonClick(SeasonDetailsActivityTablet.this, "Download");
			if (v.getTag() != null && v.getTag() instanceof ContentLocker) {
				// Get the child item
				mSelectedChildrenContent = (ContentLocker) v.getTag();
				ElrorixApplication.setCurrentContent(mSelectedChildrenContent); 
				downloadClickListener.onClick(v);
			}
		}
	};
	

	/**
	 * If a download is in progress, a cancel dialog is shown. If the episode is fully downloaded,
	 * it is stashed and a delete dialog is shown. In any other case nothing happens.
	 */
	private View.OnClickListener downloadDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ElrorixLogger.logButtonClick(SeasonDetailsActivityTablet.this, "Delete Download");
			if (v.getTag() != null && v.getTag() instanceof ContentLocker) {
				// Get the child item
				mSelectedChildrenContent = (ContentLocker) v.getTag();

				if (DownloadHelper.isMovieDownloadInProgress(getCurrentPlayableContentLocker())) 
				{
					showDialog(1000000201, downloadCancelDialogListener);
				} 
				else if (DownloadHelper.isDownloaded(getCurrentPlayableContentLocker())) 
				{
					// The stash key is the dialog id as a string. onDeleteDownloadConfirm removes
					// the same key.
					ObjectHolder.instance().put(String.valueOf(1000000202), getCurrentPlayableContentLocker());
					showDialog(1000000202, downloadDeleteDialogListener);
				}
			}
		};
	};


	@Override
	protected void onDeleteDownloadConfirm()
	{
		// The stash entry is cleared first. The selected episode's download is then deleted, and
		// the list adapter is refreshed so the rows redraw. The analytics label uses the season
		// name, not the episode name.
		ObjectHolder.instance().remove(String.valueOf(1000000202));
		DownloadHelper.deleteDownloadedMovie(getCurrentPlayableContentLocker());
		tdsTableListAdapter.notifyDataSetChanged();
		DownloadUpdateService.updateListeners(4);
		GAnalytics.trackEvent("Download", "Delete", contentlocker.getName());
	}
	

	@Override
	/**
	 * If there is a stream or download request, do it accordingly here
	 */
	protected void handleRequestedStreamOrDownload()
	{
		// The request is accepted only if the activity is not finishing, a deep link exists and is
		// not yet consumed, and its contentId equals this season's rights id.
		boolean validRequest = !isFinishing() && 
			ElrorixApplication.getDeepLinkData() != null &&
			!ElrorixApplication.getDeepLinkData().isConsumed() &&  
			contentlocker.getRightsId().equals(ElrorixApplication.getDeepLinkData().contentId);
		
		if(!validRequest)
			return;
		
		//Show UI
		populateStreamingUi();
		// The request is consumed before the children are searched, so it is used up even when no
		// episode matches.
		ElrorixApplication.getDeepLinkData().consumeAction();
		
		// Get list of individual episode or season content locker object
		ContentLocker requestChild = null;
		for (ContentLocker child : contentlocker.getChildrenList()) {
			// Each episode's content id is compared with the same deep link contentId that was
			// checked against the season above.
			if (child.getContentId().equals(ElrorixApplication.getDeepLinkData().contentId)) 
			{
				requestChild = child;
				break;
			}
		}
		
		if(requestChild != null)
		{
			// A throwaway view carries the episode as its tag, so the row click listeners can be
			// reused unchanged.
			View view = new View(this);
			view.setTag(requestChild);
			
			if (ElrorixApplication.getDeepLinkData().isWatchSubAction()) 
			{
				watchNowClickListener.onClick(view);
			}
			else if (ElrorixApplication.getDeepLinkData().isDownloadSubAction() && 
					!DownloadHelper.isDownloaded(requestChild)) 
			{
				downloadEpisodeClickListener.onClick(view);
			}
			ElrorixApplication.getDeepLinkData().consumeAction();
		}
	}
}
