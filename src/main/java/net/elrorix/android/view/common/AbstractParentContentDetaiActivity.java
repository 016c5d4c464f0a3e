/*
 * Builds a detail screen whose ListView shows a header view in row 0 and one row per child content
 * after it; subclasses supply the header layout and the children list. The inner adapter passes
 * row creation and clicks back to the activity's getChildrenRowView and onChildrenRowClick, so
 * subclasses reshape the list by overriding those and getDisplayChildrenListItemCount. initContent
 * first draws from the content already held, then requests full details. The result is merged into
 * or replaces contentlocker before the views are redrawn and handleRequestedStreamOrDownload runs.
 * A watch click on a child row records that child as the playable content.
 */
package net.elrorix.android.view.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.DialogBuilder;
import net.elrorix.android.view.widget.ElrorixProgressBar;

public abstract class AbstractParentContentDetaiActivity extends AbstractLockerDetailActivity {

	protected ChildrenListAdaptor tdsTableListAdapter;
	protected View contentHeaderView;
	protected ListView childrenListView;
	protected ContentLocker mSelectedChildrenContent;
	/**
	 * Reset in onCreate and set true once initViews receives content; the adapter uses it for its
	 * fallback row count.
	 */
	protected boolean bShowWatchDownload = false;

	protected static final String ROW_TYPE_HEADER = "header";
	protected static final String ROW_TYPE_CONTENT_CHILDREN = "children";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		bShowWatchDownload = false;
	}

	@Override
	protected void setupView() {
		super.setupView();

		// A subclass's findViewById fallback may already have found the list.
		if (childrenListView == null) {
			childrenListView = (ListView) findViewById(R.id.episodes_list);
		}

		// The adapter also acts as the item click listener, so clicks reach onChildrenRowClick.
		tdsTableListAdapter = new ChildrenListAdaptor(getApplicationContext());
		childrenListView.setAdapter(tdsTableListAdapter);
		childrenListView.setOnItemClickListener(tdsTableListAdapter);

	}

	/**
	 * Ids missing from the activity layout are looked up in the getHeaderId layout, which is
	 * inflated once on the first miss and reused as row 0.
	 */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null) {
			if (contentHeaderView == null) {
				if (childrenListView == null) {
					childrenListView = (ListView) findViewById(R.id.episodes_list);
				}
				contentHeaderView = getLayoutInflater().inflate(getHeaderId(), childrenListView, false);
			}
			v = contentHeaderView.findViewById(id);
		}
		return v;
	}

	@Override
	protected ContentLocker getCurrentPlayableContentLocker() {
		// A child chosen through a watch button takes precedence over the parent.
		return mSelectedChildrenContent != null ? mSelectedChildrenContent : contentlocker;
	}

	@Override
	protected String getTitleDisplayName() {
		return contentlocker.getName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so download state that changed while away is shown. This relies on
		// setupView having created the adapter.
		tdsTableListAdapter.notifyDataSetChanged();
	};

	@Override
	protected void initContent() {

		if (contentlocker == null) {

			// With no content there is nothing to show, so the screen closes.
			finish();

		} else {

			ContentDAO.getContentDetailByContentId(contentlocker.getContentId(), contentlocker.getRightsId(), false,
					true, true, new ResultListenerOnUI<ContentLocker>() {

						@Override
						public void onResultOnUI(ContentLocker result) {
							// A null result skips the redraw but still runs
							// handleRequestedStreamOrDownload.
							if (result != null) {
								// With the same non-empty rights id, the existing object is kept
								// and the details merged in. Otherwise the fetched object replaces
								// it and becomes the application's current content.
								if (!StringHelper.isEmpty(contentlocker.getRightsId())
										&& contentlocker.getRightsId().equals(result.getRightsId())) {
									contentlocker.initExtendData(result);
								} else {
									contentlocker = result;
									ElrorixApplication.setCurrentContent(contentlocker);
								}
								initViews(result, true);
								// Copies the fetched definition, audio and subtitle locale onto
								// the held content; a missing subtitle becomes an empty locale.
								contentlocker.setCurrentSelectedPreferences(result.getSelectedDefinition(),
										result.getSelectedAudio(false),
										result.getSelectedSubtitle() == null ? "" : result.getSelectedSubtitle()
												.getLocale());
							}

							handleRequestedStreamOrDownload();
						}

						@Override
						public void onExceptionOnUI(Exception e) {
							ExceptionHandler.handleException(e, AbstractParentContentDetaiActivity.this, null);
							// Any dialog button closes the screen after the error is reported.
							DialogBuilder.DialogEvents.instance().addListener(new DialogBuilder.DialogListener() {

								@Override
								public void onPositiveButtonClick(int which) {
									AbstractParentContentDetaiActivity.this.finish();

								}

								@Override
								public void onNeutralButtonClick(int which) {
									AbstractParentContentDetaiActivity.this.finish();

								}

								@Override
								public void onNegativeButtonClick(int which) {
									AbstractParentContentDetaiActivity.this.finish();

								}
							});

						}
					});

			// Draws right away from the held content, enabling play controls only for a downloaded
			// title; the fetched result redraws with controls enabled when it arrives.
			initViews(contentlocker, DownloadHelper.isDownloaded(contentlocker));
		}
	}

	@Override
	protected void initViews(ContentLocker content, boolean bEnablePlayControls) {
		// Null content is ignored, leaving bShowWatchDownload and the list as they are.
		if (content != null) {
			super.initViews(content, bEnablePlayControls);
			bShowWatchDownload = true;
			if (childrenListView != null) {
				childrenListView.setVisibility(View.VISIBLE);
				tdsTableListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void prepareDownloadControls() {
	}

	@Override
	protected void updateProgress() {
		// Only redraws rows; each bound row reads its download percentage afresh.
		tdsTableListAdapter.notifyDataSetChanged();
	}

	@Override
	protected ContentLocker getLanguageReferenceContentLocker() {
		return contentlocker;
	}

	protected void setupChildrenRowView(View episodeRow, ContentLocker child) {

		TextView textNumber = (TextView) episodeRow.findViewById(R.id.episode_text_number);
		// An episode number of 0 means no number is shown.
		if (child.getEpisodeNumber() != 0) {
			textNumber.setText(child.getEpisodeNumber() + ". ");
			textNumber.setVisibility(View.VISIBLE);
		} else {
			textNumber.setVisibility(View.GONE);
		}

		TextView textName = (TextView) episodeRow.findViewById(R.id.episode_text_name);
		textName.setText(child.getName());

		// A child without a rights id gets no watch button, progress bar or downloaded icon.
		boolean bHasEpisodeRight = (!StringHelper.isEmpty(child.getRightsId())) ? true : false;

		ImageButton watchNowBtn = (ImageButton) episodeRow.findViewById(R.id.episode_watch_button);
		if (watchNowBtn != null) {
			// The tag carries the child so watchNowClickListener plays it; the button is not
			// focusable, so the row still gets item clicks.
			if (bHasEpisodeRight && child.isFulfillable()) {
				watchNowBtn.setTag(child);
				watchNowBtn.setOnClickListener(watchNowClickListener);
				watchNowBtn.setFocusable(false);
				watchNowBtn.setEnabled(true);
				watchNowBtn.setVisibility(View.VISIBLE);
			} else {
				watchNowBtn.setEnabled(false);
				watchNowBtn.setVisibility(View.INVISIBLE);
			}
		}

		TextView synopsisTxtView = (TextView) episodeRow.findViewById(R.id.episode_text_synopsis);
		if (synopsisTxtView != null) {
			// An empty short synopsis falls back to the long one.
			if (!StringHelper.isEmpty(child.getShort_synopsis())) {
				synopsisTxtView.setText(child.getShort_synopsis());
			} else {
				synopsisTxtView.setText(child.getLong_synopsis());
			}
		}

		ElrorixProgressBar progressbar = (ElrorixProgressBar) episodeRow.findViewById(R.id.download_progress_bar);
		ImageView downloadedIcon = (ImageView) episodeRow.findViewById(R.id.episode_downloaded_icon);

		if (!bHasEpisodeRight) {
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
			if (downloadedIcon != null) {
				downloadedIcon.setVisibility(View.GONE);
			}
		} else if (ElrorixApplication.isFilmDownloading(child)) {
			// A downloading child hooks this activity into download and progress events so
			// updateProgress redraws the bar. The percentage is truncated to an int, so 42.7
			// becomes 42.
			DownloadUpdateService.addDownloadListener(this);
			ElrorixApplication.registerProgressListener(this);
			double progress = DownloadHelper.getMovieDownloadPercentage(child);
			if (progressbar != null) {
				progressbar.setProgress((int) progress);
				progressbar.setVisibility(View.VISIBLE);
			}
			if (downloadedIcon != null) {
				downloadedIcon.setVisibility(View.GONE);
			}
		} else {
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
			if (downloadedIcon != null) {
				downloadedIcon.setVisibility(DownloadHelper.isDownloaded(child) ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Plays the child content set as the view's tag, or the parent content when there is none. */
	protected View.OnClickListener watchNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ElrorixLogger.logButtonClick(AbstractParentContentDetaiActivity.this, "Watch Now");
			// With a ContentLocker tag, that content becomes mSelectedChildrenContent, so
			// getCurrentPlayableContentLocker returns it, and its audio choice is copied into
			// selectedAudio. Without one, the parent content is played.
			if (v.getTag() != null && v.getTag() instanceof ContentLocker) {
				mSelectedChildrenContent = (ContentLocker) v.getTag();
				selectedAudio = mSelectedChildrenContent.getSelectedAudio(false);
				ElrorixApplication.setCurrentPlayableContent(mSelectedChildrenContent);
				onWatchNowClick(true);
			} else {
				ElrorixLogger.d("FlxMain", "AbstractMovieDetailsActivity: watchNowClickListener clicked");
				ElrorixApplication.setCurrentPlayableContent(contentlocker);
				onWatchNowClick(true);
			}
		}
	};

	protected abstract int getHeaderId();

	protected int getChildrenRowId() {
		return R.layout.episode_list_row;
	}

	protected int getDisplayChildrenListItemCount() {
		// Counts the header plus the children: 3 children give 4 rows, and no children or no
		// content give 1, the header alone. Each call goes through getCurrentChildrenList, which a
		// subclass may use to adjust the list.
		return (contentlocker != null && getCurrentChildrenList().size() > 0) ? getCurrentChildrenList().size() + 1 : 1;
	}

	protected abstract List<ContentLocker> getCurrentChildrenList();

	protected abstract ContentLocker getCurrentListChildAtIndex(int index);

	protected View getChildrenRowView(int index, View view) {

		String rowTypeTag = getRowTypeTag(index);
		View target = view;
		// A recycled view is reused only when its stored row type matches this index. Otherwise
		// row 0 takes the shared header view and other rows inflate getChildrenRowId.
		if (target == null || StringHelper.isEmpty((String) target.getTag(R.id.episode_arrow))
				|| !rowTypeTag.equals((String) target.getTag(R.id.episode_arrow))) {
			target = (index > 0) ? getLayoutInflater().inflate(getChildrenRowId(), childrenListView, false)
					: contentHeaderView;
		}

		if (index > 0) {
			int childIndex = index - 1;
			// A count of zero or less shows the row's loading state instead of binding a child.
			if (getDisplayChildrenListItemCount() > 0) {

				target.findViewById(R.id.episode_loading).setVisibility(View.GONE);
				target.findViewById(R.id.episode_contents).setVisibility(View.VISIBLE);

				setupChildrenRowView(target, getCurrentListChildAtIndex(childIndex));
			} else {
				target.findViewById(R.id.episode_loading).setVisibility(View.VISIBLE);
				target.findViewById(R.id.episode_contents).setVisibility(View.GONE);
			}
		}

		// Stores the row type so the next recycling check can compare it.
		target.setTag(R.id.episode_arrow, rowTypeTag);
		return target;
	}

	protected String getRowTypeTag(int index) {
		// Row 0 is tagged ROW_TYPE_CONTENT_CHILDREN and every other row ROW_TYPE_HEADER.
		// getChildrenRowView compares these tags to decide reuse, and subclasses add their own.
		return (index == 0) ? ROW_TYPE_CONTENT_CHILDREN : ROW_TYPE_HEADER;
	}

	protected void onChildrenRowClick(int index) {

		if (index > 0) {

			ContentLocker childrenContent = getCurrentListChildAtIndex(index - 1);
			// A child opens its own detail screen only when it has a rights id and is fulfillable.
			if (!StringHelper.isEmpty(childrenContent.getRightsId()) && childrenContent.isFulfillable()) {
				Starter.launchTitleDetailActivity(childrenContent, AbstractParentContentDetaiActivity.this);
			}
		}
	}

	public class ChildrenListAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener {

		TextView headerView;
		View emptyHeader = new View(AbstractParentContentDetaiActivity.this);

		ChildrenListAdaptor(Context context) {
			super();
		}

		@Override
		public int getCount() {
			int childrenCount = getDisplayChildrenListItemCount();
			// For a count of zero or less, the fallback is one row once content has been shown and
			// two before.
			childrenCount = childrenCount <= 0 ? (bShowWatchDownload ? 1 : 2) : childrenCount;
			return childrenCount;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			return AbstractParentContentDetaiActivity.this.getChildrenRowView(index, view);
		}

		@Override
		public boolean isEnabled(int index) {
			// Row 0, the header, is not clickable.
			return index > 0;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
			AbstractParentContentDetaiActivity.this.onChildrenRowClick(index);
		}
	}
}
