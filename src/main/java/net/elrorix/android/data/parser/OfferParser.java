/*
 * Turns a paged offer listing into a ContentsCollection of TitleOfferContent. Each item of
 * "result_list" goes through a TitleOfferParser. The collection is then tagged with the sort, type
 * and search value given to the constructor. The response's "system_time" is parsed and stored as
 * the shared server time on ContentsCollection.
 */
package net.elrorix.android.data.parser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.TitleOfferContent;
import net.elrorix.android.util.SortingFilterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferParser implements
        Parser<ContentsCollection<TitleOfferContent>> {
    private SortingFilterItem m_sort = SortingFilterItem.SORT_BY_DATE_DESC;
    private String type = "ALL";
    private String searchValue = "";
    /**
     * -1 means "take the start from the response"; any other value overrides it.
     */
    private int start = -1;
    private int countPerPage;
    private Date systemTime;

    public OfferParser(SortingFilterItem sort, String type, String searchValue,
                       int start, int countPerPage) {
        m_sort = sort;
        this.type = type;
        this.searchValue = searchValue;
        this.countPerPage = countPerPage;
        this.start = start;
    }

    @Override
    public ContentsCollection<TitleOfferContent> parse(JSONObject jsonResponse)
            throws JSONException {

        // "result_list" is read straight from the response, with no "result" unwrap, and its
        // absence throws.
        JSONArray resultListJSON = jsonResponse.getJSONArray("result_list");

        List<TitleOfferContent> offers = new ArrayList<TitleOfferContent>();

        for (int i = 0; i < resultListJSON.length(); i++) {
            JSONObject item = resultListJSON.getJSONObject(i);

            // An item may wrap the offer in a "content" object or be the offer itself.
            JSONObject jo = item.optJSONObject("content");
            if (jo == null) {
                jo = item;
            }
            TitleOfferParser offerParser = new TitleOfferParser();
            TitleOfferContent thisOffer = offerParser.parse(jo);

            offers.add(thisOffer);

        }
        int start;
        if( this.start != -1 )
            start = this.start;
        else
            start = jsonResponse.getInt("start");

        // total comes from the response, while the page count is the number of offers actually
        // parsed.
        ContentsCollection<TitleOfferContent> offerCollection = new ContentsCollection<TitleOfferContent>(offers, jsonResponse.getInt("total"), start, offers.size());
        offerCollection.setSortString(m_sort);
        offerCollection.setTypeString(type);
        offerCollection.setSearchValue(searchValue);
        // getString sits outside the try, so a missing "system_time" fails the whole parse.
        String systemTimeString = jsonResponse.getString("system_time");
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // A string that does not match the pattern is ignored by the catch, and the server
            // time set earlier is kept.
            Date serverTime = dateFormatter.parse(systemTimeString);

            ContentsCollection.setServerTime(serverTime);
        }
        catch(Exception e) {
        }
        return offerCollection;
    }
}
