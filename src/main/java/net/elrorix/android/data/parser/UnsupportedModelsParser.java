/*
 * Builds UnsupportedModels from the server's lists and makes them the app's current set. When
 * constructed with bSaveToCache, the parser first stores the raw response text through
 * ElrorixApplication. Each of the four lists is read by readList, which falls back to the class
 * defaults. The result is always installed with setUnsupportedModels before it is returned.
 */
package net.elrorix.android.data.parser;

import java.util.ArrayList;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.UnsupportedModels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the unsupported device model lists. A list missing from the response keeps its built-in
 * default; models are lower-cased, as callers compare them with the lower-cased Build.MODEL.
 */
public class UnsupportedModelsParser implements Parser<UnsupportedModels> {
    private final boolean m_bSaveToCache;

    public UnsupportedModelsParser(boolean bSaveToCache) {
        m_bSaveToCache = bSaveToCache;
    }

    @Override
    public UnsupportedModels parse(JSONObject jsonResponse) throws JSONException {
        // The whole response, wrapper included, is saved before any parsing, so it is stored even
        // if parsing then throws.
        if (m_bSaveToCache)
            ElrorixApplication.setUnsupportedJSONString(jsonResponse.toString());

        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;
        UnsupportedModels models = new UnsupportedModels(
                readList(jo, "native_unsupported_models", UnsupportedModels.NATIVE_UNSUPPORTED_MODELS),
                readList(jo, "plugin_download_unsupported_models", UnsupportedModels.PLUGIN_DOWNLOAD_UNSUPPORTED_MODELS),
                readList(jo, "download_size_2gb_unsupported_models", UnsupportedModels.DOWNLOAD_SIZE_2GB_UNSUPPORTED_MODELS),
                readList(jo, "vob_unsupported_models", UnsupportedModels.VOB_UNSUPPORTED_MODELS));
        // Loaded into memory here, so a saved list read at startup is in effect too.
        ElrorixApplication.setUnsupportedModels(models);
        return models;
    }

    private static ArrayList<String> readList(JSONObject jo, String key, ArrayList<String> defaults)
            throws JSONException {
        JSONArray ja = jo.optJSONArray(key);
        if (ja == null) {
            // The defaults list is returned as the same object, neither copied nor lower-cased.
            return defaults;
        }
        ArrayList<String> list = new ArrayList<String>();
        // An empty array gives an empty list, which replaces the default rather than falling back
        // to it.
        for (int i = 0; i < ja.length(); i++) {
            // For example, "SM-G900" is stored as "sm-g900".
            list.add(ja.getString(i).toLowerCase());
        }
        return list;
    }
}
