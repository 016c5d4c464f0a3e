/*
 * Connects the expandable action bar search item to an autocomplete field, the soft keyboard and
 * the activity's current fragment. initUI must run first. It stores the menu item, finds the field
 * and clear button inside the item's action view, and registers this object as the expand, focus,
 * editor-action and suggestion-click listener. Expanding the item requests focus and collapsing it
 * clears focus. The focus change then shows or hides the keyboard, so the keyboard state follows
 * the menu item.
 */
package net.elrorix.android.view.widget;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elrorix.video.R;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.UiHelper;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

/**
 * Wires the action bar search field. Enter and suggestion picks go to the current fragment only if
 * it implements ElrorixOptionItemsResponseInterface; otherwise they are dropped.
 */
public class ActionBarSearchModule implements OnActionExpandListener, OnFocusChangeListener, OnItemClickListener, OnEditorActionListener {
	
	private final AbstractStartupActivity flxContainer;
	private MenuItem searchMenuItem;
	private AutoCompleteTextView searchTextView;
	private ImageButton searchClearBtn;
	/**
	 * This is created in initUI only when the field is found. onItemClick reads suggestions from
	 * it by position.
	 */
	private SearchResultAdapter searchResultAdapter;
	
	public ActionBarSearchModule(AbstractStartupActivity container) {
		flxContainer = container;
	}
	
	public void initUI(MenuItem item) {
		searchMenuItem = item;
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		
		// When this lookup fails, no focus, editor or suggestion listeners and no adapter are
		// attached.
		searchTextView = ((AutoCompleteTextView)searchMenuItem.getActionView().findViewById(R.id.search_autocomplete_textview));
		if (searchTextView != null) {
			searchTextView.setHint(Localizer.get(KEYS.DISCOVER_SEARCH));
			searchTextView.setImeActionLabel(Localizer.get(KEYS.DISCOVER_SEARCH), EditorInfo.IME_ACTION_SEARCH);
			searchTextView.setOnFocusChangeListener(this);
			searchTextView.setOnEditorActionListener(this);
			searchTextView.setOnItemClickListener(this);
			searchResultAdapter = new SearchResultAdapter(flxContainer, R.layout.search_result_list_item);
			searchTextView.setAdapter(searchResultAdapter);
		}
		searchClearBtn = (ImageButton)searchMenuItem.getActionView().findViewById(R.id.search_clear_button);
		if(searchClearBtn != null){
			searchClearBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The text is emptied and the item collapsed before the fragment is told to
					// clear its own search state.
					searchTextView.setText("");
					searchMenuItem.collapseActionView();//forces onMenuItemActionCollapse to be called which clears focus
				    final Fragment fragment = flxContainer.getCurrentFragment();
					if (fragment instanceof ElrorixOptionItemsResponseInterface) {
						((ElrorixOptionItemsResponseInterface)fragment).clearSearch();
					}
				}});
		}
	}
	public void collapseActionView(){
		if(searchMenuItem != null){
			searchMenuItem.collapseActionView();//forces onMenuItemActionCollapse to be called which clears focus
		}
	}

	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		if (hasFocus) {
			// Showing the keyboard is posted to the view's message queue so it runs after the
			// focus change finishes. Hiding it happens immediately.
			v.post(new Runnable(){
				
				@Override
				public void run() {
					UiHelper.showSoftKeyboard(flxContainer, v);
				}
				
			});
		} else {
			UiHelper.hideSoftKeyboard(flxContainer, v);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    boolean handled = false;
	    // Only the IME search action is handled. Returning false for any other action leaves it to
	    // the default editor handling.
	    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	    	final Fragment fragment = flxContainer.getCurrentFragment();
			if (fragment instanceof ElrorixOptionItemsResponseInterface) {
				((ElrorixOptionItemsResponseInterface)fragment).handleSearchEnter(v.getText().toString());
			}
			// The suggestion list and the keyboard are closed whether or not a fragment received
			// the query.
			searchTextView.dismissDropDown();
			UiHelper.hideSoftKeyboard(flxContainer, searchTextView);
	        handled = true;
	    }
	    return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ElrorixContent content = searchResultAdapter.getItemAsElrorixContent(position);
		// A suggestion whose unique id is "EMPTY_CONTENT_ID" is ignored: it is neither logged nor
		// forwarded.
		if (!"EMPTY_CONTENT_ID".equals(content.getUniqueID())) {
			ElrorixLogger.logButtonClick(flxContainer.getCurrentFragment(), "Selected Searched Item " + content.getUniqueID());
			final Fragment currentFragment = flxContainer.getCurrentFragment();
			if (currentFragment instanceof ElrorixOptionItemsResponseInterface) {
				((ElrorixOptionItemsResponseInterface)currentFragment).handleSearchSelect(content);
			}
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		searchTextView.clearFocus();
		// Returning true lets the collapse go ahead. The expand below also returns true for the
		// same reason.
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		searchTextView.requestFocus();
		return true;
	}
	
	/**
	 * The null check allows this to be called before initUI has run.
	 */
	public void clearSearchText() {
		if (searchTextView != null) {
			searchTextView.setText("");
		}
    }
}
