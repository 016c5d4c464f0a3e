/*
 * Abstract base fragment that shows a paged grid of content items in a RecyclerView and lets
 * subclasses supply the layout, filter lists and the actual fetch. onViewCreated works out the
 * column count and page size and wires up the layout manager, adapter, pull-to-refresh, the data
 * provider and the login listener. It must run before onResume or any reload, because those use
 * gridView and adapter directly. Every fetch path (refresh, pager selection, filter change,
 * scrolling near the end) goes through getContentsWithAPI, which uses isLoadingContents to allow
 * one request at a time before calling the subclass's getContentsWithAPIPriv. loadContents swaps
 * in a new contentsCollection, which the inner adapter reads on every call. Touching the grid
 * shows a "shown/total" counter that a handler fades out two seconds after the finger lifts.
 */
package net.elrorix.android.fragment;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.dataprovider.DataResult;
import net.elrorix.android.data.dataprovider.common.DataListener;
import net.elrorix.android.fragment.common.ElrorixFragment;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.FlavorAppHandler;
import net.elrorix.android.util.LoginStatusListener;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.widget.CollectionItemViewHolder;

/*
 * This fragment provides a uniform grid view.
 * 
 * <T> is a ElrorixContent type to be displayed in this grid view
 */
public abstract class ContentsGridViewFragment<T extends ElrorixContent> extends ElrorixFragment implements
		DataListener<ContentsCollection<T>>, SwipeRefreshLayout.OnRefreshListener, LoginStatusListener {

	public static final String ARG_OBJECT = "grid_object";
	/**
	 * Offset passed for requests that start again from the first item.
	 */
	protected static final int START = 0;
	protected static final int MIN_SEARCH_CHAR_REQUIRED = 3;
	/**
	 * These phone and tablet defaults feed countPerPage; the column count itself comes from
	 * ElrorixApplication.
	 */
	public static final int DEFAULT_PHONE_NUMBER_OF_COLUMNS = 3;
	public static final int DEFAULT_PHONE_NUMBER_OF_ROWS = 9;
	public static final int DEFAULT_TABLET_NUMBER_OF_ROWS_PORTRAIT = 7;
	public static final int DEFAULT_TABLET_NUMBER_OF_ROWS_LANDSCAPE = 5;
	public static final int DEFAULT_TABLET_NUMBER_OF_COLUMNS_PORTRAIT = 5;
	
	/**
	 * Turned into pixels in onViewCreated by multiplying by screen density, e.g. density 2.0 gives
	 * 20 px.
	 */
	public static final int GRID_SPACING_DP = 10;

	/**
	 * Set by getContentsWithAPI and cleared by clearContentsData; while true, any further fetch
	 * request is dropped and reloadUI skips the empty-state handling.
	 */
	protected boolean isLoadingContents = false;

	
	/**
	 * These indexes select entries from the arrays returned by getSortList, getContentFilterList
	 * and getTypeFilterList, and are not checked against their length.
	 */
	private int currentSortingIndex = 0;
	private int currentContentFilterIndex = 0;
	private int currentTypeFilterIndex = 0;
	
	/**
	 * Sent with every fetch; starts empty and is reset to empty on logout.
	 */
	private String searchValue = "";
	
	protected RecyclerView gridView;
	protected GridLayoutManager gridLayoutManager;

	/**
	 * Read by the adapter on every call, so replacing this field (loadContents, clearContentsData)
	 * is enough for the next notifyDataSetChanged to show the new data.
	 */
	protected ContentsCollection<T> contentsCollection;

	protected SwipeRefreshLayout swipeLayout;
	protected ContentGridPageAdapter adapter;

	/**
	 * Number of items asked for per request; recalculated whenever the orientation is checked.
	 */
	protected int countPerPage;
	private TextView countText;
	/**
	 * Besides the span count, this drives the prefetch distance in onBindViewHolder and the row
	 * ids in getItemId.
	 */
	protected int numColumns;
	
	protected Fragment parentFragment;
	
	/**
	 * isPortrait has no effect: phones get 3 columns and tablets 5 in either orientation.
	 */
	public static int getDefaultNumberOfColumns(boolean isPortrait) {
		if (!TabletUtils.isTablet()) {
			return DEFAULT_PHONE_NUMBER_OF_COLUMNS;
		} else {
			return DEFAULT_TABLET_NUMBER_OF_COLUMNS_PORTRAIT;//same for portrait and landscape mode
		}
	}

	public void setParentFragment(Fragment f) {
		parentFragment = f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout from the subclass must contain recyclergridview, which is used without a null
		// check; counttext and swipe_container are optional.
		final View view = inflater.inflate(getContentViewId(), container, false);
		return view;
	}
	
	protected void reloadUI() {
		reloadUI(false);
	}
	
	/**
	 * Posts the work to the UI thread so it can be called from data callbacks; if the fragment has
	 * no activity nothing happens. Empty-state handling waits until no load is in flight, so an
	 * empty list is not shown while results are still on their way.
	 */
	protected void reloadUI(final boolean isStartup) {
		
		// Run the UI code on the UI thread
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
	
				public void run() {
					// Lock on the grid view while it is updated
					synchronized (gridView) {
						gridView.setVisibility(View.VISIBLE);
						
						//update the UI with new data
						adapter.notifyDataSetChanged();
						
						if (!isLoadingContents) {
							handleEmptyLocker(isEmptyLocker(), isStartup);
						}
					}
				}// end of run 
			});
		}
	}
	
	/**
	 * Counts loaded items only, not the server-side total.
	 */
	protected boolean isEmptyLocker() {
		return contentsCollection.getCount() == 0;
	}
	
	/**
	 * No-op hook for subclasses that show an empty-state view.
	 */
	protected void handleEmptyLocker(boolean isEmptyLocker, boolean isStartup) {};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Orientation is inferred from display width and height; a square display counts as
		// landscape.
		boolean isPortrait = getActivity().getWindowManager().getDefaultDisplay().getWidth() < getActivity().getWindowManager().getDefaultDisplay().getHeight();

		countText = (TextView) view.findViewById(R.id.counttext);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		if (swipeLayout != null ) { 
			// The listener removes itself after the first layout pass, using the method name that
			// API 16 introduced or the older one below it.
			final ViewTreeObserver vto = swipeLayout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() 
			{
				public void onGlobalLayout() 
				{
					getResources().getDisplayMetrics();
					@SuppressWarnings("unused")
                    Float swipeSize = 0.5f*((View) swipeLayout.getParent()).getHeight();
					ViewTreeObserver obs = swipeLayout.getViewTreeObserver();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else { 
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});
			swipeLayout.setOnRefreshListener(this);
		}
		// Page size is one extra row on top of the default row count, e.g. a phone with 3 columns
		// asks for (1 + 9) * 3 = 30 items; tablets always use the landscape row count.
		numColumns = ElrorixApplication.getNumberOfColumnsInGrid(isPortrait);
		countPerPage = (1 + ( TabletUtils.isTablet() ? DEFAULT_TABLET_NUMBER_OF_ROWS_LANDSCAPE : DEFAULT_PHONE_NUMBER_OF_ROWS)) * numColumns;
		
		gridView = (RecyclerView) view.findViewById(R.id.recyclergridview);
		
		gridLayoutManager = getLayoutManager();
		gridView.setLayoutManager(gridLayoutManager);
		
		// Grid spacing in pixels
		float density = ElrorixApplication.getScreenDensity(getActivity());
		int px = (int) (density * GRID_SPACING_DP);
		
		// Keeps an existing collection when the view is recreated, so loaded data survives; an
		// empty one is only created the first time.
		if (contentsCollection == null) {
			contentsCollection = new ContentsCollection<T>();
		}

		// The adapter is created after contentsCollection exists because getItemCount dereferences
		// it.
		adapter = getGridAdaptor();
		gridView.setAdapter(adapter);
		
		if (shouldRegisterDataProviderListener()) {
			DataProvider.registerListener(this, getTargetClass());
		}
		// Returns false so the RecyclerView still gets every event and scrolls normally; the
		// listener only drives the counter overlay.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, android.view.MotionEvent motionEvent) {
				if (countText != null) {
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_SCROLL:
						if (countText.getVisibility() == View.GONE) {
							countText.setVisibility(View.VISIBLE);
							Animation fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
							countText.startAnimation(fade_in);
						}
						updateCount();
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Each lift or cancel queues another delayed hide message; the handler
						// hides the counter only if it is still visible.
						hideCountTextHandler.sendEmptyMessageDelayed(0, 2000);
						break;
					}
				}
				return false;
			}
		});
		
		// Paired with removeLoginStatusListener in onDestroy.
		ElrorixApplication.addLoginStatusListener(this);
	}
	
	/**
	 * Unlike onViewCreated, this reads orientation from the configuration; the grid scrolls
	 * vertically and is not reversed.
	 */
	protected GridLayoutManager getLayoutManager() {
		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	    return new GridLayoutManager(getActivity(), ElrorixApplication.getNumberOfColumnsInGrid(isPortrait), LinearLayoutManager.VERTICAL, false);
	}
	
	/**
	 * Builds "shown/total" from the last fully visible position plus one, e.g. position 11 of 40
	 * matches gives "12/40". No fully visible item (-1) gives 0, and a total of at most one row
	 * (say 2 matches in 3 columns) shows 2/2. Any exception is swallowed so a touch never crashes.
	 */
	protected void updateCount() {
		TextView countText = this.countText;
		try
		{
			if (countText != null)
			{
				int currentLastPos = gridLayoutManager.findLastCompletelyVisibleItemPosition() + 1;
				if (currentLastPos < 0) {
					currentLastPos = 0;
				} else if (currentLastPos > contentsCollection.getTotalMatchesCount()) {
						currentLastPos = contentsCollection.getTotalMatchesCount();
				} else if (currentLastPos < contentsCollection.getTotalMatchesCount() && contentsCollection.getTotalMatchesCount() <= numColumns) {
					currentLastPos = contentsCollection.getTotalMatchesCount();
				}
				final String text = currentLastPos + "/" + contentsCollection.getTotalMatchesCount();
				if (!countText.getText().equals(text)) {
					countText.setText(text);
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		ElrorixApplication.removeLoginStatusListener(this);
	}

	@Override
	public void onUserLoggedInStatusChanged(LoginStatus newStatus) {
		// Only logout clears data; other status changes leave the grid untouched.
		if (newStatus.equals(LoginStatus.USER_LOGGED_OUT)) {
			clearContentsData();
		}
	}

	/**
	 * Resetting isLoadingContents lets the next fetch go through; the sort and filter indexes are
	 * kept.
	 */
	protected void clearContentsData() {
		isLoadingContents = false;
		setSearchValue("");
		contentsCollection = new ContentsCollection<T>();
		reloadUI();
	}
	
	/**
	 * Re-applies the column count and page size, because the orientation may have changed while
	 * the fragment was paused.
	 */
	public void onResume(){
		super.onResume();
		gridView.setVisibility(View.VISIBLE);
		modifyUIAccordingToCurrentOrientation();
	}
	

	protected abstract View getGridHeaderView(int firstVisibleItem,View cv, ViewGroup parent);
	
	protected ContentGridPageAdapter getGridAdaptor() {
		return  new ContentGridPageAdapter(this);
	}
	
	/**
	 * Replaces the whole collection rather than appending, so the given result must already hold
	 * every item to show.
	 */
	protected void loadContents(ContentsCollection<T> result) {
		contentsCollection = result;
		if (contentsCollection.getContentsList().size() > 0) {
		    gridView.setVisibility(View.VISIBLE);
		}
		reloadUI();
	}
	
	/**
	 * Null-safe, unlike isEmptyLocker and getItemCount.
	 */
	public boolean isContentsCollectionEmpty() {
		return contentsCollection == null || contentsCollection.isEmpty();
	}

	/**
	 * Every position is a plain item by default; subclasses override this to return header or
	 * tailer types.
	 */
	protected int getItemType(int position) {
		return ContentGridPageAdapter.TYPE_ITEM;
	}

	protected boolean hasMoreContents() {
		return contentsCollection.hasMore();
	}
	
	/**
	 * Restarts from the first item with the current filters, an empty genre list and the current
	 * search text.
	 */
	public void refreshUIWithCurrentSortFilters(){
		getContentsWithAPI(START, countPerPage, getCurrentContentFilterKey(), getCurrentTypeFilterKey(), getCurrentSortingKey(), new ArrayList<String>(), getSearchValue());
	}

	/**
	 * When the column count changes, the page size is (default columns + 1) * new columns, e.g. a
	 * phone switching to 4 columns gets (3 + 1) * 4 = 16. Otherwise it uses the same row-based
	 * formula as onViewCreated, e.g. (1 + 9) * 3 = 30.
	 */
	public void modifyUIAccordingToCurrentOrientation(){
		int oldNumColumns = numColumns;
		boolean isPortrait = getActivity().getWindowManager().getDefaultDisplay().getWidth() < getActivity().getWindowManager().getDefaultDisplay().getHeight();
		int newNumColumns = ElrorixApplication.getNumberOfColumnsInGrid(isPortrait);
		if(oldNumColumns != newNumColumns){
			numColumns = newNumColumns;
			gridLayoutManager.setSpanCount(numColumns);
			int rriowsToAdd = 1;
			countPerPage = (getDefaultNumberOfColumns(isPortrait)  + rriowsToAdd) * numColumns;
		} else {
			countPerPage = ElrorixApplication.getNumberOfColumnsInGrid(isPortrait) * (1 + (  TabletUtils.isTablet() ?  DEFAULT_TABLET_NUMBER_OF_ROWS_LANDSCAPE : DEFAULT_PHONE_NUMBER_OF_ROWS));
		}
		adapter.notifyDataSetChanged();
	}
	
	public int getCurrentSortingIndex() {
		return currentSortingIndex;
	}

	public void setCurrentSortingIndex(int currentSortingIndex) {
		this.currentSortingIndex = currentSortingIndex;
	}
	
	public String getCurrentSortingDisplayText() {
		// A null or empty sort list gives ""; an index past the end throws
		// ArrayIndexOutOfBoundsException.
		return (getSortList() != null && getSortList().length > 0 )? getSortList()[getCurrentSortingIndex()].getDisplayText() : "";
	}
	
	public SortingFilterItem getCurrentSortingKey() {
		return (getSortList() != null && getSortList().length > 0 )? getSortList()[getCurrentSortingIndex()] : null;
	}

	public int getCurrentContentFilterIndex() {
		return currentContentFilterIndex;
	}

	public void setCurrentContentFilterIndex(int currentContentFilterIndex) {
		this.currentContentFilterIndex = currentContentFilterIndex;
	}

	public String getCurrentContentFilterDisplayText() {
		// Unlike the sort and type getters, this has no null or empty check, so subclasses must
		// return a non-empty content filter list.
		return getContentFilterList()[getCurrentContentFilterIndex()].getDisplayText();
	}
	
	public String getCurrentContentFilterKey() {
		return getContentFilterList()[getCurrentContentFilterIndex()].nameKey;
	}
	
	public int getCurrentTypeFilterIndex() {
		return currentTypeFilterIndex;
	}

	public void setCurrentTypeFilterIndex(int currentTypeFilterIndex) {
		this.currentTypeFilterIndex = currentTypeFilterIndex;
	}

	public String getCurrentTypeFilterDisplayText() {
		return (getTypeFilterList() != null && getTypeFilterList().length > 0 ) ? getTypeFilterList()[getCurrentTypeFilterIndex()].getDisplayText() : "";
	}
	
	public String getCurrentTypeFilterKey() {
		return (getTypeFilterList() != null && getTypeFilterList().length > 0 )? getTypeFilterList()[getCurrentTypeFilterIndex()].nameKey : "";
	}
	
	public void setSearchValue(final String value) {
		searchValue = value;
	}

	protected String getSearchValue() {
		return searchValue;
	}
	
	/**
	 * value must not be null; an empty value matches only an empty search, and anything else must
	 * be exactly equal, case included.
	 */
	public boolean matchSearchValue(final String value) {
		if (value.isEmpty()) {
			return searchValue.isEmpty();
		}
		return value.equals(searchValue);
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh refetches the first page; the spinner is turned on in
		// getContentsWithAPI.
		getContentsWithAPI(START, countPerPage, getCurrentContentFilterKey(), getCurrentTypeFilterKey(), getCurrentSortingKey(), new ArrayList<String>(), getSearchValue());
	}

	/**
	 * When the pager shows this page, already loaded contents are just redrawn; only an empty grid
	 * triggers a fetch.
	 */
	public void onFragmentSelectedByViewPager() {
		if (AbstractStartupActivity.getInstance() != null) {
			AbstractStartupActivity.getInstance().resetMenuItems();
		}
		if (!isContentsCollectionEmpty()) {
			reloadUI();
		} else {
			getContentsWithAPI(START, countPerPage, getCurrentContentFilterKey(), getCurrentTypeFilterKey(), getCurrentSortingKey(), new ArrayList<String>(), getSearchValue());
		}
	}
	
	public abstract void onDataReceived(DataResult<ContentsCollection<T>> dataResult, boolean isStartup, boolean isCached);

	/**
	 * Checking and setting the flag inside one lock means two callers cannot both start a request;
	 * a call made while loading is dropped, not queued.
	 */
	protected final void getContentsWithAPI(int start, int limit, String contentFilterKey, String typeFilterKey, SortingFilterItem sortingKey, List<String> genresFilter, String searchValue) {
		synchronized (this) {
			if(!isLoadingContents){
				isLoadingContents = true;
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
				}
				getContentsWithAPIPriv(start, limit, contentFilterKey, typeFilterKey, sortingKey, genresFilter, searchValue);
			}
		}// end of synchronized block
	}

	protected abstract void getContentsWithAPIPriv(int start, int limit, String contentFilterKey, String typeFilterKey, SortingFilterItem sortingKey, List<String> genresFilter, String searchValue);
	
	public abstract SortingFilterItem[] getSortList();
	
	public abstract SortingFilterItem[] getContentFilterList();
	
	public abstract SortingFilterItem[] getTypeFilterList();
	
	protected abstract int getContentViewId();

	protected abstract void onGridItemClick(View view, int position);
	
	protected String getTailerText(){return "";};
	
	public abstract boolean shouldRegisterDataProviderListener();
	
	public abstract ContentsCollection<T> filterSearchResult(final String contentTitle, final int limit);
	
	public abstract void onSearchResultSelected(final T item);
	
	/**
	 * Passed to DataProvider.registerListener in onViewCreated to choose which results this
	 * fragment receives.
	 */
	abstract Class<? extends ElrorixContent> getTargetClass();
	
	/**
	 * Constructed without a Looper, so the Handler runs on the thread that creates the fragment.
	 * If loading the fade-out animation throws, the counter is still set to GONE.
	 */
	protected final Handler hideCountTextHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (countText.getVisibility() == View.VISIBLE) {
				try
				{
					Animation fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					countText.startAnimation(fade_out);
				}
				catch (Exception out_of_memory){}
				countText.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Forwards list-style item clicks to the same onGridItemClick the adapter uses.
	 */
	private final AdapterView.OnItemClickListener movieDetailClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			onGridItemClick(view, position);
		}
	};
	
	/**
	 * Plain holder with no state; clicks on it are forwarded to onGridItemClick in
	 * onBindViewHolder.
	 */
	public static class TailerViewHolder extends RecyclerView.ViewHolder {
	      public TailerViewHolder(View itemView) {
	          super(itemView);
	      }
	}
	
	
	/**
	 * Inner class so it can read the fragment's contentsCollection, numColumns and paging state
	 * directly.
	 */
	public class ContentGridPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		protected LayoutInflater mInflater;
		protected ContentsGridViewFragment<T> fragment;
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_ITEM = 1;
        public static final int TYPE_TAILER = 2;
		
	    ContentGridPageAdapter(ContentsGridViewFragment<T> f) {
			this.fragment = f;
			mInflater = LayoutInflater.from(fragment.getActivity());
		}

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	        View v;
	        RecyclerView.ViewHolder pvh;
	        // Only the tailer type gets a holder from FlavorAppHandler; every other type, header
	        // included, inflates the collection item layout and passes the view type along.
	        if (i == TYPE_TAILER) {
	            pvh = FlavorAppHandler.getContentViewHolder(viewGroup, ContentsGridViewFragment.this.getTailerText());
	        } else {
	            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.movie_collection_item, viewGroup, false);
	            pvh = new CollectionItemViewHolder(v, null, i);
	        }
	        return pvh;
	    }      
	    
	    @Override
	    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
	        if (holder instanceof CollectionItemViewHolder) {
	        	((CollectionItemViewHolder) holder).setItem(getItem(position));
	        	holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				onGridItemClick(v, position);
	    			}
	    		});
	        	// Load the next page when close to the end of the list
	        	if (numColumns * 3 + position >= getItemCount() && hasMoreContents() && contentsCollection.getCount() > 0) {
		        	getContentsWithAPI(contentsCollection.getCount(), countPerPage, getCurrentContentFilterKey(), getCurrentTypeFilterKey(), getCurrentSortingKey(), new ArrayList<String>(), getSearchValue());
	        	}
	        } else if (holder instanceof TailerViewHolder) {
	        	holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				onGridItemClick(v, position);
	    			}
	    		});
	        }
	        
	    }
	    
	    @Override
	    public int getItemCount() {
	        // Counts loaded items only, so the tailer and header types must be among them if
	        // getItemType returns those types.
	        return contentsCollection.getContentsList().size();
	    }
	

	    /**
	     * A negative position gives null; a position past the end throws from the list.
	     */
	    public ElrorixContent getItem(final int position) {
	        ElrorixContent item = null;
	        if(position < 0) {
	        	
	        } else {
	        	item = contentsCollection.getContentsList().get(position);
	        }
	        return item;
	    }

	    @Override
	    public long getItemId(int position) {
	        // Returns the row index, so all items in a row share an id, e.g. position 7 in 3
	        // columns gives 2.
	        return position / fragment.numColumns;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        // Delegates to the fragment so subclasses decide the view type without subclassing the
	        // adapter.
	        return getItemType(position);
	    }
	}

}
