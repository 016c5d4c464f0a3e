/*
 * Reduces a sync status response to one flag, unwrapping "result" when present.
 */
package net.elrorix.android.data.parser;

import net.elrorix.android.data.parser.common.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the account sync status: true once "uv_sync_status" is no longer IN_PROGRESS.
 */
public class UVSyncStatusParser implements Parser<Boolean> {

    @Override
    public Boolean parse(JSONObject jsonResponse) throws JSONException {
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;
        // Case is ignored. A missing status reads as empty text, so it counts as finished.
        return !"IN_PROGRESS".equalsIgnoreCase(jo.optString("uv_sync_status"));
    }
}
