package net.elrorix.android.view;

import android.os.Bundle;
import android.view.MenuItem;

import com.elrorix.video.R;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

/**
 * Profile page with only the help menu. The search callbacks do nothing because shouldHandleSearch
 * returns false.
 */
public class ProfileViewActivity extends GoogleApiActivity implements ElrorixOptionItemsResponseInterface
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.profile_page);
        
        setTitle(Localizer.get(KEYS.HEADER_PROFILE));
    }

	@Override
	public void handleSearchEnter(String searchValue) {
		//we are not implementing search for profile view
	}

	@Override
	public void handleSearchSelect(ElrorixContent content) {
		//we are not implementing search for profile view
		
	}

	/**
	 * Forwards an empty string to handleSearchEnter, which currently ignores it.
	 */
	@Override
	public void clearSearch() {
		//we are not implementing search for profile view
		//if handleSearchEnter implemented delete the following line
		handleSearchEnter("");
	}

	@Override
	public ContentsCollection handleSearchTyping(String searchValue) {
		//we are not implementing search for profile view
		return null;
	}

	@Override
	public boolean shouldHandleSearch() {
		//we are not implementing search for profile view
		return false;
	}

	@Override
	public int[] getVisibleMenuItems() {
        // Only the help item is shown, so onSelectItem checks just that id.
        return new int[]{R.id.menuHelp};
	}

	@Override
	public boolean onSelectItem(MenuItem item) {
    	// Returns true for every item, so any selection counts as handled.
    	if(item.getItemId()==R.id.menuHelp){
			AppHandler.handleHelpClick(this, this.getClass());
		}
		return true;
	}
}
