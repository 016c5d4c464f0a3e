/*
 * Turns a redemption code check into a ValidateTokenResult. Assets and upper-cased distribution
 * countries become lists, which are empty rather than null when absent. The offer release date is
 * parsed with a fallback of null. Simple fields get fixed defaults, such as DC for offer_type and
 * false for geo_ip_check.
 */
package net.elrorix.android.data.parser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.util.ParserUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a validated redemption code ("result" if present, else the root). The whole response is
 * kept as text, because it is handed to the redemption screen and the web pages as it came.
 */
public class ValidateTokenParser implements Parser<ValidateTokenResult> {

    @Override
    public ValidateTokenResult parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        List<Asset> assets = new ArrayList<Asset>();
        JSONArray ja = jo.optJSONArray("asset_list");
        if (ja != null) {
            assets = ParserUtils.getFromJSONArray(ja, new AssetParser());
        }
        List<String> countries = new ArrayList<String>();
        ja = jo.optJSONArray("distribution_country_list");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            // Upper-cased so that country codes compare regardless of case; ["us","gb"] gives
            // ["US","GB"].
            countries.add(ja.getString(i).toUpperCase());
        }
        // Same pattern as the catalogue's system_time; a missing or bad date counts as released.
        Date releaseDate = null;
        try {
            releaseDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .parse(jo.optString("offer_release_date"));
        } catch (Exception e) {
        }
        // The text passed last is the full response with its wrapper, not the unwrapped object.
        return new ValidateTokenResult(jo.optString("guid", null), jo.optString("name", ""),
                assets, jo.optString("offer_type", ValidateTokenResult.OfferType.DC.toString()),
                jo.optBoolean("geo_ip_check", false), countries,
                jo.optString("content_provider", null), jo.optString("user_consent_key", null),
                jo.optString("short_synopsis", ""), releaseDate, jsonResponse.toString());
    }
}
