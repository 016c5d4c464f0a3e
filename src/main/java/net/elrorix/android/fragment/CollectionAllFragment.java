/*
 * Shows the signed-in user's owned content locker as a grid, with search, sort, type filter and a
 * UV linking prompt. getContentsWithAPIPriv either asks DataProvider for a page of the locker, or
 * first loads user details when no user ID is known and then retries. onDataReceived then merges
 * the page into contentsCollection, replaces it, or clears it and refreshes. After each delivery
 * it sends MSG_NO to uvSyncStatusUpdateHandler. While a UV sync is in progress, that handler shows
 * a banner and schedules RefreshSyncStatusTask 15 seconds later, whose MSG_YES refreshes the grid.
 * resetViewLayout swaps the grid for the relink layout whenever the application reports a forced
 * UV relink.
 */
package net.elrorix.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.dataprovider.DataResult;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;
import net.elrorix.android.view.dev.ForceLaspActivity;

public class CollectionAllFragment extends
		ContentsGridViewFragment<ContentLocker> implements
		DialogInterface.OnClickListener,
		ElrorixOptionItemsResponseInterface {
	/**
	 * Indexes into headerView: slot 0 holds the UV tout header and slot 1 the owned-titles header.
	 */
	private static final int UV_TOUT_SECTION_HEADER_ID = 0;
	private static final int OWNED_SECTION_HEADER_ID = 1;
	/**
	 * Static flag read by onResume, which clears it before calling onRefresh, so each raised flag
	 * triggers exactly one refresh.
	 */
	public static boolean bShouldReload = false;
	/**
	 * Message codes for uvSyncStatusUpdateHandler: MSG_YES (1) means a sync-status check has
	 * finished and the grid should refresh, and MSG_NO (0) only asks the handler to re-check the
	 * sync state.
	 */
	private static int MSG_YES = 1;
	private static int MSG_NO = 0;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These views are looked up through the activity, not the fragment view. The banner starts
		// with the loading text until loadContents or handleEmptyLocker replaces it.
		emptyCollectionBanner = (TextView) getActivity().findViewById(
				R.id.empty_collection_text);
		emptyCollectionBanner.setText(Localizer.get(KEYS.ANDROID_LOADING));

		syncInProgressBanner = (View) getActivity().findViewById(
				R.id.sync_in_progress_banner);
		syncInProgressTextView = (TextView) getActivity().findViewById(
				R.id.sync_in_progress_text);
		syncInProgressTextView
				.setText(Localizer.get(KEYS.MYCOLLECTION_SYNCING_TEXT));

		collectionGridLayout = (View) getActivity().findViewById(
				R.id.collection_all_grid_layout);
		if (collectionGridLayout != null) {
			collectionGridLayout.setVisibility(View.VISIBLE);
		}
        // Unlike the views above, the inline tout is looked up in this fragment's own view. Its
        // visibility is decided later by resetViewLayout through showUvTout.
        uvToutView = view.findViewById(R.id.maa_collection_uv_tout);
        fillUvToutText(uvToutView);
		uvRelinkLayout = (View) getActivity().findViewById(
				R.id.collection_uv_relink_layout);
		// The relink layout starts hidden and its texts and button are filled once here;
		// resetViewLayout shows it only when a forced relink is required.
		if (uvRelinkLayout != null) {
			uvRelinkLayout.setVisibility(View.GONE);

			View viewBG = (View) getActivity().findViewById(
					R.id.uv_required_bg_layout);
			if (viewBG != null) {
				viewBG.setBackgroundColor(getActivity().getResources()
						.getColor(
								android.R.color.transparent));
			}

			TextView titleView = (TextView) getActivity().findViewById(
					R.id.uv_required_title);
			if (titleView != null) {
				titleView.setText(Localizer
						.get(KEYS.UV_REQUIRED_TITLE));
			}

			TextView text1 = (TextView) getActivity().findViewById(
					R.id.uv_required_text1);
			if (text1 != null) {
				text1.setText(Localizer.get(KEYS.UV_REQUIRED_TEXT1));
			}

			TextView text2 = (TextView) getActivity().findViewById(
					R.id.uv_required_text2);
			if (text2 != null) {
				text2.setText(Localizer.get(KEYS.UV_REQUIRED_TEXT2));
			}

			Button uvLinkButton = (Button) getActivity().findViewById(
					R.id.uv_required_button);
			if (uvLinkButton != null) {
				uvLinkButton.setText(Localizer
						.get(KEYS.UV_REQUIRED_BUTTON_TEXT));
				uvLinkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Starter.launchUVRelinkWebViewActivity(getActivity());
					}
				});
			}
		}
	}

	/**
	 * Tells the grid base class that items in this grid are ContentLocker entries.
	 */
	@Override
	Class<? extends ElrorixContent> getTargetClass() {
		return ContentLocker.class;
	}

	/**
	 * A single Timer shared by every scheduled RefreshSyncStatusTask, so those tasks run on the
	 * timer's background thread, not the UI thread.
	 */
	Timer refreshSyncStatusTimer = new Timer();

	/**
	 * One-shot check, scheduled by uvSyncStatusUpdateHandler. Any result, whatever its Boolean
	 * value, posts MSG_YES so the handler hides the banner and refreshes the grid. An exception
	 * only clears isUserSyncRunning, so nothing more is scheduled until another MSG_NO arrives.
	 */
	private class RefreshSyncStatusTask extends TimerTask {
		@Override
		public void run() {
			isUserSyncRunning = true;
			UserDao.getUserSyncStatus(new ResultListener<Boolean>() {
				@Override
				public void onResult(Boolean result) {
					uvSyncStatusUpdateHandler.sendEmptyMessage(MSG_YES);
					isUserSyncRunning = false;
				}

				@Override
				public <E extends Exception> void onException(E e) {
					isUserSyncRunning = false;
				}
			});

		}
	};

	/**
	 * Volatile because it is written from the timer thread, the UserDao callback and the UI-thread
	 * handler. While true, the handler schedules no second task.
	 */
	private volatile boolean isUserSyncRunning = false;

	/**
	 * Reloads the UI, then handles a pending deep link. It acts only when the link is unconsumed,
	 * has the ACTION_MOVIES action and carries a content ID. The fetched title is opened only if
	 * it has a rights ID, and fetch errors are ignored.
	 */
	public void onStart() {
		super.onStart();
		reloadUI(true);
		onFragmentSelectedByViewPager();
		ElrorixVideoDeepLinkData deepLinkData = ElrorixApplication
				.getDeepLinkData();
		if (deepLinkData != null
				&& deepLinkData.isConsumed() == false
				&& ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_MOVIES
						.equals(deepLinkData.action)) {
			// picked this up from a deep link
			if (!StringHelper.isEmpty(deepLinkData.contentId)) {
				ContentDAO.getContentDetailByContentId(deepLinkData.contentId,
						"", false, true, true,
						new ResultListenerOnUI<ContentLocker>() {

							@Override
							public void onResultOnUI(ContentLocker result) {
								if (result != null
										&& !StringHelper.isEmpty(result
												.getRightsId())) {
									deepLinkSelectContent(result);
								}
							}

							@Override
							public void onExceptionOnUI(Exception e) {


							}
						});
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before onRefresh so a refresh that raises it again is not lost.
		if (bShouldReload) {
			bShouldReload = false;
			onRefresh();
		}
		resetViewLayout();
	};

	 /**
	  * Created with the no-argument constructor, so it is bound to the looper of the thread that
	  * constructs the fragment. Example: sync in progress, MSG_NO and no check running shows the
	  * banner and schedules a task for 15000 ms later; its MSG_YES then hides the banner and
	  * refreshes. MSG_NO with no sync in progress just hides the banner.
	  */
	 Handler uvSyncStatusUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean shouldRefreshCollection = msg.what == MSG_YES;
			if (ElrorixApplication.isUVSyncInProgress()
					&& !shouldRefreshCollection) {
				if (isUserSyncRunning == false) {
					isUserSyncRunning = true;
					(CollectionAllFragment.this).syncInProgressBanner
							.setVisibility(View.VISIBLE);
					(CollectionAllFragment.this).refreshSyncStatusTimer
							.schedule(new RefreshSyncStatusTask(), 15000);
				}
			} else {
				(CollectionAllFragment.this).syncInProgressBanner
						.setVisibility(View.GONE);
				if (shouldRefreshCollection) {
					refreshUIWithCurrentSortFilters();
				}
			}
		};
	};

	private void deepLinkSelectContent(ContentLocker content) {
		final ContentLocker selectedItem = content;
		// handleMessage is called directly rather than through sendMessage, so the selection runs
		// at once on the calling thread; the null message is never read.
		Handler nextLoop = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onSearchResultSelected(selectedItem);
			};
		};
		nextLoop.handleMessage(null);
	}

	/**
	 * True only when the account is not UV linked and the linking prompt is enabled.
	 */
	private boolean showUvTout() {
		return !ElrorixApplication.getUvLinked()
				&& ElrorixApplication.getUvLinkPrompt();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.collection_all_page_grid;
	}

	@Override
	public void modifyUIAccordingToCurrentOrientation() {
		// Dropping the cached headers makes getGridHeaderView inflate fresh ones sized for the new
		// orientation.
		super.modifyUIAccordingToCurrentOrientation();
		for (int i = 0; i < headerView.length; i++) {
			headerView[i] = null;
		}
	}

	@Override
	public ContentsCollection<ContentLocker> filterSearchResult(String searchStr, int count) {
		// Blocking call that returns the first count matches sorted A to Z with no genre filter.
		// handleSearchTyping uses it for five suggestions.
		return ContentDAO.getUserRightsLockerGridSynchronous(
				0, count,
				"CONTENT",
				"ALL",
				"ALL",
				"ALL",
				SortingFilterItem.SORT_BY_ALPHABET_ASC, new ArrayList<String>(),
				searchStr);
	}

	protected void clearContentsData() {
		super.clearContentsData();
	}

	private View collectionGridLayout;

	private TextView emptyCollectionBanner;

	private View syncInProgressBanner;

	private TextView syncInProgressTextView;

	private View uvRelinkLayout;

	private View uvToutView;

	/**
	 * Adapter for the section grid
	 */

	protected ContentGridPageAdapter getGridAdaptor() {
		// When the locker is empty, getItemCount reports one row of placeholders, one per column.
		// For example, 3 columns gives 3 items, each a mock EMPTY_CONTENT_ID entry from getItem.
		// Orientation counts as portrait when the display width is less than its height; without
		// an activity, the tablet flag is used instead.
		return new ContentGridPageAdapter(this) {
			@Override
			public int getItemCount() {
				int contentCount = contentsCollection.getContentsList().size();
				boolean portrait = TabletUtils.isTablet() ? true : false;
				if (getActivity() != null) {
					portrait = getActivity().getWindowManager()
							.getDefaultDisplay().getWidth() < getActivity()
							.getWindowManager().getDefaultDisplay().getHeight() ? true
							: false;
				}
				if (contentCount == 0) {
					contentCount = ElrorixApplication
							.getNumberOfColumnsInGrid(portrait);
				}
				return contentCount;

			}

			// Only real items are enabled, so placeholder cells in an empty grid cannot be
			// selected.
			public boolean isEnabled(int position) {
				return position >= 0
						&& position < contentsCollection.getContentsList()
								.size();
			}

			public boolean areAllItemsEnabled() {
				return false;
			}

			public ElrorixContent getItem(int position) {
				if (position < 0) {
					return null;
				} else if (contentsCollection.getContentsList().size() == 0) {
					// Placeholder entry for the empty grid; onGridItemClick recognises its
					// EMPTY_CONTENT_ID and ignores taps on it.
					return ContentLocker.getMockInstance("EMPTY_CONTENT_ID",
							ElrorixContent.ContentType.UNKNOWN.toString(),
							ContentLocker.RightsType.DC.toString(),
							"EMPTY_CONTENT_ID",
							PhysicalAsset.Definition.SD.toString());
				}

				return contentsCollection.getContentsList().get(position);
			}

			public long getItemId(int position) {
				// The ID is the row index; with 4 columns, position 9 gives 2.
				return position / fragment.numColumns;
			}

			public int getCountForHeader(int header) {
				// For our locker, we always return 1 for the page
				return 1;
			}
		};
	}

	/**
	 * Cache of the two section headers, filled lazily by getGridHeaderView and cleared on
	 * orientation change.
	 */
	private final View[] headerView = new View[2];
	/**
	 * A shared blank view, created once with the application context, returned in place of any
	 * header that should not show.
	 */
	static View emptyHeaderView = new View(
			ElrorixApplication.getContext());

	@Override
	public boolean shouldRegisterDataProviderListener() {
		return true;
	}

	/**
	 * Runs only while logged in. An empty server result for the same search, while items are still
	 * shown, clears the collection and refreshes, returning before the finishing steps. A page
	 * with the same sort, search and type as a non-empty collection is merged into it. Anything
	 * else replaces the collection and scrolls to the top.
	 */
	public void onDataReceived(
			DataResult<ContentsCollection<ContentLocker>> dataResult,
			boolean dataChanged, boolean isLocker) {
		if (ElrorixApplication.isLoggedin()) {
			try {
				if (isLocker) {
					if (dataResult != null) {
						updateCount();
						if (dataResult.getResult().getTotalMatchesCount() == 0
								&& contentsCollection.getCount() != 0
								&& dataResult
										.getResult()
										.getSearchValue()
										.equals(contentsCollection
												.getSearchValue())) {
							gridView.smoothScrollToPosition(0);

							if (contentsCollection.getCount() != 0) {
								contentsCollection = new ContentsCollection<ContentLocker>();
								onRefresh();
								return;
							}
						} else if (contentsCollection != null
								&& contentsCollection.getCount() > 0
								&& contentsCollection.getSortString().equals(
										dataResult.getResult().getSortString())
								&& contentsCollection
										.getSearchValue()
										.equals(dataResult.getResult()
												.getSearchValue())
								&& contentsCollection
										.getTypeString()
										.equals(dataResult.getResult()
												.getTypeString())) {
							contentsCollection.mergeWithCollections(dataResult
									.getResult());
							loadContents(contentsCollection);
						} else {
							gridView.smoothScrollToPosition(0);
							loadContents(dataResult.getResult());
						}
					}
				}
				// Starts the sync-status loop in uvSyncStatusUpdateHandler without forcing a
				// refresh.
				uvSyncStatusUpdateHandler.sendEmptyMessage(MSG_NO);
			} catch (Exception ex) {
				// The cause is inspected, or the exception itself when it has none. A UV relink
				// error switches to the relink layout instead of reporting the error.
				final Throwable e = ex.getCause() != null ? ex.getCause() : ex;
				if (e instanceof DaoException
						&& ExceptionHandler
								.isUVRelinkDaoException((DaoException) e)) {
					ElrorixLogger
							.d("FlxMain",
									"CollectionAllFragment getUserDetail: UV_40009");
					resetViewLayout();
				} else {
					ElrorixLogger.e("FlxMain",
							"ContentsGridViewActivity.onDataReceived: ", e);
					if(getActivity() != null){
						ExceptionHandler.handleException(e, getActivity(), this);
					}
				}
			}
			// These steps run after both success and a handled exception, so the loading flag and
			// the refresh spinner are always reset.
			isLoadingContents = false;
			reloadUI();
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(false);
			}
			resetViewLayout();
			// Under a forced relink, locally stored UV titles are removed from the database.
			if (ElrorixApplication.getForceUVRelinkRequired()) {
				ContentDAO.deleteUVContentFromDB();
			}
		}
	}

	protected void loadContents(ContentsCollection<ContentLocker> result) {
		super.loadContents(result);
		// After the base class loads the result, an empty collection changes the banner from
		// loading to the empty-collection text.
		if (contentsCollection.isEmpty()) {
			emptyCollectionBanner.setText(Localizer
					.get(KEYS.EMPTY_COLLECTION_TEXT));
		}
	}

	@Override
	protected void onGridItemClick(View v, int position) {
		ElrorixLogger.d("FlxMain",
				"CollectionActivity: movieDetailClickListener clicked at position: "
						+ position);
		ElrorixLogger.logButtonClick(this, "Select item " + position);
		ElrorixContent obj = adapter.getItem(position);
		if (obj instanceof ContentLocker) {
			ContentLocker content = (ContentLocker) obj;
			// Placeholder cells of an empty grid carry this ID and open nothing.
			if (!content.getContentId().equals("EMPTY_CONTENT_ID")) {
				ElrorixLogger.logButtonClick(this,
						"Select item " + position + " RightsId: "
								+ content.getRightsId() + " ContentId: "
								+ content.getContentId());
				onSelectContent(content);
			}
		}
	}


	/**
	 * Entry point for the search bar and for deep links, both of which bypass grid positions.
	 */
	public void onSearchResultSelected(ContentLocker content) {
		ElrorixLogger.logButtonClick(this, "Select item from search bar "
				+ content.getRightsId());
		onSelectContent(content);
	}

	// Do the logic for dealing with a selected item
	private void onSelectContent(ContentLocker content) {
		GAnalytics.trackEvent("Collections", "view film details",
				content.getName());

		// Titles that are not fulfillable open a confirmation dialog before going to their web
		// location. If that location is null or empty, nothing happens at all.
		if (!content.isFulfillable()) {
			// (redeem) Send the user out to redeem this via browser
			final String streamWebUrl = content.getStreamWebLocation();
			if (streamWebUrl != null && streamWebUrl.length() > 0) {
				String title = Localizer.get(KEYS.APP_OUTBOUND_TITLE);
				// Replaces the app_name placeholder in the localized title and message with the
				// application name.
				title = StringHelper.formatStringWithParameterMappings_iOSStyle(title,
	            		new String[] { "app_name" },
	            		new String[] { ElrorixApplication.getAppName() });
				String msg = Localizer.get(KEYS.APP_OUTBOUND_MESSAGE);
				msg = StringHelper.formatStringWithParameterMappings_iOSStyle(msg,
						new String[] { "app_name" },
	            		new String[] { ElrorixApplication.getAppName() });
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setCancelable(false)
						.setNegativeButton(
								Localizer.get(KEYS.FORM_BUTTON_CANCEL),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setMessage(msg)
						.setPositiveButton(
								Localizer.get(KEYS.REDEEM_CONTINUEBTN),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Starter.launchBrowserForResult(
												streamWebUrl, getActivity());
									}
								});
				// This later call overrides the earlier setCancelable(false), so the dialog can be
				// dismissed.
				dialogBuilder.setCancelable(true);
				dialogBuilder.show();
			}
		} else {
			// Fulfillable titles go straight to the detail screen.
			Starter.launchTitleDetailActivity(content, getActivity());
		}
	}

	protected void getContentsWithAPIPriv(final int start, final int count, final String contentFilter, final String typeFilter, final SortingFilterItem sortFilter, final List<String> genreList, final String searchValue) {
		// A logged-out state only clears the loading flag; the request below still proceeds.
		if (!ElrorixApplication.isLoggedin()) {
			isLoadingContents = false;
		}
		final String userId = ElrorixApplication.getUserID();
		// Without a user ID, the user details are first loaded on a worker thread, then
		// getContentsWithAPI is called again with the same arguments. On failure the spinner
		// stops, and a UV relink error switches to the relink layout instead of being reported.
		if(StringHelper.isEmpty(userId)){
			Worker.execute(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					UserDao.getUserDetail(ElrorixApplication.getUvLinked());
					return true;
				}
			}, new ResultListenerOnUI<Boolean>() {

				@Override
				public void onResultOnUI(Boolean result) {
					getContentsWithAPI(start, count, contentFilter, typeFilter, sortFilter, genreList, searchValue);
				}

				@Override
				public <E extends Exception> void onExceptionOnUI(E e) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);
					}
					if (e instanceof DaoException
							&& ExceptionHandler
							.isUVRelinkDaoException((DaoException) e)) {
						ElrorixLogger
								.d("FlxMain",
										"CollectionAllFragment getUserDetail: UV_40009");
						resetViewLayout();
					} else {
						if (getActivity() != null) {
							ExceptionHandler.handleException(e, getActivity(), CollectionAllFragment.this);
						}
					}
				}
			});
		}else{
			// The locker request fixes the content type to "CONTENT" and the fourth filter to
			// "ALL"; only the content and type filters, sort, genres and search vary.
			DataProvider.requestUserContentLockerGrid(start, count, "CONTENT", contentFilter, typeFilter, "ALL", sortFilter, genreList, searchValue);	
		}
	}

	protected boolean isEmptyLocker() {
		return contentsCollection.getCount() == 0;
	}

	protected void handleEmptyLocker(boolean isEmpty, boolean isStartup) {
		if (emptyCollectionBanner != null) {
			// The banner shows only for an empty locker with no active search; an empty search
			// result hides it. It reads loading while loading or at startup, and otherwise the
			// empty-collection text.
			if (isEmpty
					&& StringHelper.isEmpty(contentsCollection.getSearchValue())) {
				if (isLoadingContents || isStartup) {
					emptyCollectionBanner.setText(Localizer
							.get(KEYS.ANDROID_LOADING));
				} else {
					emptyCollectionBanner.setText(Localizer
							.get(KEYS.EMPTY_COLLECTION_TEXT));
				}
				emptyCollectionBanner.setVisibility(View.VISIBLE);
			} else {
				emptyCollectionBanner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every position reports header 0, so the whole grid sits under one section.
	 */
	public long getHeaderId(int position) {
		return 0;
	}

	@Override
	protected View getGridHeaderView(int position, View convertView,
			ViewGroup parent) {

		// Clamps the position to the last slot: position 0 gives the UV tout, and any position of
		// 1 or more gives the owned header.
		int gridId = position >= headerView.length ? headerView.length - 1
				: position;

		// Each header is inflated once and reused until modifyUIAccordingToCurrentOrientation
		// clears the cache.
		if (headerView[gridId] == null) {
			if (gridId == UV_TOUT_SECTION_HEADER_ID) {
				headerView[gridId] = getActivity().getLayoutInflater().inflate(
						R.layout.uv_tout_layout, parent, false);

				TextView uvToutHeader = (TextView) headerView[gridId]
						.findViewById(R.id.textView_collection_uv_tout_title);
				if (uvToutHeader != null) {
					uvToutHeader.setText(Localizer
							.get(KEYS.MYCOLLECTION_UV_TOUT_HEADER));
				}

				TextView uvToutText1 = (TextView) headerView[gridId]
						.findViewById(R.id.textView_collection_uv_tout_text1);
				if (uvToutText1 != null) {
					uvToutText1.setText(Localizer.get(
							KEYS.REDEEM_SUBHEADER));
				}

				TextView uvToutText2 = (TextView) headerView[gridId]
						.findViewById(R.id.textView_collection_uv_tout_text2);
				uvToutText2.setText(Localizer
						.get(KEYS.MYCOLLECTION_UV_TOUT_INFO2));

				Button uvLinkButton = (Button) headerView[gridId]
						.findViewById(R.id.uvtout_uv_link_button);
				uvLinkButton
						.setText(Localizer
								.get(KEYS.MYCOLLECTION_UV_TOUT_GET_STARTED));

				uvLinkButton.setOnClickListener(uvTextClickListener);
			} else {
				headerView[gridId] = getActivity().getLayoutInflater().inflate(
						R.layout.collection_table_header, parent, false);
			}

		}

		// do not set the title for UV_TOUT
		if (gridId != UV_TOUT_SECTION_HEADER_ID) {
			TextView headerTitle = (TextView) headerView[gridId]
					.findViewById(R.id.grid_header_title);

			if (headerTitle != null) {

				// Set header title
				String newText = " (" + getCurrentSortingDisplayText() + ")";
				switch (gridId) {
				case OWNED_SECTION_HEADER_ID:
					if (!StringHelper.isEmpty(getSearchValue())) {
						newText = String.format(Localizer
								.get(KEYS.MYCOLLECTION_SEARCH_RESULT), "\""
								+ getSearchValue() + "\" ")
								+ newText;
					} else {
						newText = Localizer
								.get(KEYS.MYCOLLECTION_IOWN) + newText;
					}
					break;
				}
				// Text is set only when it differs, so repeated header requests do not reset
				// identical text.
				if (!newText.equals(headerTitle.getText())) {
					headerTitle.setText(newText);
				}

			}
		}

		View view = headerView[gridId];
		// The tout is returned only when showUvTout is true. The owned header appears only when
		// there are items or a search is active; otherwise the shared blank view is returned.
		switch (gridId) {
		case UV_TOUT_SECTION_HEADER_ID:
			view = (this.showUvTout()) ? headerView[gridId] : emptyHeaderView;
			break;
		case OWNED_SECTION_HEADER_ID:
			view = (contentsCollection.getCount() > 0 || !StringHelper
					.isEmpty(getSearchValue())) ? headerView[gridId]
					: emptyHeaderView;
			break;
		}
		return view;
	}

	@Override
	public SortingFilterItem[] getSortList() {
		// The sort dialog in onSelectItem lists these in this order, so the current sorting index
		// refers to a position in this array.
		return new SortingFilterItem[] {SortingFilterItem.SORT_BY_DATE_ADDED_DESC,
				SortingFilterItem.SORT_BY_DATE_DESC,
				SortingFilterItem.SORT_BY_ALPHABET_ASC,
				SortingFilterItem.SORT_BY_ALPHABET_DESC };
	}

	@Override
	public SortingFilterItem[] getContentFilterList() {
		return new SortingFilterItem[] {
				SortingFilterItem.FILTER_BY_ALL
		};
	}

	@Override
	public SortingFilterItem[] getTypeFilterList() {
		return new SortingFilterItem[] {
				SortingFilterItem.FILTER_BY_ALL,
				SortingFilterItem.FILTER_BY_FEATURE,
				SortingFilterItem.FILTER_BY_SEASON 
				};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is ignored.
		switch (requestCode) {
		default:
			break;
		}
	}

	private void resetViewLayout() {
		// The relink layout is shown only when a relink is forced and both layouts exist;
		// otherwise the grid is shown. The inline tout's visibility is set independently in both
		// cases.
		if (ElrorixApplication.getForceUVRelinkRequired()
				&& uvRelinkLayout != null && collectionGridLayout != null) {
			uvRelinkLayout.setVisibility(View.VISIBLE);
			collectionGridLayout.setVisibility(View.GONE);
		} else {
			if (uvRelinkLayout != null) {
				uvRelinkLayout.setVisibility(View.GONE);
			}
			if (collectionGridLayout != null) {
				collectionGridLayout.setVisibility(View.VISIBLE);
			}
		}
        if(uvToutView!=null){
            uvToutView.setVisibility(showUvTout()?View.VISIBLE:View.GONE);
        }
	}

	/**
	 * Shared by the tout header button and the inline tout button; opens the UV linking web view.
	 */
	private View.OnClickListener uvTextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ElrorixLogger.logButtonClick(CollectionAllFragment.this, "UV tout");
			Starter.launchUVLinkingWebView(CollectionAllFragment.this, null);
		}
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Starter.launchUVRelinkWebViewActivity(getActivity());
	}

	@Override
	public int[] getVisibleMenuItems() {
		// Above API level 15 the refresh entry is left out of the menu.
		return F.API_LEVEL > 15 ? new int[] {R.id.menuChromecast, R.id.menuSearch, R.id.menuHelp } : new int[] {R.id.menuChromecast, R.id.menuRefresh, R.id.menuSearch, R.id.menuHelp };
	}

	@Override
	public void handleSearchEnter(final String searchValue) {
		// This exact search text, in any letter case, opens ForceLaspActivity and clears the
		// search instead of searching.
		if ("flxvid.devtool".equalsIgnoreCase(searchValue)) {
			Intent devIntent = new Intent(getActivity(), ForceLaspActivity.class);
			startActivity(devIntent);
			AbstractStartupActivity.getInstance().clearSearch();
		} else {
			// A search equal to the current value does nothing. Otherwise it is stored, the grid
			// reloads with current sort and filters, and the search is tracked.
			if (!matchSearchValue(searchValue)) {
				setSearchValue(searchValue);
				refreshUIWithCurrentSortFilters();
				GAnalytics.trackEvent("Offer-Search", "Success", searchValue);
			}
		}
	}

	@Override
	public void handleSearchSelect(final ElrorixContent content) {
		if (content instanceof ContentLocker) {
			onSearchResultSelected((ContentLocker) content);
		}
	}

	@Override
	public void clearSearch() {
		// Clearing is an empty search, so it follows the same path and reloads only if a search
		// was active.
		handleSearchEnter("");
	}

	@Override
	public ContentsCollection handleSearchTyping(final String searchValue) {
		// Runs a blocking lookup of five alphabetical matches on the calling thread.
		return filterSearchResult(searchValue, 5);
	}

	@Override
	public boolean shouldHandleSearch() {
		// Search is offered only while the collection has items.
		return !isContentsCollectionEmpty();
	}

	/**
	 * Menu select listener
	 */
	public boolean onSelectItem(MenuItem item) {
		// Choosing the already-selected sort only dismisses the dialog. A new choice stores the
		// index, reloads and tracks the sort key. The method returns true for every item,
		// including unhandled ones.
		if (item.getItemId() == R.id.menuSort) {
			SortingFilterItem[] items = getSortList();
			if (items != null && items.length > 0) {
				final String[] displayTexts =  new String[items.length];
				for (int i = 0; i < displayTexts.length; i++) {
					displayTexts[i] = items[i].getDisplayText();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(Localizer.get(KEYS.SORT_HEADER));
				final int currentSelectionSortingIndex = getCurrentSortingIndex();
				builder.setSingleChoiceItems(displayTexts, currentSelectionSortingIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which != currentSelectionSortingIndex) {
							setCurrentSortingIndex(which);
							refreshUIWithCurrentSortFilters();
							GAnalytics.trackEvent("Collection-Sort", "Success", getCurrentSortingKey().toString());
						}
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
			}
		} else if (item.getItemId() == R.id.menuFilter) {
			// Same pattern as the sort dialog, but applied to the type filter list and index.
			SortingFilterItem[] items = getTypeFilterList();
			if (items != null && items.length > 0) {
				final String[] displayTexts =  new String[items.length];
				for (int i = 0; i < displayTexts.length; i++) {
					displayTexts[i] = items[i].getDisplayText();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(Localizer.get(KEYS.MENU_FILTER));
				final int currentSelectionFilterIndex = getCurrentTypeFilterIndex();
				builder.setSingleChoiceItems(displayTexts, currentSelectionFilterIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which != currentSelectionFilterIndex) {
							setCurrentTypeFilterIndex(which);
							refreshUIWithCurrentSortFilters();
							GAnalytics.trackEvent("Collection-Filter", "Success", getCurrentTypeFilterKey());
						}
						dialog.dismiss();
					}
				});
				builder.create();
				builder.show();
			}
		}  else if (item.getItemId() == R.id.menuRefresh) {
			onRefresh();
		}  else if (item.getItemId() == R.id.menuHelp) {
			AppHandler.handleHelpClick(getActivity(),this.getClass());
		} 
		return true;
	}

    /**
     * Fills the inline tout the same way getGridHeaderView fills the tout header. The second text
     * and the button are not null-checked, so the layout must contain them.
     */
    private void fillUvToutText(View view) {
        if (view != null) {
            TextView uvToutHeader = (TextView) view.findViewById(R.id.textView_collection_uv_tout_title);
            if (uvToutHeader != null) {
                uvToutHeader.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_HEADER));
            }

            TextView uvToutText1 = (TextView) view.findViewById(R.id.textView_collection_uv_tout_text1);
            if (uvToutText1 != null) {
                uvToutText1.setText(Localizer.get(KEYS.REDEEM_SUBHEADER));
            }

            TextView uvToutText2 = (TextView) view.findViewById(R.id.textView_collection_uv_tout_text2);
            uvToutText2.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_INFO2));

            Button uvLinkButton = (Button) view.findViewById(R.id.uvtout_uv_link_button);
            uvLinkButton.setText(Localizer.get(KEYS.MYCOLLECTION_UV_TOUT_GET_STARTED));
            uvLinkButton.setOnClickListener(uvTextClickListener);
        }
    }
}
