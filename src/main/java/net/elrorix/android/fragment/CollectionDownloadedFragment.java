/*
 * Shows the user's downloaded titles in a grid and reloads it whenever a download starts,
 * finishes, is cancelled, deleted or fails. Each load asks DataProvider for the downloaded
 * contents with this fragment as the callback. onDataReceived stores the result in
 * contentsCollection and posts a message so loadContents redraws the grid. A separate migration
 * listener toggles a banner while downloaded assets are being migrated. Both listeners are
 * registered in onCreate or onStart and removed together in onDestroy.
 */
package net.elrorix.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.dataprovider.DataResult;
import net.elrorix.android.data.downloadupdate.DownloadListener;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.utils.ElrorixLogger;

public class CollectionDownloadedFragment extends ContentsGridViewFragment<ContentLocker> implements DownloadListener, DownloadHelper.AssetMigrationListener {
	
	private TextView assetsMigrationBanner;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// The banner is looked up in the activity's view hierarchy, not in this fragment's view,
		// so it must exist in the hosting activity's layout.
		assetsMigrationBanner = (TextView) getActivity().findViewById(R.id.migration_in_grogress_text);
		assetsMigrationBanner.setText(Localizer.get(KEYS.DOWNLOAD_MIGRATION_IN_PROGRESS));
		
	}

	@Override
	Class<? extends ElrorixContent> getTargetClass() {
		return ContentLocker.class;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.download_collection_page_grid;
	}

	@Override
	public ContentsCollection<ContentLocker> filterSearchResult(String searchStr, int count) {
		return null;
	}

	@Override
	public void onSearchResultSelected(ContentLocker content) {
	}

	@Override
	public void onCreate(Bundle onSaveIntance) {
		super.onCreate(onSaveIntance);

		// Registered in onCreate and removed in onDestroy, so migration updates reach this
		// fragment for its whole life, even while it is stopped.
		DownloadHelper.addAssetMigrationListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Download events from this point on trigger onRefresh until the listener is removed in
		// onDestroy.
		DownloadUpdateService.addDownloadListener(this);
	}

	@Override
	public boolean shouldRegisterDataProviderListener() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadUpdateService.removeDownloadListener(this);
		DownloadHelper.removeAssetMigrationListener(this);
	}

	@Override
	public void onAssetMigrationStatusUpdate() {
		// This callback may arrive after the fragment has been detached, when getActivity() is
		// null; the update is then dropped. Otherwise the visibility change is posted to the UI
		// thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The banner stays null until onViewCreated has run, so an early status update
					// is ignored.
					if (assetsMigrationBanner != null) {
						if (DownloadHelper.isFTAssetsMigrationInProgress()) {
							assetsMigrationBanner.setVisibility(View.VISIBLE);
						} else {
							assetsMigrationBanner.setVisibility(View.GONE);
						}
					}
				}

			});
		}
	}

	@Override
	protected void onGridItemClick(View v, int position) {
		ElrorixLogger.d("FlxMain", "CollectionActivity: movieDetailClickListener clicked at position: " + position);

		ElrorixLogger.logButtonClick(this, "Select item " + position);

		ElrorixContent obj = adapter.getItem(position);
		if( obj instanceof ContentLocker ) {
			ContentLocker content = (ContentLocker) obj;
			// Items whose content id equals this marker are not opened and log nothing beyond the
			// first click.
			if (!content.getContentId().equals("EMPTY_CONTENT_ID")) {
				ElrorixLogger.logButtonClick(this, "Select item " + position + " RightsId: " + content.getRightsId());
				onSelectContent(content);
			}
		}
	}

	private void onSelectContent(ContentLocker content) {
		GAnalytics.trackEvent("Collections", "view film details", content.getName());
		Starter.launchTitleDetailActivity(content, getActivity());
	}

	/**
	 * Built without an explicit Looper, so it binds to the looper of the thread that constructs
	 * the fragment. loadContents therefore runs on that thread rather than on the thread that
	 * delivers the data.
	 */
	Handler refreshScreenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadContents(contentsCollection);
		}
	};

	@Override
	public void onDataReceived(DataResult<ContentsCollection<ContentLocker>> d, boolean dataChanged, boolean isLocker) {
		// getResult() may throw; the wrapped cause decides the path. A relink DaoException opens
		// the relink web view, and anything else goes to the generic handler.
		try {
			contentsCollection = d.getResult();
			refreshScreenHandler.sendEmptyMessage(0);
		} catch (Exception ex) {
			Throwable e = ex.getCause();
			if (e instanceof DaoException && ExceptionHandler.isUVRelinkDaoException((DaoException) e)) {
				ElrorixLogger.d("FlxMain", "CollectionAllFragment getUserDetail: UV_40009");
				Starter.launchUVRelinkWebViewActivity(getActivity());
			} else {
				ExceptionHandler.handleException(e, getActivity(), this);
			}
		}

		// Cleared on success and on failure alike, so a failed request does not block later loads.
		isLoadingContents = false;

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);
					}
				}
			});

		}
	}

	@Override
	protected void getContentsWithAPIPriv(int offset, int count, String contentFilter, String typeFilter, SortingFilterItem sortFilter, List<String> genreList, String searchValue) {
		// All paging, filter, sort and search arguments are ignored; the full downloaded set is
		// always requested.
		DataProvider.requestDonwloadedContents(this);
	}


	View headerView;

	@Override
	protected View getGridHeaderView(int position, View convertView, ViewGroup parent){
		// The header is inflated once and reused on later calls. Its title is reset only when the
		// localized text differs, which avoids needless relayouts.
		if(headerView == null){
			headerView = getActivity().getLayoutInflater().inflate( R.layout.collection_table_header, parent , false );
		}

		TextView headerTitle = (TextView) headerView.findViewById(R.id.grid_header_title);
		if (headerTitle != null) {
			String newText = Localizer.get(KEYS.TITLEDETAIL_DOWNLOADED);
			if (!newText.equals(headerTitle.getText())) {
				headerTitle.setText(newText);
			}
		}

		return headerView;
	}

	@Override
	public SortingFilterItem[] getSortList() {
		return null;
	}

	@Override
	public SortingFilterItem[] getContentFilterList() {
		return new SortingFilterItem[] { SortingFilterItem.FILTER_BY_ALL };
	}

	@Override
	public SortingFilterItem[] getTypeFilterList() {
		return null;
	}

	@Override
	public void onRefresh() {
		synchronized (this) {
			// Always reloads from offset 0, with an empty genre list and the current filter, sort
			// and search values. The lock keeps overlapping refreshes from entering this call
			// together.
			getContentsWithAPI(0, countPerPage, getCurrentContentFilterKey(), getCurrentTypeFilterKey(), getCurrentSortingKey(), new ArrayList<String>(), getSearchValue());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resyncs the banner with the current migration state, since updates that arrived while
		// the fragment was paused could have been missed.
		onAssetMigrationStatusUpdate();
	}


	@Override
	public void downloadHasStarted() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable ()
			{
				@Override
				public void run() {

					onRefresh();
				}

			});
		}
	}


	@Override
	public void downloadHasCancelled()  {
		// Cancelled, deleted and failed downloads all take the same path as a finished one: a
		// refresh on the UI thread.
		downloadHasFinished() ;
	}


	@Override
	public void downloadHasFinished()  {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable ()
			{
				@Override
				public void run() {

					onRefresh();
				}

			});
		}
	}


	@Override
	public void downloadHasDeleted()   {
		downloadHasFinished() ;
	}


	@Override
	public void downloadHasFailed()   {
		downloadHasFinished() ;
	}



	@Override
	public void onFragmentSelectedByViewPager() {
		super.onFragmentSelectedByViewPager();
		// Unlike the rental tab, this tab reloads every time the pager selects it.
		onRefresh();
	}
}
