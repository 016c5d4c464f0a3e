/*
 * Suggests titles for the action bar search by asking the activity's current fragment for matches
 * and showing them in this ArrayAdapter. The filter asks the fragment only if it implements
 * ElrorixOptionItemsResponseInterface and its shouldHandleSearch returns true. It passes the typed
 * text to handleSearchTyping and copies the contents list it gets back. When nothing matches, it
 * publishes one ContentLocker built with EMAIL_VIEW_ID as its id, and getView shows that row as
 * the localized no-result text instead of a name. performFiltering builds the list and
 * publishResults swaps it into the adapter.
 */
package net.elrorix.android.view.widget;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

/**
 * Suggestions for the action bar search: the current tab's handleSearchTyping results, or one
 * "no match" row (content id EMPTY_CONTENT_ID) when it finds nothing. The layout's root must be a
 * TextView.
 */
public class SearchResultAdapter extends ArrayAdapter<ElrorixContent> {

    /**
     * The activity whose getCurrentFragment decides which tab is searched; it is also the
     * adapter's Context.
     */
    private final AbstractStartupActivity container;

    public SearchResultAdapter(AbstractStartupActivity container, int resource) {
        super(container, resource);
        this.container = container;
    }

    public ElrorixContent getItemAsElrorixContent(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only when the resource layout's root is a TextView; the text the
        // superclass sets is replaced just below.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ElrorixContent content = getItem(position);
        // The placeholder row is recognized only by its content id equalling EMPTY_VIEW_ID.
        view.setText(ContentLocker.EMPTY_VIEW_ID.equals(content.getContentId())
                ? Localizer.get(KEYS.MYCOLLECTION_SEARCH_NO_RESULT) : content.getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        // The same Filter instance is returned on every call.
        return searchFilter;
    }

    private final Filter searchFilter = new Filter() {

        /**
         * Runs on the filter's worker thread, so the tab may query synchronously.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            Fragment fragment = container.getCurrentFragment();
            // A null constraint, a fragment without the interface, or one that declines search
            // returns empty results with null values, so publishResults clears the list and no
            // placeholder row appears.
            if (constraint == null || !(fragment instanceof ElrorixOptionItemsResponseInterface)
                    || !((ElrorixOptionItemsResponseInterface) fragment).shouldHandleSearch()) {
                return results;
            }
            List<ElrorixContent> found = new ArrayList<ElrorixContent>();
            ContentsCollection<?> collection = ((ElrorixOptionItemsResponseInterface) fragment)
                    .handleSearchTyping(constraint.toString());
            // A null collection or a null contents list is treated the same as no match.
            if (collection != null && collection.getContentsList() != null) {
                found.addAll(collection.getContentsList());
            }
            // For example, text with no hits ends with a list of one placeholder and a count of 1,
            // so the dropdown still opens with the no-result row.
            if (found.isEmpty()) {
                found.add(ContentLocker.getMockInstance(ContentLocker.EMPTY_VIEW_ID,
                        ElrorixContent.ContentType.UNKNOWN.toString(),
                        ContentLocker.RightsType.DC.toString(),
                        ContentLocker.EMPTY_VIEW_ID,
                        PhysicalAsset.Definition.SD.toString()));
            }
            results.values = found;
            results.count = found.size();
            return results;
        }

        /**
         * A picked title puts its name in the search box.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((ElrorixContent) resultValue).getName();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifying is switched off so that clear and addAll do not each notify; the single
            // notifyDataSetChanged at the end tells the list once and also turns notify-on-change
            // back on.
            setNotifyOnChange(false);
            clear();
            // values is null only when performFiltering returned early.
            if (results.values != null) {
                addAll((List<ElrorixContent>) results.values);
            }
            notifyDataSetChanged();
        }
    };
}
