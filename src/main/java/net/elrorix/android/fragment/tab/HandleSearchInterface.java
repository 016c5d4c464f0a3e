/*
 * Contract that lets search entry, typing, selection and clearing be routed to a fragment's
 * current content; CollectionTabFragment forwards each call to its visible grid page.
 */
package net.elrorix.android.fragment.tab;

import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;

public interface HandleSearchInterface {
    public void handleSearchEnter(String searchValue);
    public void clearSearch();
    public ContentsCollection handleSearchTyping(String newText);
    public boolean shouldHandleSearch();
    public void handleSearchSelect(ElrorixContent flixterContent);
}
