/*
 * Shows a paged, sortable, filterable and searchable grid of title offers, and opens
 * RedemptionFlowActivity for the offer a user picks. onStart either redraws an already loaded
 * collection or asks DataProvider for the first page. Results arrive later in onDataReceived,
 * which appends a page to the current collection when its sort and search match, and otherwise
 * replaces the collection. The menu dialogs and search callbacks change the sort, filter or search
 * value and then call refreshUIWithCurrentSortFilters to reload. A pending redeem deep link is
 * looked up by GUID in onStart and routed through onSearchResultSelected with its token.
 */
package net.elrorix.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorix.video.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.dataprovider.DataResult;
import net.elrorix.android.fragment.tab.HandleSearchInterface;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.CountryGateViewActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;
import net.elrorix.android.view.widget.CollectionItemViewHolder;

public class TitleSelectionTabFragment extends
        ContentsGridViewFragment<TitleOfferContent> implements
        ElrorixOptionItemsResponseInterface, HandleSearchInterface {
    private static final int COUNTRY_GATE_REQUEST_ID = 29083;

    /**
     * Inflated on the first header request and reused after that, so only its title text changes
     * when the sort changes.
     */
    private View headerView = null;

    @Override
    protected int getContentViewId() {
        return R.layout.title_selection_view;
    }

    /**
     * With contents already loaded (for example after returning from another screen), only the UI
     * is redrawn and no request is made. An empty collection triggers a fetch of the first page:
     * offset 0, countPerPage items, the current filters and sort, no genres, and the current
     * search value.
     */
    @Override
    public void onStart() {
        super.onStart();
        ElrorixVideoDeepLinkData deepLinkData = ElrorixApplication.getDeepLinkData();
        if(!isContentsCollectionEmpty()) {
            this.reloadUI();
        } else {
            this.getContentsWithAPI(0, this.countPerPage,
                    this.getCurrentContentFilterKey(), this.getCurrentTypeFilterKey(),
                    this.getCurrentSortingKey(),
                    new ArrayList<String>(), this.getSearchValue());
        }
        
        // Only an unconsumed redeem action that carries a non-empty GUID starts the offer lookup,
        // so a deep link is acted on at most once across repeated onStart calls.
        if (deepLinkData != null
                && !deepLinkData.isConsumed()
                && ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_REDEEM
                .equals(deepLinkData.action)
                && !StringHelper.isEmpty(deepLinkData.guid)) {
            // Both callbacks consume the action, so a failed or empty lookup does not retry on the
            // next onStart.
            ContentDAO.findOfferByGuid(deepLinkData.guid, false, true, true, new ResultListenerOnUI<TitleOfferContent>() {
                @Override
                public void onResultOnUI(TitleOfferContent result) {
                    if (result != null) {
                        // deepLinkSelectContent also consumes the action, so on success
                        // consumeAction runs twice.
                        deepLinkSelectContent(result);
                    }
                    // always consume action if the deep link is initialized
                    deepLinkData.consumeAction();
                }
                @Override
                public void onExceptionOnUI(Exception e) {
                    // consume no matter what
                    deepLinkData.consumeAction();
                }
            });

        }
    }

    @Override
    Class<? extends ElrorixContent> getTargetClass() {
        return TitleOfferContent.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        AbstractStartupActivity.getInstance().resetMenuItems();
    }
    
    /**
     * handleMessage is called directly with a null message rather than being posted, so the body
     * runs synchronously on the calling (UI) thread. It rechecks that deep link data still exists
     * before passing its token on.
     */
    private void deepLinkSelectContent(final TitleOfferContent content) {
        new Handler(){
            @Override
            public void handleMessage(Message msg){
                // only select the content while deep link data is still present
                if (ElrorixApplication.getDeepLinkData() != null) {
                    onSearchResultSelected(content, ElrorixApplication.getDeepLinkData().token);
                    ElrorixApplication.getDeepLinkData().consumeAction();
                }
            }
        }.handleMessage(null);
    }

    /**
     * Turns on the pull-to-refresh spinner before the catalog request; onDataReceived turns it off
     * again when the data or an error comes back.
     */
    @Override
    protected void getContentsWithAPIPriv(int pageOffset, int pageLimit,
            String contentFilter, String typeFilter,
            SortingFilterItem sortingFilter, List<String> genreList, String searchTerm) {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
        DataProvider.getCatalogGrid(pageOffset, pageLimit, "OFFER",
                contentFilter, typeFilter, "ALL", sortingFilter, genreList,
                searchTerm);
    }

    /**
     * Runs synchronously and ignores the user's current filters and sort: it returns up to
     * maxResult offers across all filters, sorted by alphabet ascending, matching searchStr.
     */
    @Override
    public ContentsCollection filterSearchResult(String searchStr, int maxResult) {
        return ContentDAO.searchCatalogSynchronous(0, maxResult, "OFFER", "ALL",
                "ALL", "ALL", SortingFilterItem.SORT_BY_ALPHABET_ASC, new ArrayList<String>(), searchStr);
    }

    @Override
    public void onSearchResultSelected(TitleOfferContent fc) {
        onSearchResultSelected(fc, null);
    }
    
    /**
     * The poster is the URL of the first LARGE_IMAGE asset; it stays an empty string when there is
     * no asset list or no large image. The token is added only when non-empty, which is how a
     * deep-link redemption differs from a plain search pick.
     */
    public void onSearchResultSelected(TitleOfferContent fc, String tokenValue) {
        String posterUrl = "";
        // use the large image asset as poster
        ArrayList<Asset> assets = (ArrayList<Asset>) fc
                .getAsset_list();
        if (assets != null) {
            for (int i = 0; i < assets.size(); ++i) {
                Asset asset = assets.get(i);
                if (asset.getAssetSubType() == Asset.ASSET_SUB_TYPE.LARGE_IMAGE) {
                    posterUrl = asset.getAssetUrl();
                    break;
                }
            }
        }
        Bundle b = new Bundle();
        b.putString("name", fc.getName());
        b.putString("poster_url", posterUrl);
        b.putString("cid", fc.getContentId());
        b.putString("guid", fc.getOfferGUID());
        if (!StringHelper.isEmpty(tokenValue)) {
            b.putString("token_value", tokenValue);
        }
        // Date only, in LONG style and the app locale, whereas onGridItemClick sends date and time
        // for the same key.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, ElrorixApplication.getLocale());
        String dateReleased = df.format(fc.getOfferReleaseDate());
        b.putString("release_date", dateReleased);
        b.putBoolean("is_current", fc.isCurrent());
        if (fc instanceof TitleOfferContent) {
            TitleOfferContent offer = (TitleOfferContent) fc;
            b.putString("trailer_url", offer.getTrailerURL());
        }
        Intent titleInfoIntent = new Intent(getActivity(), RedemptionFlowActivity.class);
        titleInfoIntent.putExtras(b);
        startActivity(titleInfoIntent);
    }

    public void onSelectOffer(TitleOfferContent f) {
    }

    @Override
    protected View getGridHeaderView(int position, View convertView,
            ViewGroup parent) {
        // attachToRoot is false because the grid decides where the returned header is placed.
        if (headerView == null) {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.tableheader, parent, false);
        }
        TextView headerTitle = (TextView) headerView.findViewById(R.id.grid_header_title);
        if (headerTitle != null) {
            // Gives text of the form "<localized select text> (<current sort text>)". setText runs
            // only when that text differs from what is shown, so redraws that keep the same sort
            // leave the view alone.
            String newText = Localizer.get(KEYS.DISCOVER_SELECT_MOVIE) + " (" + getCurrentSortingDisplayText() + ")";
            if (!newText.equals(headerTitle.getText())) {
                headerTitle.setText(newText);
            }
        }
        return headerView;
    }

    @Override
    public boolean shouldRegisterDataProviderListener() {
        return true;
    }

    /**
     * Locker results and null results are ignored, but the loading flag and spinner are still
     * reset below. A merge happens only when the current collection has items and both the sort
     * string and the search value match the incoming result; for example, a second page under the
     * same sort is appended. A new sort or search instead scrolls to the top and loads the new
     * result in place of the old one.
     */
    @Override
    public void onDataReceived(DataResult<ContentsCollection<TitleOfferContent>> d, boolean dataChanged, boolean isLocker) {
        if (!isLocker && d != null) {
            try {
                if (contentsCollection != null
                        && contentsCollection.getCount() > 0
                        && contentsCollection.getSortString().equals(d.getResult().getSortString())
                        && contentsCollection.getSearchValue().equals(d.getResult().getSearchValue())) {
                    contentsCollection.mergeWithCollections(d.getResult());

                    // Load returned contents collection
                    loadContents(contentsCollection);
                } else {
                    // Scroll back to top of the list
                    gridView.smoothScrollToPosition(0);

                    // Load returned contents collection
                    loadContents(d.getResult());
                }
            } catch (Exception ex) {
                // The error is classified by the cause of the caught exception, not the exception
                // itself: UV_40009 is only logged, DC_402 opens the country gate, and anything
                // else goes to ExceptionHandler.
                Throwable e = ex.getCause();
                if (e instanceof DaoException && "UV_40009".equals(((DaoException)e).getErrorCodeString())) {
                    ElrorixLogger.e("FlxMain", "ContentsGridViewActivity.onDataReceived: UV_40009");
                } else if (e instanceof DaoException && "DC_402".equals(((DaoException)e).getErrorCodeString())) {
                    // The fragment may already be detached when the async result arrives, so the
                    // gate is launched only while an activity exists.
                    if (getActivity() != null) {
                        Intent i = new Intent(getActivity(), CountryGateViewActivity.class);
                        // The fragment starts the gate with this request code. onActivityResult
                        // refreshes only when this code returns RESULT_OK.
                        startActivityForResult(i, COUNTRY_GATE_REQUEST_ID);
                    }
                } else {
                    ExceptionHandler.handleException(e, getActivity(), this);
                }
            }
        }
        // data has arrived, stop fetching status
        isLoadingContents = false;
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false); // set loading status
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the country gate reloads the grid; any other result, or a
        // different request code, leaves it unchanged.
        if (requestCode == COUNTRY_GATE_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    /**
     * Items that are not TitleOfferContent are ignored, with no analytics event and no navigation.
     */
    @Override
    protected void onGridItemClick(View v, int position) {
        ElrorixLogger.d("FlxMain",
                "TitleSelectionPage: movieDetailClickListener clicked at position: "
                        + position);

        ElrorixContent content = (ElrorixContent) adapter.getItem(position);
        if (content instanceof TitleOfferContent) {
            TitleOfferContent offer = (TitleOfferContent) content;
            GAnalytics.trackEvent("OfferSelection", "view film details", offer.getName());

            // The poster falls back from the large to the medium to the small image and may still
            // be null if the offer has none of them.
            String posterUrl = offer.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE);
            if (posterUrl == null) {
                posterUrl = offer.getPosterURL(Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE);
                if (posterUrl == null) {
                    posterUrl = offer.getPosterURL(Asset.ASSET_SUB_TYPE.SMALL_IMAGE);
                }
            }

            Bundle b = new Bundle();
            b.putString("name", offer.getName());
            b.putString("poster_url", posterUrl);
            b.putString("cid", offer.getContentId());
            b.putString("trailer_url", offer.getTrailerURL());
            b.putString("guid", offer.getOfferGUID());
            // LONG date plus SHORT time, unlike the date-only format in onSearchResultSelected.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, ElrorixApplication.getLocale());
            String dateReleased = df.format(offer.getOfferReleaseDate());
            b.putString("release_date", dateReleased);
            b.putBoolean("is_current", offer.isCurrent());
            Intent titleInfoIntent = new Intent(getActivity(), RedemptionFlowActivity.class);
            titleInfoIntent.putExtras(b);
            startActivity(titleInfoIntent);
        }
    }

    /**
     * The sort dialog passes the clicked position straight to setCurrentSortingIndex, so the
     * position of each entry here is its stored index (index 2, for example, is alphabet
     * ascending), and reordering changes what a stored index means.
     */
    @Override
    public SortingFilterItem[] getSortList() {
        return new SortingFilterItem[] {
                SortingFilterItem.SORT_BY_DATE_DESC,
                SortingFilterItem.SORT_BY_DATE_ASC,
                SortingFilterItem.SORT_BY_ALPHABET_ASC,
                SortingFilterItem.SORT_BY_ALPHABET_DESC
            };
    }

    @Override
    public SortingFilterItem[] getContentFilterList() {
        // The filter dialog indexes this array the same way: index 0 is available-now.
        return new SortingFilterItem[] {
                SortingFilterItem.FILTER_BY_AVAILABLE_NOW,
                SortingFilterItem.FILTER_BY_ALL, SortingFilterItem.FILTER_BY_COMING_SOON
            };
    }

    @Override
    public SortingFilterItem[] getTypeFilterList() {
        // Only one type option, so type filtering has no real choice for offers.
        return new SortingFilterItem[] { SortingFilterItem.FILTER_BY_ALL };
    }
    
    @Override
    public int[] getVisibleMenuItems() {
        // Refresh is not listed here, although onSelectItem still handles menuRefresh if it is
        // ever delivered.
        return new int[] {  
                R.id.menuFilter,
                R.id.menuSort,
                R.id.menuSearch
        };
    }

    /**
     * Returns true only for the sort and filter dialogs. Refresh, an unknown item, or a null
     * filter list all fall through to false.
     */
    @Override
    public boolean onSelectItem(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuSort) {
            SortingFilterItem[] sortingOptions = getSortList();
            String[] sortingOptionDisplayTexts = new String[sortingOptions.length];
            for (int iCnt = 0; iCnt < sortingOptionDisplayTexts.length; ++iCnt) {
                sortingOptionDisplayTexts[iCnt] = sortingOptions[iCnt].getDisplayText();
            }
        
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Localizer.get(KEYS.SORT_HEADER));
            // Captured so that choosing the option already selected just closes the dialog, with
            // no reload and no analytics event.
            final int currentSelectionSortingIndex = getCurrentSortingIndex();
            builder.setSingleChoiceItems(sortingOptionDisplayTexts, currentSelectionSortingIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item != currentSelectionSortingIndex) {
                        setCurrentSortingIndex(item);
                        refreshUIWithCurrentSortFilters();
                        GAnalytics.trackEvent("Offer-Sort", "Success", getCurrentSortingKey().toString());
                    }
                    dialog.dismiss();
                }
            });
            builder.create();
            // show() builds and shows its own dialog, so the create() result above is not what is
            // displayed.
            builder.show();
            return true;
            
        } else if (menuItem.getItemId() == R.id.menuFilter) {
            SortingFilterItem[] filterOptions = this.getContentFilterList();
            if (filterOptions != null) {
                String[] filterOptionDisplayTexts = new String[filterOptions.length];
                for (int iCnt = 0; iCnt < filterOptionDisplayTexts.length; ++iCnt) {
                    filterOptionDisplayTexts[iCnt] = filterOptions[iCnt].getDisplayText();
                }
            
                AlertDialog.Builder filterBuilder = new AlertDialog.Builder(getActivity());
                filterBuilder.setTitle(Localizer.get(KEYS.MENU_FILTER));
                final int currentSelectionFilterIndex = this.getCurrentContentFilterIndex();
                filterBuilder.setSingleChoiceItems(filterOptionDisplayTexts, currentSelectionFilterIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item != currentSelectionFilterIndex) {
                            setCurrentContentFilterIndex(item);
                            refreshUIWithCurrentSortFilters();
                            GAnalytics.trackEvent("Offer-Filter", "Success", getCurrentContentFilterKey());
                        }
                        dialog.dismiss();
                    }
                });
                filterBuilder.create();
                filterBuilder.show();
                return true;
            }
            
        } else if (menuItem.getItemId() == R.id.menuRefresh) {
            // Refresh runs, but the method still returns false for this item.
            onRefresh();
            
        } 
        return false;
    }
    
    @Override
    public boolean shouldHandleSearch() {
        return true;
    }

    @Override
    public void clearSearch() {
        // Clearing goes through the normal search path, so it reloads the grid and logs an
        // analytics search event with an empty query.
        handleSearchEnter("");
    }

    @Override
    public void handleSearchEnter(String queryString) {
        // A new search value makes the next result's search value differ from the loaded
        // collection's, so onDataReceived replaces the grid instead of merging.
        this.setSearchValue(queryString);
        this.refreshUIWithCurrentSortFilters();
        GAnalytics.trackEvent("Offer-Search", "Success", queryString);
    }

    @Override
    public void handleSearchSelect(ElrorixContent searchResult) {
        // The cast throws ClassCastException if a search result that is not an offer is passed in.
        this.onSearchResultSelected((TitleOfferContent) searchResult);
    }

    @Override
    public ContentsCollection handleSearchTyping(String txt) {
        // Typing suggestions are capped at one page size and come from the synchronous, unfiltered
        // search.
        return this.filterSearchResult(txt, countPerPage);
    }
    
    /**
     * Adds a coming-soon label to the base collection cell. initUI sets the label text once per
     * view, and updateUI toggles its visibility on each bind.
     */
    private static class OfferContentItemViewHolder extends CollectionItemViewHolder {
        TextView comingSoonTextView;
        
        public OfferContentItemViewHolder(View convertView, ElrorixContent content, int position) {
            super(convertView, content, position);
        }
        
        @Override
        public void initUI(View convertView) {
            super.initUI(convertView);
            comingSoonTextView = (TextView) convertView.findViewById(R.id.collection_unfulfillable_unavailable_text);
            if (comingSoonTextView != null) {
                comingSoonTextView.setText(Localizer.get(KEYS.FILTER_COMING_SOON));
            }
        }
        
        @Override
        public void updateUI(ElrorixContent content) {
            super.updateUI(content);
            if (comingSoonTextView != null) {
                // The cast assumes every bound item is a TitleOfferContent. INVISIBLE, rather than
                // GONE, keeps the label's space, so current and coming-soon cells keep the same
                // layout.
                if (((TitleOfferContent) content).isCurrent()) {
                    comingSoonTextView.setVisibility(View.INVISIBLE);
                } else {
                    comingSoonTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
