/*
 * Static helpers that turn a URL and a Parser into a typed result for DAO subclasses. Each helper
 * gets the response text from HttpHelper, converts URL and I/O failures into DaoException, and
 * passes the text to ParserUtils as a single object, a list or a JSON array. The POST overloads
 * funnel into one method that takes a request string and a timeout, with 40000 ms used when none
 * is given. postToUrl alone returns the raw response without parsing.
 */
package net.elrorix.android.data.dao.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.ParserUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class AbstractDAO {

    /**
     * Parse object from a URL.
     */
    protected static <T> T getResultFieldFromURL(String url, Parser<T> p, boolean fromCache,
            boolean shouldCache, boolean shouldAuth) throws DaoException {
        String response;
        try {
            // new URL throws MalformedURLException for a string it cannot parse, and this is
            // reported as DaoException before any network call.
            URL urlObject = new URL(url);
            response = HttpHelper.fetchUrl(urlObject, fromCache, shouldCache, shouldAuth);
        } catch (MalformedURLException mue) {
            throw DaoException.create(mue);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        }
        // Parsing is left entirely to ParserUtils.getResult with the given parser.
        return ParserUtils.getResult(response, p);
    }

    /**
     * Get result list from URL
     */
    protected static <T> List<T> getResultListFieldFromURL(String url, Parser<T> p,
            boolean fromCache, boolean shouldCache, boolean shouldAuth) throws DaoException {
        String response;
        try {
            URL urlObject = new URL(url);
            response = HttpHelper.fetchUrl(urlObject, fromCache, shouldCache, shouldAuth);
        } catch (MalformedURLException mue) {
            throw DaoException.create(mue);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        }
        // The same fetch as above, but ParserUtils.getResultList builds a List of T from the
        // response.
        return ParserUtils.getResultList(response, p);
    }

    /**
     * Get object from URL
     */
    protected static <T> T getResultFromURL(String url, Parser<T> p, boolean fromCache,
            boolean shouldCache, boolean shouldAuth) throws DaoException {
        String response;
        try {
            URL urlObject = new URL(url);
            response = HttpHelper.fetchUrl(urlObject, fromCache, shouldCache, shouldAuth);
        } catch (MalformedURLException mue) {
            throw DaoException.create(mue);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        }
        // Performs the same steps as getResultFieldFromURL.
        return ParserUtils.getResult(response, p);
    }

    /**
     * Get result list directly from JSONArray from URL
     */
    protected static <T> List<T> getResultFromJSONArray(String url, Parser<T> p, boolean fromCache,
            boolean shouldCache, boolean shouldAuth) throws DaoException {
        String response;
        try {
            URL urlObject = new URL(url);
            response = HttpHelper.fetchUrl(urlObject, fromCache, shouldCache, shouldAuth);
        } catch (MalformedURLException mue) {
            throw DaoException.create(mue);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        }
        // Used when the response body is itself a JSON array rather than an object holding one.
        return ParserUtils.getFromJSONArray(response, p);
    }

    /**
     * Get object as result of posting a json object
     */
    protected static <T> T getResultFromPOST(String url, Parser<T> p, JSONObject json,
            boolean shouldAuth) throws DaoException {
        // The JSON text goes through StringHelper.unescapeForwardSlash before sending, and the
        // post uses a timeout of 40000 ms, i.e. 40 seconds.
        String jsonString = StringHelper.unescapeForwardSlash(json.toString());
        return getResultFromPOSTCustomTimeout(url, p, jsonString, shouldAuth,
                40000);
    }

    /**
     * Get object as result of posting a request string
     */
    protected static <T> T getResultFromPOST(String url, Parser<T> p, String requestString,
            boolean shouldAuth) throws DaoException {
        // Sends the string unchanged, with the same 40-second default.
        return getResultFromPOSTCustomTimeout(url, p, requestString, shouldAuth,
                40000);
    }

    /**
     * Get object as result of posting a json object
     */
    protected static <T> T getResultFromPOSTCustomTimeout(String url, Parser<T> p,
            JSONObject json, boolean shouldAuth, int timeoutInMillis) throws DaoException {
        // Does the same conversion as the default-timeout JSON overload, but with a caller-chosen
        // timeout.
        String jsonString = StringHelper.unescapeForwardSlash(json.toString());
        return getResultFromPOSTCustomTimeout(url, p, jsonString, shouldAuth, timeoutInMillis);
    }

    /**
     * Get object as result of posting a request string
     */
    protected static <T> T getResultFromPOSTCustomTimeout(String url, Parser<T> p,
            String requestString, boolean shouldAuth, int timeoutInMillis) throws DaoException {
        String jsonResponse;
        try {
            // Every POST helper in this class ends up here.
            jsonResponse = HttpHelper.postJSONToUrl(url, requestString, shouldAuth, timeoutInMillis);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        } catch (Exception es) {
            ElrorixLogger.e("FlxApi", es.getLocalizedMessage());
            throw DaoException.create(es);
        }
        return ParserUtils.getResult(jsonResponse, p);
    }

    /**
     * Get object as result of a GET request and parse into T
     */
    protected static <T> T getResultFromGET(String url, Parser<T> p, JSONObject json,
            boolean shouldAuth) throws DaoException {
        // Delegates with null headers, so callers that need none can skip the map.
        return getResultFromGET(url, p, json, shouldAuth, null);
    }

    protected static <T> T getResultFromGET(String url, Parser<T> p, JSONObject json,
                                            boolean shouldAuth, Map<String, String> headers) throws DaoException {
        String jsonResponse;
        try {
            // The JSON object and the optional header map go to HttpHelper.getFromUrl together.
            // Only IOException is wrapped here, so unchecked exceptions reach the caller
            // unchanged.
            jsonResponse = HttpHelper.getFromUrl(url, json, shouldAuth, headers);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        }
        return ParserUtils.getResult(jsonResponse, p);
    }

    /**
     * Get object as result of a PUT request with a json object
     */
    protected static <T> T getResultFromPUT(String url, Parser<T> p,
            JSONObject json, boolean shouldAuth) throws DaoException {
        String jsonResponse;
        try {
            // Handles errors the same way as the POST path: I/O failures are wrapped directly, and
            // anything else is logged and then wrapped.
            jsonResponse = HttpHelper.putJSONToUrl(url, json, shouldAuth);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        } catch (Exception es) {
            ElrorixLogger.e("FlxApi", es.getLocalizedMessage());
            throw DaoException.create(es);
        }
        return ParserUtils.getResult(jsonResponse, p);
    }

    /**
     * Sends custom data as a POST form parameter to the specified URL, returns the response as string
     */
    protected static String postToUrl(String url, String customData) throws DaoException {
        String jsonResponse;
        try {
            // customData travels as one form field named "strCustomData", not as a JSON body.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("strCustomData", customData));
            jsonResponse = HttpHelper.postToUrl(url, params);
        } catch (IOException ie) {
            throw DaoException.create(ie);
        } catch (Exception es) {
            ElrorixLogger.e("FlxApi", es.getLocalizedMessage());
            throw DaoException.create(es);
        }
        // The response is returned as text, so callers do any parsing themselves.
        return jsonResponse;
    }
}
