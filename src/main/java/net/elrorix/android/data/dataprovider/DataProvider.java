/*
 * Routes content requests from UI code to ContentDAO and hands outcomes back as DataResult
 * objects. Locker-grid and catalog outcomes, and failures of the downloaded-content path, are
 * broadcast to the listeners registered for a content class through a main-looper Handler.
 * Rental-locker and downloaded-content results go straight to the listener passed in. The latest
 * catalog page is cached so new pages can be flagged as changed or not, and a one-time asset
 * migration runs before the first downloaded-content query.
 */
package net.elrorix.android.data.dataprovider;

import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.dataprovider.common.DataListener;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.ElrorixLogger;

public class DataProvider {
	/**
	 * Listeners keyed by the exact content class they registered for; a class's list is created on
	 * first registration and stays in the map even when it empties.
	 */
	private static Map<Class<? extends ElrorixContent>, List<DataListener<ElrorixContent>>> listenersMap = new HashMap<Class<? extends ElrorixContent>, List<DataListener<ElrorixContent>>>();
	/**
	 * Last non-null catalog result; starts empty, and requestCatalog compares each new result
	 * against it.
	 */
	private static ContentsCollection<TitleOfferContent> offerData = new ContentsCollection<TitleOfferContent>();
	/**
	 * Created when the class loads, so ElrorixApplication.getContext() must already return a
	 * context by then; posting through it runs listener callbacks on the main thread.
	 */
	private static Handler handler = new Handler(ElrorixApplication.getContext().getMainLooper());
	/**
	 * Becomes true once the migration has been started, whatever its outcome, so the migration is
	 * attempted at most once while the class stays loaded.
	 */
	private static boolean bCheckedUSElrorixFolder = false;

	private DataProvider() {}

	/**
	 * Adds l unless that class's list already holds it, so repeat registrations cause no duplicate
	 * callbacks; one listener may still register under several classes.
	 */
	@SuppressWarnings("unchecked")
	public static void registerListener(DataListener l, Class<? extends ElrorixContent> objectClass) {
		List<DataListener<ElrorixContent>> listenersList;
		if (listenersMap.containsKey(objectClass)) {
			listenersList = listenersMap.get(objectClass);
		} else {
			listenersList = new LinkedList<DataListener<ElrorixContent>>();
			listenersMap.put(objectClass, listenersList);
		}
		if (!listenersList.contains(l)) {
			listenersList.add(l);
		}
	}
	@SuppressWarnings("unchecked")
	public static void unregisterListener(DataListener l, Class<? extends ElrorixContent> objectClass) {
		if (listenersMap.containsKey(objectClass)) {
			List<DataListener<ElrorixContent>> listenersList = listenersMap.get(objectClass);
			listenersList.remove(l);
		}
 	}	
 	/**
 	 * The listener list is read when the Runnable runs on the main thread, not when the result
 	 * arrived; a class with no registered listeners drops the result.
 	 */
 	@SuppressWarnings("unchecked")
	private static void notifyListeners(final DataResult result, final boolean dataChanged, final boolean isLocker, final Class<? extends ElrorixContent> objectClass) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (listenersMap.containsKey(objectClass)) {
					List<DataListener<ElrorixContent>> listenersList = listenersMap.get(objectClass);
					for (DataListener<ElrorixContent> l: listenersList) {
						l.onDataReceived(result,  dataChanged, isLocker);
					}
				}
			}
		});
	}
	/**
	 * Only the catalog cache is reset; listeners and the migration flag stay, so the next catalog
	 * result is compared against an empty collection.
	 */
	public static void clearAll(){
		offerData = new ContentsCollection<TitleOfferContent>();
	}
	//ContentLocker
	public static  void requestUserContentLockerGrid(int start, int count, String catalogFilter, String contentFilter, String typeFilter, String  bundleFilter,
			SortingFilterItem sortFilter, List<String> genreList, String searchValue) {
		// Every outcome is broadcast to ContentLocker listeners with isLocker set to true.
		ContentDAO.getUserRightsLockerGrid(start, count, catalogFilter, contentFilter, typeFilter, bundleFilter, sortFilter, genreList, searchValue , new ResultListener<ContentsCollection<ContentLocker>>(){

			@Override
			public void onResult(ContentsCollection<ContentLocker> result) {
				if (result != null) {
					boolean dataChanged = true;
					notifyListeners( new DataResult<ContentsCollection<ContentLocker>>(result), dataChanged, true, ContentLocker.class);
				} else {
					// Neither data nor exception is set, so getResult on this result returns null
					// rather than throwing.
					notifyListeners( new DataResult<ContentsCollection<ContentLocker>>(null, null), false, true, ContentLocker.class);
					
				}				
			}

			@Override
			public void onException(Exception ex) {
				ElrorixLogger.d("FlxApi", "DataProvider.requestContentLocker: Getting ContentLocker form cache");
				ExceptionHandler.logException(ex , CollectionTabFragment.class);
				notifyListeners( new DataResult<ContentsCollection<ContentLocker>>(ex), false, true, ContentLocker.class);
			}
			
		});
	}

	public static void requestRentalLocker(SortingFilterItem sortFilter,
			String typeFilter, String searchValue,
			final DataListener<ContentsCollection<ContentLocker>> l) {
		
		// Results go only to l, called directly from the DAO callback rather than posted through
		// the handler, with isLocker false.
		ContentDAO.getUserRentalLockerGrid(sortFilter, typeFilter, true ,new ResultListener<ContentsCollection<ContentLocker>>(){

			@Override
			public void onResult(ContentsCollection<ContentLocker> result) {
				if (result != null) {
					l.onDataReceived( new DataResult<ContentsCollection<ContentLocker>>(result), true, false);
				} else {
					// A null result is wrapped as an IllegalStateException so getResult throws.
					l.onDataReceived( new DataResult<ContentsCollection<ContentLocker>>(null, new IllegalStateException()), false, false);
					
				}
			}
			@Override
			public void onException(Exception ex) {
				l.onDataReceived( new DataResult<ContentsCollection<ContentLocker>>(ex), true, false);
				ExceptionHandler.logException(ex , CollectionTabFragment.class);
			}

		});		
	}	
	public static  void requestDonwloadedContents(final DataListener<ContentsCollection<ContentLocker>> l) {
		// The first call queries downloaded contents only from the migration's success callback;
		// later calls query at once, even if the migration has not finished yet.
		if (!bCheckedUSElrorixFolder) {
			DownloadHelper.downloadAssetsMigrationFromUSElrorix(new ResultListener<Object>() {

				@Override
				public void onResult(Object result) {
					requestDonwloadedContentsAfterMigration(l);				
				}
				
				@Override
				public void onException(Exception ex) {
					ExceptionHandler.logException(ex, CollectionTabFragment.class);
		            // A migration failure is broadcast to the registered ContentLocker listeners,
		            // not sent to l, and no query follows.
		            notifyListeners( new DataResult<ContentsCollection<ContentLocker>>(ex), false, false, ContentLocker.class);
				}
			});
			bCheckedUSElrorixFolder = true;
		} else {
			requestDonwloadedContentsAfterMigration(l);
		}		
	}		
	private static  void requestDonwloadedContentsAfterMigration(final DataListener<ContentsCollection<ContentLocker>> l) {
			// Non-null results reach l flagged as changed; null becomes an IllegalStateException,
			// while a DAO exception is broadcast to registered ContentLocker listeners instead of
			// l.
			ContentDAO.getDownloadedTopLevelContents(new ResultListener<ContentsCollection<ContentLocker>>(){

			@Override
			public void onResult(ContentsCollection<ContentLocker> result) {
				if (result != null) {
					l.onDataReceived( new DataResult<ContentsCollection<ContentLocker>>(result), true, false);
				} else {
					l.onDataReceived( new DataResult<ContentsCollection<ContentLocker>>(null, new IllegalStateException()), false, false);					
				}
			}
			@Override
			public void onException(Exception ex) {
	            ExceptionHandler.logException(ex, CollectionTabFragment.class);
	            notifyListeners( new DataResult<ContentsCollection<ContentLocker>>(ex), false, false, ContentLocker.class);
            }

			});		
		
	}	
	
	// Catalog grid
	public static ContentsCollection<TitleOfferContent> getCatalogGrid(int start, int count, String catalogFilter,
			String contentFilter, String typeFilter, String  bundleFilter,
			final SortingFilterItem sortFilter, List<String> genreList, final String searchValue) {
		// Returns the cache right after starting the request, so callers get the previous page
		// unless getCatalog calls back before returning; the new page reaches TitleOfferContent
		// listeners later.
		requestCatalog(start, count, catalogFilter, contentFilter, typeFilter, bundleFilter, sortFilter, genreList, searchValue);
		return offerData;
	}
	public static void requestCatalog(final int start, final int count, final String catalogFilter,
			final String contentFilter, final String typeFilter, final String  bundleFilter,
			final SortingFilterItem sortFilter, final List<String> genreList, final String searchValue) {
		ContentDAO.getCatalog(start, count, catalogFilter, contentFilter, typeFilter, bundleFilter, sortFilter, genreList, searchValue,  new ResultListener<ContentsCollection<TitleOfferContent>>(){
	
			@Override
			public void onResult(ContentsCollection<TitleOfferContent> result) {
				if (result != null) {
					// dataChanged is false only when the new collection equals the cached one; the
					// cache is replaced either way.
					boolean dataChanged = !result.equals(offerData);
					offerData = result;
					notifyListeners( new DataResult<ContentsCollection<TitleOfferContent>>(result), dataChanged, false, TitleOfferContent.class);
				} else {
					notifyListeners( new DataResult<ContentsCollection<TitleOfferContent>>(null, new IllegalStateException()), false, false, TitleOfferContent.class);
					
				}
	
			}
	
			@Override
			public void onException(Exception ex) {
				// Every exception is logged except a DaoException whose error code string equals
				// KEYS.UNAVALABLE_DC_404; listeners are notified in both cases.
				if(!(ex instanceof DaoException) 
						|| !KEYS.UNAVALABLE_DC_404.toString().equals(((DaoException)ex).getErrorCodeString())){	
					ExceptionHandler.logException(ex, CollectionTabFragment.class);
				}
				notifyListeners( new DataResult<ContentsCollection<TitleOfferContent>>(ex), false, false, TitleOfferContent.class);
			}
		});
	}
}
