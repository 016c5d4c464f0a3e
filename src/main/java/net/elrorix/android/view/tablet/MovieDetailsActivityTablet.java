/*
 * Tablet movie details screen that inflates the shared seasons details layout with tablet styling.
 * On a configuration change it clears the cached header and list views, lets the base class react,
 * then re-inflates and re-initialises the views for the same content.
 */
package net.elrorix.android.view.tablet;

import android.content.res.Configuration;

import com.elrorix.video.R;

import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.AbstractMovieDetailsActivity;

/**
 * MovieDetailsActivityTablet is the tablet details view for a single movie.
 */
public final class MovieDetailsActivityTablet extends AbstractMovieDetailsActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.seasons_details_layout);
		TabletUtils.setTabletLayout(this);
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
		// The second argument is true when an audio track has been selected or the movie is
		// already downloaded.
		initViews(contentlocker, !StringHelper.isEmpty(selectedAudio)
				|| DownloadHelper.isDownloaded(contentlocker));
	}
}
