/*
 * Checks two rules the browse screens rest on without opening any screen: how ContentDAO pages the
 * user's locker, and how the Drm logic gates playing and downloading by rights type and activation
 * date. The paging test owns titles through BrowseSteps against the host's server and calls the
 * DAO directly. The gating test builds locker items from JSON with ContentLockerParser, so it
 * needs no sign-in. The app's database outlives a test, so signOut runs after each test to drop
 * the stored lockers.
 */
package net.elrorix.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.parser.ContentLockerParser;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.util.SortingFilterItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the browse screens rest on: paging of the locker, and what makes a title playable or downloadable. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        BrowseSteps.signOut();
    }

    /** The locker is asked for by page index: rows 2.. of pages of two are the second page, the last one. */
    @Test
    public void lockerPagesByPageIndex() throws Exception {
        BrowseSteps.own(host, "OF-1001", "OF-1004", "OF-3000");
        ContentsCollection<ContentLocker> first = page(0);
        // The first argument is a row index, not a page number. With two rows per page, start 2
        // covers rows 2 and 3, and only row 2 exists among three titles.
        ContentsCollection<ContentLocker> second = page(2);
        assertEquals(Arrays.asList("Harborview: Season 1", "Starlit Frontier"), names(first));
        assertTrue(first.hasMore());
        assertEquals(Arrays.asList("The Quiet Harbor"), names(second));
        // The total counts all three matches, not just the one row on this page.
        assertEquals(3, second.getTotalMatchesCount());
    }

    /** A title is playable and downloadable only from its activation date; a rental never downloads. */
    @Test
    public void activationDateAndRentalGatePlayAndDownload() throws Exception {
        // DC with a past date is the baseline. The far-future date changes only activation, and
        // VOD with the past date changes only the rights type.
        ContentLocker active = locker("DC", "2001-01-01");
        ContentLocker notYet = locker("DC", "2999-01-01");
        ContentLocker rental = locker("VOD", "2001-01-01");
        assertTrue(Drm.logic().isAssetPlayable(active));
        assertTrue(Drm.logic().isAssetDownloadable(active));
        assertFalse(Drm.logic().isAssetPlayable(notYet));
        assertFalse(Drm.logic().isAssetDownloadable(notYet));
        assertTrue(Drm.logic().isAssetPlayable(rental));
        assertFalse(Drm.logic().isAssetDownloadable(rental));
    }

    private static ContentsCollection<ContentLocker> page(int start) {
        // Two rows per call, sorted A-Z with every filter at ALL, so names run in alphabetical
        // order across pages: two on the first, the third on the next.
        return ContentDAO.getUserRightsLockerGridSynchronous(start, 2, "CONTENT", "ALL", "ALL", "ALL",
                SortingFilterItem.SORT_BY_ALPHABET_ASC, new ArrayList<String>(), "");
    }

    private static List<String> names(ContentsCollection<ContentLocker> c) {
        List<String> names = new ArrayList<String>();
        for (ContentLocker l : c.getContentsList()) {
            names.add(l.getName());
        }
        return names;
    }

    /** A locker item as the server sends it. */
    private static ContentLocker locker(String rightsType, String activation) throws Exception {
        // org.json's tokener accepts single-quoted strings, which keeps the JSON readable inside
        // Java. Only rights_type and activation_date vary between the items the tests build.
        return new ContentLockerParser().parse(new JSONObject("{'cid':'M1','rights_id':'R1','name':'A','type':'FEATURE',"
                + "'rights_type':'" + rightsType + "','can_stream':true,'can_download':true,'delivery_format':'HD',"
                + "'activation_date':'" + activation + "','wb_stream_asset_list':[{'audio':'en_US','wvn_asset':'HD'}]}"));
    }
}
