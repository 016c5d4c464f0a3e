/*
 * Extends the parent-content detail screen for a single movie. The list gets an extra last row
 * holding the movie metadata footer. When the movie has a trailer URL, a shared sentinel
 * ContentLocker is put at the front of the children list, so its row is drawn as a trailer row and
 * plays the trailer on click. The watch-now label and download panel start invisible in setupView;
 * populateStreamingUi and prepareDownloadControls later show them according to DRM playability,
 * connectivity, fulfillability and download state. handleRequestedStreamOrDownload, run after
 * content loads, hooks up download progress listeners and replays a pending deep-link watch or
 * download action once.
 */
package net.elrorix.android.view.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.List;
import java.util.TimerTask;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.ObjectHolder;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.widget.DownloadPanel;

public abstract class AbstractMovieDetailsActivity extends AbstractParentContentDetaiActivity {

	/**
	 * Sentinel child for the trailer row. Rows are recognised by reference comparison (==), so
	 * this one static instance must be both the object inserted into the children list and the one
	 * compared against.
	 */
	private static final ContentLocker dummyTrailerContent = ContentLocker.getMockInstance("trailer_cid",
			ElrorixContent.ContentType.UNKNOWN.toString(), ContentLocker.RightsType.DC.toString(),
			"EMPTY_CONTENT_ID", PhysicalAsset.Definition.SD.toString());

	protected TextView watchNowPanel;
	private DownloadPanel downloadPanel;
	private View contentFooterDetailView;

	protected static final String ROW_TYPE_TRAILER = "trailer";
	protected static final String ROW_TYPE_FOOTER = "footer";

	/**
	 * Timer tasks run off the UI thread. Sending a message here runs populateStreamingUi on the
	 * thread whose Looper this Handler was created on, which is the main thread because activity
	 * fields are initialised during construction there.
	 */
	private final Handler populateStreamingUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			populateStreamingUi();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentSelectedContent = contentlocker;
	}

	@Override
	protected String getTitleDisplayName() {
		return contentlocker.getName();
	}

	@Override
	protected void setupView() {
		super.setupView();

		watchNowPanel = (TextView) findViewById(R.id.watch_now_panel);
		if (watchNowPanel != null) {
			watchNowPanel.setTag(contentlocker);
			watchNowPanel.setText(Localizer.get(KEYS.MYCOLLECTION_WATCHBTN));
			// Stays hidden until populateStreamingUi picks one of three states: enabled watch,
			// watch offline, or disabled. INVISIBLE keeps its layout space.
			watchNowPanel.setVisibility(View.INVISIBLE);
		}
		downloadPanel = (DownloadPanel) findViewById(R.id.md_download_panel);
		if (downloadPanel != null) {
			downloadPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Falls back to the metadata footer layout when neither the activity nor the parent's header
	 * view has the id. The footer is inflated once, on the first miss, and that same view is
	 * returned as the last list row.
	 */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null) {
			if (contentFooterDetailView == null) {
				if (childrenListView == null) {
					childrenListView = (ListView) findViewById(R.id.episodes_list);
				}
				// attachToRoot is false, so the list only supplies layout params;
				// getChildrenRowView hands this view to the list as the footer row.
				contentFooterDetailView = getLayoutInflater().inflate(R.layout.movie_detail_metadata, childrenListView,
						false);
			}
			v = contentFooterDetailView.findViewById(id);
		}
		return v;
	}

	@Override
	protected void initViews(ContentLocker content, boolean bEnablePlayControls) {
		super.initViews(content, bEnablePlayControls);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void delayedStreamingUiUpdate() {
		// With no page timer the refresh is skipped; otherwise populateStreamingUi runs about 1000
		// ms later through the handler.
		if (mPageTimer != null) {
			mPageTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					populateStreamingUiHandler.sendEmptyMessage(0);
				}

			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ElrorixApplication.removeProgressListener(this);
		DownloadUpdateService.removeDownloadListener(this);
	}

	@Override
	protected void updateProgress() {
		// The panel is refreshed while downloading, once downloaded, or whenever the download is
		// not cancelled; super then redraws the list rows.
		if (DownloadHelper.isMovieDownloadInProgress(contentlocker) || DownloadHelper.isDownloaded(contentlocker)
				|| !contentlocker.isDownloadCanceled()) {
			downloadPanel.updateProgress(DownloadHelper.getMovieDownloadProgress(contentlocker));
		}
		super.updateProgress();
	}

	@Override
	protected void handleRequestedStreamOrDownload() {

		// For an active download, listen for download and progress events (removed again in
		// onDestroy) and draw the current progress at once.
		if (contentlocker != null && ElrorixApplication.isFilmDownloading(contentlocker)) {
			DownloadUpdateService.addDownloadListener(this);
			ElrorixApplication.registerProgressListener(this);
			updateProgress();
		}

		// A deep link applies only once and only to this title: it must exist, be unconsumed and
		// carry this content id. A link for another id is left untouched for the screen it belongs
		// to.
		if (!isFinishing() && ElrorixApplication.getDeepLinkData() != null
				&& !ElrorixApplication.getDeepLinkData().isConsumed()
				&& contentlocker.getContentId().equals(ElrorixApplication.getDeepLinkData().contentId)) {
			populateStreamingUi();
			// Consumed before dispatching the click, so a later call does not repeat the action.
			ElrorixApplication.getDeepLinkData().consumeAction();
			if (ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_WATCH
					.equals(ElrorixApplication.getDeepLinkData().subAction)) {
				watchNowClickListener.onClick(watchNowPanel);
			} else if (ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_DOWNLOAD
					.equals(ElrorixApplication.getDeepLinkData().subAction)
					&& !DownloadHelper.isDownloaded(contentlocker)) {
				// A title already downloaded is not downloaded again, though the link is still
				// consumed.
				downloadClickListener.onClick(downloadPanel);
			}

		}
	}

	@Override
	protected void onDeleteDownloadConfirm() {
		ObjectHolder.instance().remove(String.valueOf(1000000202));
		DownloadHelper.deleteDownloadedMovie(contentlocker);
		DownloadUpdateService.updateListeners(4);
		// The downloaded branch of populateStreamingUi sets the watch-offline label and the online
		// branch never resets it, so the normal label is restored before the delayed refresh.
		watchNowPanel.setText(Localizer.get(KEYS.MYCOLLECTION_WATCHBTN));
		delayedStreamingUiUpdate();
		GAnalytics.trackEvent("Download", "Delete", contentlocker.getName());
	}

	@Override
	protected void populateStreamingUi() {
		super.populateStreamingUi();
		boolean isDownloaded = DownloadHelper.isDownloaded(contentlocker);

		watchNowPanel.setTag(contentlocker);

		// Online playback needs DRM playability, connectivity, fulfillability and no local copy. A
		// downloaded title shows watch offline regardless of connectivity. Otherwise the button
		// stays visible but disabled.
		if (Drm.logic().isAssetPlayable(contentlocker) && ElrorixApplication.isConnected() && !isDownloaded
				&& contentlocker.isFulfillable()) {
			watchNowPanel.setEnabled(true);
			watchNowPanel.setVisibility(View.VISIBLE);
			watchNowPanel.setOnClickListener(watchNowClickListener);
		} else if (isDownloaded) {
			watchNowPanel.setEnabled(true);
			watchNowPanel.setText(Localizer.get(KEYS.TITLEDETAIL_WATCHOFFLINE));
			watchNowPanel.setVisibility(View.VISIBLE);
			watchNowPanel.setOnClickListener(watchNowClickListener);
		} else {
			watchNowPanel.setEnabled(false);
			watchNowPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void prepareDownloadControls() {
		boolean isDownloaded = DownloadHelper.isDownloaded(contentlocker);
		downloadPanel.setTag(contentlocker);
		// Unlike the watch button, a title that is neither downloadable now nor downloaded hides
		// the panel entirely with GONE.
		if (Drm.logic().isAssetDownloadable(contentlocker) && ElrorixApplication.isConnected()
				&& contentlocker.isFulfillable()) {
			downloadPanel.setVisibility(View.VISIBLE);
			downloadPanel.load(this, contentlocker, downloadClickListener, downloadDeleteClickListener);
		} else if (isDownloaded) {
			downloadPanel.setVisibility(View.VISIBLE);
			downloadPanel.load(this, contentlocker, downloadClickListener, downloadDeleteClickListener);
		} else {
			downloadPanel.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getHeaderId() {
		return R.layout.movie_detail_poster_buttons;
	}

	@Override
	protected ContentLocker getCurrentListChildAtIndex(int childIndex) {
		// The index is already offset past the header row, and position 0 may hold the trailer
		// sentinel.
		return contentlocker.getExtraContetnsList().get(childIndex);
	}

	@Override
	protected List<ContentLocker> getCurrentChildrenList() {
		// Mutates the content's extras list. The sentinel goes in at position 0 only when a
		// trailer URL exists and position 0 is not already the sentinel, so the many calls from
		// row counting and binding insert it once.
		if (!StringHelper.isEmpty(contentlocker.getTrailerURL())
				&& (contentlocker.getExtraContetnsList().size() == 0 || contentlocker
						.getExtraContetnsList().get(0) != dummyTrailerContent)) {
			contentlocker.getExtraContetnsList().add(0, dummyTrailerContent);
		}
		return contentlocker.getExtraContetnsList();
	}

	@Override
	protected int getDisplayChildrenListItemCount() {
		// Adds one row for the footer. Example: a trailer plus two extras gives a list of 3, super
		// returns 4, and this returns 5: header 0, children 1–3, footer 4. With no children the
		// result is 2, header and footer.
		return super.getDisplayChildrenListItemCount() + 1;
	}

	/**
	 * Row 0 is the header and the last row is the metadata footer. When a
	 * trailer URL exists, a trailer row is shown before the other children.
	 */
	@Override
	protected View getChildrenRowView(int index, View view) {
		if (index == 0) {
			view = super.getChildrenRowView(index, view);
		} else if (index == getDisplayChildrenListItemCount() - 1) {
			// A recycled view tagged as footer is kept; anything else is replaced by the single
			// footer view.
			if (view == null || !ROW_TYPE_FOOTER.equals((String) view.getTag(R.id.episode_arrow))) {
				view = contentFooterDetailView;
			}
		} else {
			ContentLocker content = getCurrentListChildAtIndex(index - 1);

			if (content == dummyTrailerContent) {
				View target = view;
				// A recycled view is reused only if it was tagged as a trailer row; the tag
				// written below lets later recycling recognise it.
				if (view == null || !ROW_TYPE_TRAILER.equals((String) view.getTag(R.id.episode_arrow))) {
					target = getLayoutInflater().inflate(R.layout.trailer_list_row, childrenListView, false);
				}
				TextView trailerTxt = (TextView) target.findViewById(R.id.trailer_row_text_name);
				if (trailerTxt != null) {
					trailerTxt.setText(Localizer.get(KEYS.TITLEDETAIL_WATCH_TRAILER));
				}
				ImageButton watchTrailerBtn = (ImageButton) target.findViewById(R.id.trailer_row_watch_button);
				if (watchTrailerBtn != null) {
					watchTrailerBtn.setOnClickListener(trailerButtonOnClickListener);
					// Not focusable, so the row itself still receives list item clicks.
					watchTrailerBtn.setFocusable(false);
				}
				target.setTag(R.id.episode_arrow, ROW_TYPE_TRAILER);
				view = target;
			} else {
				view = super.getChildrenRowView(index, view);
			}
		}
		return view;
	}

	@Override
	protected String getRowTypeTag(int index) {
		// The footer tag stops footer views from being reused for other rows.
		return (index == getDisplayChildrenListItemCount() - 1) ? ROW_TYPE_FOOTER : super.getRowTypeTag(index);
	}

	@Override
	protected void onChildrenRowClick(int index) {

		// Header (0) and footer rows are ignored, and the trailer row plays the trailer instead of
		// opening a detail screen.
		if (index != getDisplayChildrenListItemCount() - 1 && index > 0) {

			ContentLocker content = getCurrentListChildAtIndex(index - 1);

			if (content == dummyTrailerContent) {

				playTrailer();

			} else {

				super.onChildrenRowClick(index);

			}
		}

	}

}
