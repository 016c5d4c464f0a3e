/*
 * Season details screen that supplies its layout and acts on a pending deep link aimed at this
 * season, either starting playback of a matching child or opening that child's title details. The
 * download callbacks only defer to the superclass, and deleting a download triggers nothing here.
 */
package net.elrorix.android.view;

import android.os.Bundle;
import android.view.View;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.common.AbstractSeasonDetailsActivity;

public final class SeasonDetailsActivity extends AbstractSeasonDetailsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.seasons_details_layout);
	}

	/**
	 * Returns without action when the activity is finishing, there is no deep link, the link is
	 * already consumed, or its contentId differs from this locker's rights id. Otherwise it shows
	 * the streaming UI and marks the action consumed before dispatching on the sub-action.
	 */
	@Override
	protected void handleRequestedStreamOrDownload() {
		// verify automated stream or download
		if (isFinishing() || ElrorixApplication.getDeepLinkData() == null
				|| ElrorixApplication.getDeepLinkData().isConsumed()
				|| !contentlocker.getRightsId().equals(ElrorixApplication.getDeepLinkData().contentId)) {
			return;// completely out of context
		}
		populateStreamingUi();
		
		// requested stream or download
		ElrorixApplication.getDeepLinkData().consumeAction();
		// Finds the child whose content id equals the deep link's contentId; when none matches,
		// nothing further happens.
		ContentLocker requestChild = null;
		for (ContentLocker child : ((ContentLocker)contentlocker).getChildrenList()) {
			if (child.getContentId().equals(ElrorixApplication.getDeepLinkData().contentId)) {
				requestChild = child;
				break;
			}
		}
		if (requestChild != null) {
			// A throwaway view carries the matched child as its tag, so the existing watch-now
			// click listener can be called directly for that child.
			View v = new View(this);
			v.setTag(requestChild);
			if (ElrorixApplication.getDeepLinkData().isWatchSubAction()) {
				watchNowClickListener.onClick(v);
				ElrorixApplication.getDeepLinkData().consumeAction();
			} else if (ElrorixApplication.getDeepLinkData().isDownloadSubAction()) {
				Starter.launchTitleDetailActivity(requestChild, this);
			}
		}
	}

	/**
	 * Intentionally empty: confirming a download delete does nothing on this screen.
	 */
	@Override
	protected void onDeleteDownloadConfirm() {
		// null implementation
		return;
	}

    @Override
	public void downloadHasCancelled() {
		super.downloadHasCancelled();
	}
    
	@Override
	public void downloadHasFinished() {
		super.downloadHasFinished();
	}
	
	@Override
	public void downloadHasDeleted() {
		super.downloadHasDeleted();
	}
	
	@Override
	public void downloadHasFailed() {
		super.downloadHasFailed();
	}
}
