/*
 * Shows the user's rented titles in a grid and reloads them only on demand. Loads ask DataProvider
 * for the rental locker using the current sort key, content filter and search value.
 * onDataReceived stores the result and posts a message to refreshScreenHandler, which runs
 * loadContents. A static flag, set through setRefreshRentalLocker, makes the next pager selection
 * of this tab trigger a refresh once.
 */
package net.elrorix.android.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.List;

import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.dataprovider.DataResult;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.utils.ElrorixLogger;

public class CollectionRentalFragment extends ContentsGridViewFragment<ContentLocker> {

	/**
	 * Static, so it is shared by every instance and survives fragment recreation. It is set to
	 * true from outside and consumed by the next onFragmentSelectedByViewPager.
	 */
	private static boolean bRefreshRentalLocker = false;

	@Override
	protected int getContentViewId() {
		return R.layout.collection_page_grid;
	}

	@Override
	Class<? extends ElrorixContent> getTargetClass() {
		return ContentLocker.class;
	}

	@Override
	public ContentsCollection<ContentLocker> filterSearchResult(String searchStr, int count) {
		return null;
	}

	@Override
	public void onSearchResultSelected(ContentLocker content) {

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	/*
	 * Calls the Movie Details Fragment activity when the movie or episode is selected on the screen
	 */
	protected void onGridItemClick(View v, int position) {
		ElrorixLogger.d("FlxMain", "CollectionActivity: movieDetailClickListener clicked at position: " + position);

		ElrorixLogger.logButtonClick(this, "Select item " + position);

		ElrorixContent obj = adapter.getItem(position);
		if( obj instanceof ContentLocker ) {
			ContentLocker content = (ContentLocker) obj;
			// An item carrying this content id is never opened.
			if (!content.getContentId().equals("EMPTY_CONTENT_ID")) {
				ElrorixLogger.logButtonClick(this, "Select item " + position + " RightsId: " + content.getRightsId());
				onSelectContent(content);
			}
		}
	}

	public static void setRefreshRentalLocker(boolean bRefresh) {
		bRefreshRentalLocker = bRefresh;
	}

	private void onSelectContent(ContentLocker content) {
		GAnalytics.trackEvent("Collections", "view film details", content.getName());
		Starter.launchTitleDetailActivity(content, getActivity());
	}

	/**
	 * Binds to the looper of the constructing thread, so loadContents runs there and not on the
	 * data callback's thread.
	 */
	Handler refreshScreenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadContents(contentsCollection);
		}
	};

	@Override
	public boolean shouldRegisterDataProviderListener() {
		return false;
	}

	@Override
	public void onDataReceived(DataResult<ContentsCollection<ContentLocker>> d, boolean dataChanged, boolean isLocker) {
		// When getResult() throws, the exception's cause is inspected. A relink DaoException opens
		// the relink web view; any other cause goes to ExceptionHandler.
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

		// Cleared whether the load succeeded or failed, so a failed load still lets the next
		// request through.
		isLoadingContents = false;

		// The refresh spinner is stopped directly, without posting to the UI thread as the
		// downloaded tab does.
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}

	}

	@Override
	protected void getContentsWithAPIPriv(int offset, int count, String contentFilter, String typeFilter, SortingFilterItem sortFilter, List<String> genreList, String searchValue) {

		// The passed arguments are ignored and the current values are read from the getters
		// instead. For example, a paging request at offset 20 still requests the whole locker.
		DataProvider.requestRentalLocker(getCurrentSortingKey(), getCurrentContentFilterKey(), getSearchValue(), this);
	}

	View headerView;

	@Override
	protected View getGridHeaderView(int position, View convertView, ViewGroup parent) {
		// The header is inflated once and reused afterwards; its title is replaced only when the
		// localized string has changed.
		if (headerView == null) {
			headerView = getActivity().getLayoutInflater().inflate(R.layout.collection_table_header, parent, false);
		}

		TextView headerTitle = (TextView) headerView.findViewById(R.id.grid_header_title);
		if (headerTitle != null) {
			String newText = Localizer.get(KEYS.MYCOLLECTION_RENTAL);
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
	public void onFragmentSelectedByViewPager() {
		// The refresh happens at most once per setRefreshRentalLocker(true). The flag is cleared
		// after onRefresh returns, and super runs after the refresh has been started.
		if (bRefreshRentalLocker) {
			onRefresh();
			bRefreshRentalLocker = false;
		}
		super.onFragmentSelectedByViewPager();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
