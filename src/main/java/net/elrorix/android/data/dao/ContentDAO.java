/*
 * Data access for a user's content lockers, catalog offers and content details, combining server
 * calls with a local database cache. The public methods mostly wrap their work in a Callable
 * passed to Worker.execute, and the result or error goes to the ResultListener; the Synchronous
 * variants run on the caller's thread instead. When connected, locker results come from POST or
 * GET calls, are written to the database through saveContentLockerToDB, and some paths re-read the
 * database so cached and fresh rows merge. When offline, the same reads fall back to the database.
 * Database opens and writes are guarded by the shared dbLockObject monitor.
 */
package net.elrorix.android.data.dao;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.ContentLockerParser;
import net.elrorix.android.data.parser.ContentLockerResultParser;
import net.elrorix.android.data.parser.GetAllContentParser;
import net.elrorix.android.data.parser.OfferParser;
import net.elrorix.android.data.parser.TitleOfferParser;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.fragment.CollectionRentalFragment;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentDAO extends AbstractDAO {

	static boolean bDatabaseLock = false;
	/**
	 * Shared monitor held around database reads, writes and deletes in this class; it is public,
	 * so other classes can synchronize on the same object to avoid overlapping access.
	 */
	public static final Object dbLockObject = new Object();
	
	/**
	 * Singleton queue of Runnables: added work is appended, and the head is removed when a
	 * DatabaseTask reports completion.
	 */
	private static class DataBaseWorker {
		private static DataBaseWorker instance;
		private DataBaseWorker(){}
		private static List<Runnable> queue = new ArrayList<Runnable>();
		private static DatabaseTask m_currentTask;
		public static DataBaseWorker getInstance() {
			if(instance == null) instance = new DataBaseWorker();
			return instance;
		}
		/**
		 * Appends the runnable, then tries to start it; it only starts right away when it is the
		 * only queued entry.
		 */
		public void addScheduledTask(Runnable run) {
			queue.add(run);
			runPeekTask();
		}
		/**
		 * Drops the head entry, assumed to be the task just finished, and then tries to start
		 * whatever is now first.
		 */
		public void reportDone(DatabaseTask task) {
			queue.remove(0);
			runPeekTask();
		}
		private void runPeekTask() {
			// A size other than one means either nothing is queued or a task is already running
			// ahead of this one, so nothing new starts here.
			if(queue.size() == 1) {
				Runnable r = queue.get(0);
				m_currentTask = new DatabaseTask();
				DatabaseTask.execute(r);
			}
		}
	}
	/**
	 * Runs each given Runnable in order on a background thread; the returned size is always 0 and
	 * only signals completion.
	 */
	private static class DatabaseTask extends AsyncTask<Runnable, Integer, Long> {
		@Override
		public Long doInBackground(Runnable... run) {
			int count = run.length;
			long totalSize = 0;
			for (int i = 0; i < count; i++) {
				run[i].run();
					
			}
			return totalSize;
		}

		/**
		 * Runs after doInBackground, on the thread AsyncTask uses for results, and lets the worker
		 * advance its queue.
		 */
		protected void onPostExecute(Long result) {
			DataBaseWorker.getInstance().reportDone(this);
		}
	}
	/**
	 * Loads the rental locker: when online it posts an empty JSON body and stores the parsed
	 * rentals; then, online or not, the list is returned from the database so it matches the
	 * cached rows.
	 */
	public static void getUserRentalLockerGrid(
			final SortingFilterItem sort, 
			final String type,
			final boolean shouldAuth,
			ResultListener<ContentsCollection<ContentLocker>> l) {
		// The user id is read on the calling thread before the background work starts, so all rows
		// saved by this call belong to that user.
		final String userId = ElrorixApplication.getUserID();
		Worker.execute(new Callable<ContentsCollection<ContentLocker>>() {
			public ContentsCollection<ContentLocker> call() throws Exception {
				ContentsCollection<ContentLocker> rentalLockers = new ContentsCollection<ContentLocker>();
				if (ElrorixApplication.isConnected()) {
					JSONObject json = new JSONObject();
					rentalLockers = getResultFromPOST(ElrorixAPI.getUserRentalLockerURL(),
							new ContentLockerResultParser(sort, type, "", 0, true), json, shouldAuth);
					// update database
					saveContentLockerToDB(rentalLockers.getContentsList(), userId);
					// Rental DB reads pass start 0, count 0 and no sort; for rentals the total is
					// the number of rows returned, so the explicit total of 0 has no effect.
					rentalLockers = getUserRightsLockerFromDB(0, 0, null, null, "", 0, true);
				} else {
					rentalLockers = getUserRightsLockerFromDB(0, 0, null, "", "", true);
				}
				return rentalLockers;
			}
		}, l);
	}
	
	/**
	 * Loads a page of the owned locker. The database page is read first; if online, the server
	 * page is fetched and merged, and if offline the cached page is returned as is.
	 */
	public static void getUserRightsLockerGrid(final int start, final int count, final String catalogFilter, 
			final String contentFilter, final String typeFilter, final String bundleFilter, 
			final SortingFilterItem sortFilter, 
			final List<String> genreList, 
			final String searchValue,
			ResultListener<ContentsCollection<ContentLocker>> l) {
		final String userId = ElrorixApplication.getUserID();
		Worker.execute(new Callable<ContentsCollection<ContentLocker>>() {
			public ContentsCollection<ContentLocker> call() throws Exception {
				ContentsCollection<ContentLocker> dbContents = getUserRightsLockerFromDB(start, count, sortFilter, typeFilter, searchValue, false);
				ContentsCollection<ContentLocker> retLockers = null;
				if (ElrorixApplication.isConnected()) {					
					retLockers = getUserCollection_priv(start, count, catalogFilter, contentFilter, typeFilter, bundleFilter, 
							sortFilter, genreList, searchValue);					
					final ContentsCollection<ContentLocker> forDB = retLockers;
					// An empty cache means there is nothing to merge, so the server page is
					// returned directly while the save runs on another worker.
					if(dbContents.getContentsList().size() == 0) {
						// nothing cached yet: store the server result in the background
						Worker.execute(new Callable<ContentLocker>(){
							public ContentLocker call() throws Exception {
								
								saveContentLockerToDB(forDB.getContentsList(), userId);
								return null;
							}
						}, null);
					} else {
						// update database
						saveContentLockerToDB(retLockers.getContentsList(), userId);
						// Re-reads enough rows to cover whichever page was larger, for example 20
						// cached rows and 10 from the server gives 20 rows from the server's start
						// offset, with the server's total match count.
						ContentsCollection<ContentLocker> dbLocker = getUserRightsLockerFromDB(
								retLockers.getStart(), (dbContents.getCount() > retLockers.getCount() ? dbContents.getCount() : retLockers.getCount()),
								sortFilter, typeFilter, searchValue, retLockers.getTotalMatchesCount(), false);
						dbLocker.setWholeCollectionTotal(retLockers.getWholeCollectionTotal());
						retLockers = dbLocker;
					}

					// Runs on whatever collection is returned: the fresh server page or the merged
					// database page.
					DownloadHelper.downloadAssetMigration(retLockers.getContentsList(), null);
				} else {
					retLockers = dbContents;
				}
				return retLockers;
			}
		}, l);		
	}
	
	/**
	 * Blocks on the server call and falls back to the database page when offline or when the
	 * request or parsing throws.
	 */
	public static ContentsCollection<ContentLocker> getUserRightsLockerGridSynchronous(final int start, final int count, 
			final String catalogFilter, final String contentFilter, final String typeFilter, final String bundleFilter, 
			final SortingFilterItem sortFilter, final List<String> genreList, final String searchValue) {
		if (ElrorixApplication.isConnected()) {
			try {
				return getUserCollection_priv(start, count, catalogFilter, contentFilter, typeFilter, bundleFilter,
						sortFilter, genreList, searchValue);
			} catch (Exception e) {
				ElrorixLogger.d("FlxApi", "Error at ContentDAO.getUserRightsLockerGridSynchronous", e);
			}
		} 
		return getUserRightsLockerFromDB(start, count, sortFilter, typeFilter, searchValue, false);
	}

	/**
	 * Builds the JSON body for the rights locker request and posts it with authentication. The
	 * offset sent is a page index, start divided by count: start 40 and count 20 send offset 2. A
	 * count of 0 throws ArithmeticException here.
	 */
	private static ContentsCollection<ContentLocker> getUserCollection_priv(int start, int count, 
			String catalogFilter, String contentFilter, String typeFilter, String bundleFilter, 
			SortingFilterItem sortFilter, List<String> genreList, String searchValue) 
	throws JSONException, DaoException {
		
		JSONObject json = new JSONObject();
		json.put("catalogue_filter", catalogFilter);
		json.put("content_filter", contentFilter);
		json.put("type_filter", typeFilter);
		json.put("bundle_filter", bundleFilter);
		if (sortFilter != null) {
			JSONObject sortObject = new JSONObject();
			sortObject.put("sort_param", sortFilter.nameKey);
			sortObject.put("sort_order", sortFilter.orderKey);
			json.put("sorting_filter", sortObject);
		}
		JSONArray genres = new JSONArray(genreList);
		json.put("genres", genres);
		json.put("offset", start/count);
		json.put("count", count);
		json.put("search", searchValue);

		// The parser receives start so the resulting collection carries the caller's row offset
		// rather than the page index.
		return getResultFromPOST(ElrorixAPI.getUserRightsLockerURL(),
				new ContentLockerResultParser(sortFilter, typeFilter, searchValue, start),
				json, true);
	}

	/*
	 * Main method to get the user's locker contents (owned or rental) from
	 * local database
	 * 
	 * @param type type filter
	 * @return ContentsCollection<ContentLocker>
	 */
	private static ContentsCollection<ContentLocker> getUserRightsLockerFromDB(int start, int count, SortingFilterItem sort, String type, String searchValue, boolean isRental) {
		// Passes -1 as the total so the overload below computes the match count from the database.
		return getUserRightsLockerFromDB(start, count, sort, type, searchValue, -1, isRental);
		
	}
	/**
	 * Opens a data source under the shared lock, reads one page of locker rows, works out the
	 * total match count and wraps both in a ContentsCollection with the sort, type and search
	 * recorded.
	 */
	private static ContentsCollection<ContentLocker> getUserRightsLockerFromDB(int start, int count, SortingFilterItem sort, String type, String searchValue, int setTotalCount, boolean isRental) {
		int totalMatchCount;
		ContentDataSource contentsDataSource = new ContentDataSource(ElrorixApplication.getContext());
		ElrorixLogger.d("FlxDB", "Database open: getUserRightsLocker");
		synchronized (dbLockObject) {
			contentsDataSource.open();
			List<ContentLocker> result = contentsDataSource.getLockerLevelContents(start, count, sort, type, searchValue, isRental);
			if(isRental) {
				totalMatchCount = result.size();
			} else {
				// For owned lockers a caller total is used when given, otherwise the database is
				// counted. The total is then raised to at least the page size: a given total of 15
				// with 20 rows returned becomes 20.
				totalMatchCount = (setTotalCount == -1) ? contentsDataSource.getLockerLevelContentsMatchCount(type, searchValue) : setTotalCount;
				if(result.size() > totalMatchCount) totalMatchCount = result.size();
			}
			// The source is closed before the collection is built, so the returned list must not
			// depend on an open cursor.
			contentsDataSource.close();
			ElrorixLogger.d("FlxDB", "Database close: getUserRightsLocker");

			ContentsCollection<ContentLocker> collection = new ContentsCollection<ContentLocker>(result, totalMatchCount, start, result.size());
			collection.setSortString(sort);
			collection.setTypeString(type);
			collection.setSearchValue(searchValue);
			return collection;
		}
	}

	/**
	 * Fetches every content item through the cache-aware URL helper; the cast relies on
	 * GetAllContentParser producing a List of ContentLocker.
	 */
	public static void getAllContent(final boolean fromCache, final boolean shouldCache, 
			final boolean shouldAuth, 
			ResultListener<List<ContentLocker>> l) {
		Callable<List<ContentLocker>> callable = new Callable<List<ContentLocker>>() {
			public List<ContentLocker> call() throws Exception {
				return (List<ContentLocker>) getResultFieldFromURL(
						ElrorixAPI.getAllContentURL(),
						new GetAllContentParser(), fromCache,
						shouldCache, shouldAuth);

			}
		};
		Worker.execute(callable, l);
	}

	/**
	 * Builds the list of downloaded titles from the rights ids of both download sources and
	 * returns their top-level entries from the database as one collection whose total equals its
	 * size.
	 */
	public static void getDownloadedTopLevelContents(
			ResultListener<ContentsCollection<ContentLocker>> l) {
		final String userId = ElrorixApplication.getUserID();
		Worker.execute(
				new Callable<ContentsCollection<ContentLocker>>() {

					public ContentsCollection<ContentLocker> call() throws Exception {

						List<String> fvDownloadedRightsIds = DownloadHelper.getFVDownloadedRightsId();
						List<String> ftDownloadedRightsIds = DownloadHelper
								.getUSElrorixMigratedDownloadedRightsId();
						ContentDataSource contentDS = new ContentDataSource(ElrorixApplication.getContext());
						contentDS.open();
						List<String> downloadRightsIds = new ArrayList<String>();
						downloadRightsIds.addAll(fvDownloadedRightsIds);
						downloadRightsIds.addAll(ftDownloadedRightsIds);
						//First make sure all rights id are cached in DB 
						for(String rid : downloadRightsIds){
							ContentLocker content = ContentDataSource
									.getContentLockerByRightsId(rid, userId);
							if(content == null){
								content = getContentDetailByRightsIdSync(rid,userId);
								if (content != null && !StringHelper.isEmpty(content.getParentRightsId())) {
									//cache the parent content as well
									getContentDetailByRightsIdSync(content.getParentRightsId(),userId);
								}
							}
						}
						//Search top level content rights id
						List<ContentLocker> downloadedLockers = contentDS
								.getTopLevelContentsByRightsId(downloadRightsIds);
						// Start is 0 and both total and count equal the number of rows, since this
						// list is never paged.
						ContentsCollection<ContentLocker> downloadCollections = new ContentsCollection<ContentLocker>(downloadedLockers, downloadedLockers.size(), 0, downloadedLockers.size());
						contentDS.close();
						return downloadCollections;
					}
			
				}, l);
	}

	/**
	 * Runs the catalog search on a worker; errors reach the listener.
	 */
	public static void getCatalog(final int start, final int count, final String catalogFilter, 
			final String contentFilter, final String typeFilter, final String bundleFilter, 
			final SortingFilterItem sortFilter, final List<String> genreList, final String searchValue,
			ResultListener<ContentsCollection<TitleOfferContent>> l) {
		Worker.execute(new Callable<ContentsCollection<TitleOfferContent>>() {
				public ContentsCollection<TitleOfferContent> call() throws Exception {
					return getCatalog_priv(start, count, catalogFilter, contentFilter, typeFilter,
										bundleFilter, sortFilter, genreList, searchValue);
				}			
		}, l);	
	}	
	/**
	 * Catalog search on the caller's thread; offline or any thrown error yields an empty
	 * collection rather than null.
	 */
	public static ContentsCollection<TitleOfferContent> searchCatalogSynchronous(int start, int count, String catalogFilter, 
			String contentFilter, String typeFilter, String bundleFilter, SortingFilterItem sortFilter,
			List<String> genreList, String searchValue) {
		if (ElrorixApplication.isConnected()) {
			try {
				return getCatalog_priv(start, count, catalogFilter, contentFilter, typeFilter,
						bundleFilter, sortFilter, genreList, searchValue);
			} catch (Exception e) {
				ElrorixLogger.d("FlxApi", "Error at ContentDAO.searchCatalogSynchronous", e);
			}
		} 
		return new ContentsCollection<TitleOfferContent>();
	}

	/**
	 * Builds and posts the catalog query without authentication. It always limits results to the
	 * DC and DC_UV rights types and, like the locker query, sends start divided by count as the
	 * page offset, so count must not be 0.
	 */
	private static ContentsCollection<TitleOfferContent> getCatalog_priv(int start, int count, String catalogFilter, 
			String contentFilter, String typeFilter, String bundleFilter, SortingFilterItem sortFilter,
			List<String> genreList, String searchValue) throws JSONException, DaoException {
		JSONObject json = new JSONObject();
		json.put("catalogue_filter", catalogFilter);
		json.put("content_filter", contentFilter);
		json.put("type_filter", typeFilter);
		json.put("bundle_filter", bundleFilter);
		if (sortFilter != null) {
			JSONObject sortObject = new JSONObject();
			sortObject.put("sort_param", sortFilter.nameKey);
			sortObject.put("sort_order", sortFilter.orderKey);
			json.put("sorting_filter", sortObject);
			// Sorting by this score also bounds the meter range to 1 through 100 in the request.
			if ("ROT_TOM_SCORE".equals(sortFilter.nameKey)) {	
				json.put("meter_range_min", "1");
				json.put("meter_range_max", "100");
			}
		}
		JSONArray genres = new JSONArray(genreList);
		json.put("genres", genres);
		JSONArray skus = new JSONArray();
		skus.put(ContentLocker.RightsType.DC.toString());
		skus.put(ContentLocker.RightsType.DC_UV.toString());
		json.put("sku_types", skus);
		json.put("offset", start/count); 
		json.put("count", count);
		json.put("search", searchValue);

		ContentsCollection<TitleOfferContent> offerList = getResultFromPOST(ElrorixAPI.getCatalogAllUrl(),  
				new OfferParser(sortFilter, typeFilter, searchValue, start, count), json, false);
		return offerList;
	}

	/**
	 * Fetches full detail for a content id. When contentId is the EMPTY_CONTENT_ID marker no work
	 * is scheduled and the listener is never called.
	 */
	public static void getContentDetailByContentId(final String contentId, 
			final String rightsId, final boolean fromCache, final boolean shouldCache, 
			final String audio_pref, final boolean shouldAuth, ResultListener<ContentLocker> l) {
		final String userId = ElrorixApplication.getUserID();
		if (!"EMPTY_CONTENT_ID".equals(contentId)) {
			Callable<ContentLocker> callable = new Callable<ContentLocker>() {
				public ContentLocker call() throws Exception {

					ContentLocker contentDetail = null;
					if (ElrorixApplication.isConnected()) {
						String urlToCall = ElrorixAPI.getContentByContentIdURL(contentId);
						// A non-empty audio preference selects the URL variant carrying that
						// preference.
						if (StringHelper.isEmpty(audio_pref) == false) {
							urlToCall = ElrorixAPI.getContentByContentIdURL(contentId, audio_pref);
						}
						contentDetail = (ContentLocker) getResultFromGET(
								urlToCall, new ContentLockerParser(), null, shouldAuth);
						List<ContentLocker> contents = new ArrayList<ContentLocker>();
						contents.add(contentDetail);
						saveContentLockerToDB(contents, userId);

						// When the caller's rights id matches the fetched item, the stored row is
						// returned instead of the parsed one, so the result reflects what was just
						// merged into the database.
						if (StringHelper.isEmpty(rightsId) == false 
								&& rightsId.equals(contentDetail.getRightsId())) {
							contentDetail = getContentDetailFromDB(rightsId, userId);
						}
					} else {
						// Offline lookups go by rights id only; the content id is not used for the
						// database read.
						contentDetail = getContentDetailFromDB(rightsId, userId);
					}
					return contentDetail;
				}
			};
			Worker.execute(callable, l);
		}
	}

	/**
	 * Looks up a title offer by GUID through the cache-aware URL helper; when offline the listener
	 * receives null.
	 */
	public static void findOfferByGuid(final String guid,
			final boolean fromCache, final boolean shouldCache,
			final boolean shouldAuth, ResultListener<TitleOfferContent> l) {
		Callable<TitleOfferContent> callable = new Callable<TitleOfferContent>() {
			public TitleOfferContent call() throws Exception {
				TitleOfferContent content = null;
				if (ElrorixApplication.isConnected()) {
					String urlToCall = ElrorixAPI.getContentByGUIDURL(guid);
					content = (TitleOfferContent) getResultFieldFromURL(
							urlToCall, new TitleOfferParser(), fromCache,
							shouldCache, shouldAuth);
				}
				return content;
			}
		};
		Worker.execute(callable, l);
	}

	/**
	 * Looks up a title offer by content id; when offline the listener receives null, and the
	 * online request is sent with authentication turned off.
	 */
	public static void findOfferByContentId(final String contentId,
			final boolean fromCache, final boolean shouldCache,
			final boolean shouldAuth, ResultListener<TitleOfferContent> l) {
		Callable<TitleOfferContent> callable = new Callable<TitleOfferContent>() {
			public TitleOfferContent call() throws Exception {
				TitleOfferContent content = null;
				if (ElrorixApplication.isConnected()) {
					String urlToCall = ElrorixAPI
							.getContentByContentIdURL(contentId);
					content = (TitleOfferContent) getResultFieldFromURL(
							urlToCall, new TitleOfferParser(), fromCache,
							shouldCache, false);
				}
				return content;
			}
		};
		Worker.execute(callable, l);
	}

	/**
	 * Same as the overload below with no audio preference.
	 */
	public static void getLockerLevelContentDetail(final ContentLocker content,
			final boolean fromCache, final boolean shouldCache,
			final boolean shouldAuth, ResultListener<ContentLocker> l) {
		getLockerLevelContentDetail(content, fromCache, shouldCache, null,
				shouldAuth, l);
	}

	/**
	 * Takes the content and rights ids from the given locker entry and delegates to
	 * getContentDetailByContentId.
	 */
	public static void getLockerLevelContentDetail(final ContentLocker content,
			final boolean fromCache, final boolean shouldCache,
			final String audio_pref, final boolean shouldAuth,
			ResultListener<ContentLocker> l) {
		ContentDAO.getContentDetailByContentId(content.getContentId(), content
				.getRightsId(), fromCache, shouldCache, audio_pref, shouldAuth,
				l);
	}

	/**
	 * Fetches detail by rights id. Online it returns the parsed server item after saving it;
	 * offline it returns the stored row, which is null if never cached.
	 */
	public static void getContentDetailByRightsId(final String rightsId,
			final boolean fromCache, final boolean shouldCache,
			final String audio_pref, final boolean shouldAuth,
			ResultListener<ContentLocker> l) {
		final String userId = ElrorixApplication.getUserID();
		Callable<ContentLocker> callable = new Callable<ContentLocker>() {
			public ContentLocker call() throws Exception {
				ContentLocker contentDetail = null;
				if (ElrorixApplication.isConnected()) {
					String urlToCall = ElrorixAPI
							.getContentByRightsIdURL(rightsId);
					if (!StringHelper.isEmpty(audio_pref)) {
						urlToCall = ElrorixAPI.getContentByRightsIdURL(
								rightsId, audio_pref);
					}
					contentDetail = (ContentLocker) getResultFromGET(urlToCall,
							new ContentLockerParser(), null, shouldAuth);
					List<ContentLocker> contents = new ArrayList<ContentLocker>();
					contents.add(contentDetail);
					saveContentLockerToDB(contents, userId);
				} else {
					contentDetail = ContentDAO.getContentDetailFromDB(rightsId,
							userId);
				}
				return contentDetail;
			}
		};
		Worker.execute(callable, l);
	}
	
	/**
	 * Blocking, authenticated fetch by rights id that also saves the result. It returns null when
	 * offline or when the request or parsing fails, since the exception is swallowed.
	 */
	public static ContentLocker getContentDetailByRightsIdSync(String rightsId, String userId){
		ContentLocker contentDetail = null;
		if (ElrorixApplication.isConnected()) {
			String urlToCall = ElrorixAPI.getContentByRightsIdURL(rightsId);
			try {
				contentDetail = getResultFromGET(urlToCall,
						new ContentLockerParser(), null, true);
				List<ContentLocker> contents = new ArrayList<ContentLocker>();
				contents.add(contentDetail);
				saveContentLockerToDB(contents, userId);
			} catch (Exception e) {
			}
		} 
		return contentDetail;
	}

	/**
	 * Reads the stored locker for this rights id and user without taking dbLockObject.
	 */
	private static ContentLocker getContentDetailFromDB(final String rightsId,
			final String userId) {
		ContentLocker result = ContentDataSource.getContentLockerByRightsId(rightsId, userId);
		return result;
	}

	/**
	 * Same as the five-argument overload with no audio preference.
	 */
	public static void getContentDetailByRightsId(final String rightsId,
			final boolean fromCache, final boolean shouldCache,
			final boolean shouldAuth, ResultListener<ContentLocker> l) {
		ContentDAO
				.getContentDetailByRightsId(rightsId, fromCache, shouldCache,
						null, shouldAuth, l);
	}

	/**
	 * Same as the full overload with no audio preference.
	 */
	public static void getContentDetailByContentId(final String contentId,
			final String rightsId,
			final boolean fromCache, final boolean shouldCache, final boolean shouldAuth,
			ResultListener<ContentLocker> l) {
		ContentDAO
				.getContentDetailByContentId(contentId, rightsId,
						fromCache, shouldCache, null, shouldAuth, l);
	}

	/**
	 * Posts the rights ids as a JSON array string and returns a map from Elrorix rights id to UV
	 * rights id. Returns null when offline; request and parse errors are thrown to the caller.
	 */
	public static HashMap<String, String> getElrorixRightsIdsTranslation(
			List<String> rightsIds) throws JSONException,DaoException {
		HashMap<String, String> rids = null;
		if (ElrorixApplication.isConnected()) {
			String urlToCall = ElrorixAPI.getTranslateElrorixRightIdsURL();
			JSONArray jsonArray = new JSONArray(rightsIds);
			rids = getResultFromPOST(urlToCall,
					new RightsIdMappingResultParser(), jsonArray.toString(),
					true);
		}
		return rids;
	}

	/*
	 * save list of contents to database
	 * 
	 * @param contentlockers
	 * void
	 */
	private static void saveContentLockerToDB(List<ContentLocker> contentlockers, String userId) {
		// Null or empty lists return without opening the database.
		if (contentlockers != null && !contentlockers.isEmpty()) {
			synchronized (dbLockObject) {
			ContentDataSource contentsDataSource = new ContentDataSource(ElrorixApplication.getContext());
			
			contentsDataSource.open();
			contentsDataSource.updateDB(contentlockers, userId);
			contentsDataSource.close();
			}
		}
	}
	/**
	 * Deletes the current user's contents on a worker while holding the shared lock, then flags
	 * the rental locker screen to refresh. The result is discarded because no listener is given.
	 */
	public static void deleteUVContentFromDB() {
		Callable<Boolean> callable = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				synchronized (dbLockObject) {
					ContentDataSource.deleteContentsForCurrentUser(true);
					CollectionRentalFragment.setRefreshRentalLocker(true);
					return true;
				}
			}
		};
		Worker.execute(callable, null);
	}

	public static final class RightsIdMappingResultParser
			implements Parser<HashMap<String, String>> {
		public HashMap<String, String> parse(JSONObject json)
				throws JSONException {
			// A response without result_list throws JSONException, so the caller gets an error
			// instead of an empty map.
			JSONArray resultListJSON = json.getJSONArray("result_list");
			HashMap<String, String> ridsMapping = new HashMap<String, String>();
			for (int i = 0; i < resultListJSON.length(); i++) {
				// A result item without "elrorix_uv_rights" throws out of parse, because this
				// call sits outside the try. A missing or empty id inside it only skips that item.
				JSONObject item = resultListJSON.getJSONObject(i)
						.getJSONObject("elrorix_uv_rights");
				try {
					String elrorixRID = item.getString("elrorix_rights_id");
					String uvRID = item.getString("uv_rights_id");
					if (!StringHelper.isEmpty(elrorixRID)
							&& !StringHelper.isEmpty(uvRID)) {
						// If a Elrorix rights id repeats, the later mapping replaces the earlier
						// one.
						ridsMapping.put(elrorixRID, uvRID);
					}
				} catch (Exception e) {
				}
			}
			return ridsMapping;
		}
	}

	/**
	 * Holds one pair of matching rights ids, the Elrorix id and the UV id.
	 */
	public static class RightsIdMapping {
		public final String usElrorixRightsId;
		public final String uvRightsId;

		public RightsIdMapping(String elrorixRightsId, String uvRid) {
			this.usElrorixRightsId = elrorixRightsId;
			this.uvRightsId = uvRid;
		}
	}

}
