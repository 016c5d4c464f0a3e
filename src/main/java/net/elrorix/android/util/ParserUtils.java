/*
 * Turns JSON response text into parsed objects, or into a DaoException when the response reports
 * failure or cannot be read. getResult and getResultList decide by the "success" flag. The list
 * paths all end in getFromJSONArray(JSONArray, Parser), which runs the given Parser on each
 * element. Parse failures are logged under "FlxMain", and the raw text is offered to
 * DaoException.hasError before a parse exception is wrapped.
 */
package net.elrorix.android.util;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParserUtils {

    private ParserUtils() {
        // Prevent instantiation.
    }

    /**
     * Success returns the parser's result. On failure the DaoException depends on the error code
     * and on whether "result" is present. Anything else gets a generic message. The test is a
     * substring search over the compact serialized object, so a flag at any nesting depth matches,
     * and true is checked before false.
     */
    public static <T> T getResult(String response, Parser<T> parser) throws DaoException {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.toString().contains("\"success\":true")) {
                return parser.parse(jsonObject);
            } else if (jsonObject.toString().contains("\"success\":false")) {
                // optString with a null default gives null when "code" is absent, and null matches
                // neither listed code.
                String errorCode = jsonObject.optJSONObject("error").optString("code", null);
                // These two codes become USER_ACCT exceptions, reusing only the message text that
                // createWithErrorString builds for the same code.
                if ("DC_105".equals(errorCode) || "DC_122".equals(errorCode)) {
                    throw DaoException.create(
                            DaoException.Type.USER_ACCT,
                            DaoException.createWithErrorString(errorCode).getMessage());
                } else if (jsonObject.has("result")) {
                    // When "result" is present, the whole object is passed on rather than just the
                    // code.
                    throw DaoException.createWithErrorResult(jsonObject);
                } else {
                    throw DaoException.createWithErrorString(errorCode);
                }
            } else {
                throw DaoException.create("unknown error");
            }
        } catch (JSONException e) {
            ElrorixLogger.e("FlxMain", "ParserUtils.get: Error parsing: " + response);
            ElrorixLogger.e("FlxMain", e.toString());
            // If hasError accepts the raw text, that text becomes the exception; otherwise the
            // JSONException is wrapped.
            if (DaoException.hasError(response)) {
                throw DaoException.create(response);
            } else {
                throw DaoException.create(e);
            }
        }
    }

    /**
     * On success the "result_list" array goes to getResultListFromJSONArray. Without success, the
     * raw text is tried with hasError before a generic error is used.
     */
    public static <T> List<T> getResultList(String response, Parser<T> parser) throws DaoException {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = null;
            // Like getResult, this searches the compact serialized object, so spacing in the
            // server text does not affect the match.
            if (jsonObject.toString().contains("\"success\":true")) {
                if (jsonObject.has("result_list")) {
                    jsonArray = jsonObject.getJSONArray("result_list");
                } else {
                    // getString throws JSONException when "error" is missing, which sends control
                    // to the catch below.
                    throw DaoException.createWithErrorString(jsonObject
                            .getString("error"));
                }
            } else if (DaoException.hasError(response)) {
                throw DaoException.create(response);
            } else {
                throw DaoException.create("unknown error");
            }
            return getResultListFromJSONArray(jsonArray, parser);
        } catch (JSONException e) {
            ElrorixLogger.e("FlxMain", "ParserUtils.get: Error parsing: " + response);
            ElrorixLogger.e("FlxMain", e.toString());
            if (DaoException.hasError(response)) {
                throw DaoException.create(response);
            } else {
                throw DaoException.create(e);
            }
        }
    }

    /**
     * Converts the declared JSONException into a DaoException for callers that already hold a
     * parsed array.
     */
    public static <T> List<T> getResultListFromJSONArray(JSONArray jsonArray,
            Parser<T> parser) throws DaoException {
        try {
            return getFromJSONArray(jsonArray, parser);
        } catch (JSONException e) {
            ElrorixLogger.e("FlxMain", "ParserUtils.getResultListFromJSONArray: " + e.toString());
            throw DaoException.create(e);
        }
    }

    public static <T> List<T> getFromJSONArray(String arrayString, Parser<T> parser)
            throws DaoException {
        try {
            return getFromJSONArray(new JSONArray(arrayString), parser);
        } catch (JSONException e) {
            ElrorixLogger.e("FlxMain", "ParserUtils.get: Error parsing: " + arrayString);
            ElrorixLogger.e("FlxMain", e.toString());
            if (DaoException.hasError(arrayString)) {
                throw DaoException.create(arrayString);
            } else {
                throw DaoException.create(e);
            }
        }
    }

    /**
     * Each element gets its own try, so an element that is not an object, or that the parser
     * rejects, is logged and dropped. For example, three elements with a number second yield a
     * list of two. An empty array gives an empty list.
     */
    public static <T> List<T> getFromJSONArray(JSONArray jsonArray,
            Parser<T> parser) throws JSONException {
        final List<T> results = new ArrayList<T>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                results.add(parser.parse(jsonArray.getJSONObject(i)));
            } catch (Exception ex) {
                ElrorixLogger.e("FlxMain", "ParserUtils.getFromJSONArray: " + ex.getLocalizedMessage());
            }
        }
        return results;
    }
}
