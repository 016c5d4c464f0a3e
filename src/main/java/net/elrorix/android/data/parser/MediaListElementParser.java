/*
 * Reads one media entry's bit rate, type, transfer, file, profile and URL fields into a
 * MediaListElement, unwrapping an optional "result" object.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.MediaListElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaListElementParser implements Parser<MediaListElement> {

    @Override
    public MediaListElement parse(JSONObject jsonResponse) throws JSONException {

        JSONObject jo = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;

        // A missing bit rate becomes 0, and each missing string field below becomes null rather
        // than an empty string.
        int bitRate = jo.optInt("bit_rate", 0);
        String bitRateProfile = jo.optString("bitrate_profile", null);
        String mediaType = jo.optString("media_type", null);
        String mediaTransferProtocol = jo.optString("media_transfer_type", null);
        String fileType = jo.optString("file_type", null);
        String profile = jo.optString("profile", null);
        String url = jo.optString("url", null);

        // url is passed first, ahead of bitRate, so the constructor's argument order differs from
        // the order of the reads above.
        return new MediaListElement(url, bitRate, bitRateProfile, mediaType, mediaTransferProtocol, fileType, profile);
    }

}
