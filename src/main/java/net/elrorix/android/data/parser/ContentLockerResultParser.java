/*
 * Turns one page of a locker listing into a ContentsCollection of ContentLocker items, each parsed
 * by ContentLockerParser. Each list entry is first unwrapped from its "user_rental" or
 * "user_collection" object, depending on whether the parser was built for rentals. The sort, type
 * and search values given to the constructor are not used while parsing; they are copied onto the
 * result so it records the query that produced it. Parsing also updates application-wide UV sync
 * and relink flags.
 */
package net.elrorix.android.data.parser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the result_list JSONObject. Parses the items with the
 * ContentLockerParser.
 * 
 * Returns a ContentsCollection<ContentLocker> object representing the
 * parsed items, as well as the total collection size.
 */
public final class ContentLockerResultParser implements
        Parser<ContentsCollection<ContentLocker>> {
    private SortingFilterItem m_sort = SortingFilterItem.SORT_BY_DATE_DESC;
    private String type = "ALL";
    private String searchValue = "";
    private int countPerPage;
    /**
     * -1 means no preset, so the page start is read from the JSON "start" field.
     */
    private int start = -1;
    private final boolean isRental;

    public ContentLockerResultParser(SortingFilterItem sort, String type,
            String searchValue, int presetStart, boolean isRentalLocker) {
        m_sort = sort;
        this.type = type;
        this.searchValue = searchValue;
        isRental = isRentalLocker;
        start = presetStart;
    }
    
    public ContentLockerResultParser(SortingFilterItem sort, String type,
            String searchValue, int presetStart) {
        this(sort, type, searchValue, presetStart, false);
    }

    public ContentsCollection<ContentLocker> parse(JSONObject json)
            throws JSONException {
        // The sync flag is only touched when the key is present, and it is true only for exactly
        // "IN_PROGRESS".
        if (json.has("uv_sync_status")) {
            String uvSyncStatus = json.getString("uv_sync_status");
            ElrorixApplication.setUVSyncInProgress("IN_PROGRESS"
                    .equals(uvSyncStatus));
        }

        JSONArray resultListJSON = json.getJSONArray("result_list");
        List<ContentLocker> contents = new ArrayList<ContentLocker>();
        JSONArray ja = resultListJSON;
        for (int i = 0; i < ja.length(); i++) {
            JSONObject item = ja.getJSONObject(i);
            JSONObject jo;
            if (isRental) {
                jo = item.optJSONObject("user_rental");
            } else {
                jo = item.optJSONObject("user_collection");
            }
            // Entries without the expected wrapper are parsed as they stand.
            if (jo == null) {
                jo = item;
            }
            ContentLocker thisContent = new ContentLockerParser().parse(jo);

            if (isRental) {
                // The expiry is counted from the time of parsing: expiry_mins 90 parsed at 10:00
                // gives 11:30, and a missing value gives the current time.
                int expiryMins = jo.optInt("expiry_mins", 0);
                Calendar expiration = Calendar.getInstance();
                expiration.add(Calendar.MINUTE, expiryMins);
                
                thisContent.setIsRental(isRental, expiration.getTime());

                // Skip rentals without a rights id
                if (!StringHelper.isEmpty(thisContent.getRightsId())) {
                    contents.add(thisContent);
                }
            } else {
                contents.add(thisContent);
            }
        }
        ContentsCollection<ContentLocker> lockerCollection = null;

        if (!isRental) {
        	// A preset start wins; otherwise "start" is required, and getInt throws JSONException
        	// when it is missing. The total falls back to the number of parsed items.
        	int i = start != -1 ? start : json.getInt("start");
            lockerCollection = new ContentsCollection<ContentLocker>(contents,
                    json.optInt("total", contents.size()), i, contents.size());
        } else {
            // rentals always start at 0
            lockerCollection = new ContentsCollection<ContentLocker>(contents,
                    json.optInt("total", contents.size()), 0, contents.size());
        }

        lockerCollection.setSortString(m_sort);
        lockerCollection.setTypeString(type);
        lockerCollection.setSearchValue(searchValue);
        // A missing whole-collection total is stored as 0.
        int wholeCollectionTotal = json.optInt("whole_collection_total", 0);
        lockerCollection.setWholeCollectionTotal(wholeCollectionTotal);
        
        boolean uvRelinkRequired = json.optBoolean("uv_relink_required", false);
        // Set on every parse, so a response without the key resets the flag to false.
        ElrorixApplication.setForceUVRelinkRequired(uvRelinkRequired);
        return lockerCollection;
    }
}
