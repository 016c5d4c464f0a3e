/*
 * Turns a JSON response, or its nested "result" object, into a ContentLocker. Content and rights
 * ids come from the first entries of cid_list and rights_id_list, the type is forced to bundle
 * when several content ids are present, and a streaming location is picked from stream_web_loc.
 * Other fields fall back to defaults when absent, and most ContentLocker arguments are fixed
 * constants.
 */
package net.elrorix.android.data.parser;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.ParserUtils;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeTokenParser implements Parser<ContentLocker> {

    @Override
    public ContentLocker parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse;
        if (jsonResponse.has("result")) {
            jo = jsonResponse.getJSONObject("result");
        }
        final List<PhysicalAsset> physical_asset_l= new ArrayList<PhysicalAsset>();
        // Elements are parsed with PhysicalAssetElementParser; a missing or JSON-null list leaves
        // it empty.
        if (jo.has("physical_asset_list") && !jo.isNull("physical_asset_list")) {
            JSONArray ja = jo.getJSONArray("physical_asset_list");
            physical_asset_l.addAll(ParserUtils.getFromJSONArray(ja, new PhysicalAssetElementParser()));
        }
        List<Asset> asset_l = new ArrayList<Asset>();
        // A missing or JSON-null asset_list gives an empty list; otherwise each element goes
        // through AssetParser.
        if (jo.has("asset_list") && !jo.isNull("asset_list")) {
            JSONArray ja = jo.getJSONArray("asset_list");
            asset_l = ParserUtils.getFromJSONArray(ja, new AssetParser());
        }
        List<String> right_locker = new ArrayList<String>();
        if (jo.has("cid_list") && !jo.isNull("cid_list")) {
            JSONArray ja = jo.getJSONArray("cid_list");
            for (int i = 0; i < ja.length(); i++) {
                // Each entry is added as a string, so list positions match the JSON array.
                String cid = ja.optString(i, "");
                right_locker.add(cid);
            }
        }
        List<String> rights = new ArrayList<String>();
        if (jo.has("rights_id_list") && !jo.isNull("rights_id_list")) {
            JSONArray ja = jo.getJSONArray("rights_id_list");
            for (int i = 0; i < ja.length(); i++) {
                String rightsId = ja.optString(i, "");
                rights.add(rightsId);
            }
        }
        String contentId= "";
		// An empty cid_list leaves the content id as an empty string.
		if (right_locker.size() > 0) {
            contentId= right_locker.get(0);
        }
        String type = jo.optString("type", ElrorixContent.ContentType.FEATURE.toString());
        // Two or more content ids mean a bundle: cid_list ["a", "b"] gives contentId "a" and type
        // BUNDLE whatever the type field says.
        if (right_locker.size() > 1) {
            type = ElrorixContent.ContentType.BUNDLE.toString();
        }
        String rightsType = jo.optString("rights_type", ContentLocker.RightsType.DC.toString());
        String deliveryFormat = jo.optString("delivery_format", PhysicalAsset.Definition.SD.toString());
        String studio = jo.optString("studio", null);
        String streamWebLocation = "";
        if (jo.has("stream_web_loc") && !jo.isNull("stream_web_loc")) {
        	JSONArray ja = jo.getJSONArray("stream_web_loc");
        	for (int i = 0; i <ja.length(); i++) {
        		JSONObject jObj = ja.getJSONObject(i);
        		// getString throws JSONException when an entry lacks media_profile, which aborts
        		// the whole parse.
        		String mediaProfile = jObj.getString("media_profile");
        		// When Definition.HD.equals(mediaProfile) holds, that entry's location replaces
        		// any earlier one and ends the loop; otherwise a location is taken only while none
        		// is stored yet.
        		if (PhysicalAsset.Definition.HD.equals(mediaProfile)) {        			
        			streamWebLocation = jObj.optString("location", "");
        			break;
        		} else if (StringHelper.isEmpty(streamWebLocation)) {
        			streamWebLocation = jObj.optString("location", "");
        		}
        	}
        }
        // Defaults: flx_movie_id "0", name "", five downloads, streaming and downloading allowed,
        // casting off; the rights id is the first rights_id_list entry or "", and runtime becomes
        // "" when absent.
        return new ContentLocker(contentId, jo.optString("flx_movie_id", "0"),
	                 jo.optString("name", ""), type, rightsType,
	                 jo.optString("short_synopsis", null), jo.optString("long_synopsis", null), rights.isEmpty() ? "" : rights.get(0),
	                 jo.optInt("num_of_downloads", 5), jo.optBoolean("can_stream", true),
	                 jo.optBoolean("can_download", true), jo.optBoolean("chrome_cast", false), 
	                 asset_l, true, false, false,
	                 false, deliveryFormat, streamWebLocation,
	                 null, null, null, jo.optString("runtime"), null, null,
	                 null, null, null, null, null,
	                 null, studio, 0, null,
	                 0, null, "", 0L, 0L, -1, -1, null, null, null, null, null, null, null, null, null, null);
    }
}
