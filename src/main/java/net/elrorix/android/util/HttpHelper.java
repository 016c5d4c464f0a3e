/*
 * Sends the app's HTTP requests over HttpURLConnection and returns each response body as a String.
 * The public methods build a URL or body (query, JSON or form) and pass it to request. request
 * opens the connection through open, writes the body, checks the status through checkStatus and
 * reads the reply. fetchUrl adds an ElrorixCacheManager read and write keyed by the full URL, and
 * every connection serves one request and is disconnected in finally.
 */
package net.elrorix.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.ElrorixCacheManager;
import net.elrorix.android.net.HttpUnauthorizedException;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * All HTTP traffic of the DAOs. Every request carries the User-Agent and UDID of this device, and
 * "Authorization: <token>" when shouldAuth is set and a user is logged in. HTTP 401 raises
 * HttpUnauthorizedException; any other non-2xx status raises the IOException that
 * HttpURLConnection gives (FileNotFoundException for 404/410). Bodies are read as UTF-8.
 */
public final class HttpHelper {
	private static final String LOG_TAG = "FlxApi";
	/**
	 * 40 seconds, applied separately to connecting and to each read, so a slow request can take
	 * longer in total.
	 */
	private static final int DEFAULT_TIMEOUT = 40000;
	private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
	private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";

	private HttpHelper() {
	}

	/**
	 * GET url. With fromCache a cached body is returned without a request; with shouldCache the
	 * fresh body is kept in ElrorixCacheManager.
	 */
	public static String fetchUrl(URL url, boolean fromCache, boolean shouldCache, boolean shouldAuth)
			throws IOException {
		// The full URL, query included, is the cache key, so URLs that differ only in parameter
		// order are cached apart.
		String key = url.toString();
		if (fromCache) {
			String cached = ElrorixCacheManager.get(key);
			if (cached != null) {
				ElrorixLogger.d(LOG_TAG, "HttpHelper.fetchUrl from cache " + key);
				return cached;
			}
		}
		String body = request("GET", key, null, null, shouldAuth, null, DEFAULT_TIMEOUT);
		// A failed request throws before this line, so error replies are never cached.
		if (shouldCache) {
			ElrorixCacheManager.put(key, body);
		}
		return body;
	}

	/**
	 * GET url; the entries of json, if any, are sent as query parameters, and headers are added
	 * to the request.
	 */
	public static String getFromUrl(String url, JSONObject json, boolean shouldAuth, Map<String, String> headers)
			throws IOException {
		StringBuilder query = new StringBuilder();
		if (json != null) {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// Keys and values are URL-encoded as UTF-8, spaces becoming "+". Values go through
				// optString, so numbers and booleans are sent as their text.
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(k, "UTF-8"))
						.append('=').append(URLEncoder.encode(json.optString(k), "UTF-8"));
			}
		}
		String fullUrl = query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		return request("GET", fullUrl, null, null, shouldAuth, headers, DEFAULT_TIMEOUT);
	}

	public static String postJSONToUrl(String url, JSONObject json, boolean shouldAuth) throws IOException {
		// json must not be null; its toString() is sent unchanged.
		return postJSONToUrl(url, json.toString(), shouldAuth, DEFAULT_TIMEOUT);
	}

	public static String postJSONToUrl(String url, String json, boolean shouldAuth, int timeoutInMillis)
			throws IOException {
		return request("POST", url, json, CONTENT_TYPE_JSON, shouldAuth, null, timeoutInMillis);
	}

	public static String putJSONToUrl(String url, JSONObject json, boolean shouldAuth) throws IOException {
		return request("PUT", url, json.toString(), CONTENT_TYPE_JSON, shouldAuth, null, DEFAULT_TIMEOUT);
	}

	/**
	 * POSTs params as an URL-encoded form, without auth.
	 */
	public static String postToUrl(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair p : params) {
			// A null value is sent as empty, e.g. name "a" gives "a=".
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
					.append('=').append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		return request("POST", url, form.toString(), CONTENT_TYPE_FORM, false, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Size of a remote file from a HEAD request, or -1 when the server does not tell it.
	 */
	public static long getRemoteFileSize(URL url) throws IOException {
		HttpURLConnection conn = open(url, "HEAD", false, null, DEFAULT_TIMEOUT);
		try {
			checkStatus(conn);
			// getContentLengthLong gives -1 when the reply has no Content-Length.
			return conn.getContentLengthLong();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] streamToByteArray(InputStream input) throws IOException {
		// Copies in 8 KB chunks until read returns -1; an empty stream gives an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String request(String method, String url, String body, String contentType, boolean shouldAuth,
			Map<String, String> headers, int timeoutInMillis) throws IOException {
		ElrorixLogger.d(LOG_TAG, "HttpHelper." + method + " " + url);
		HttpURLConnection conn = open(new URL(url), method, shouldAuth, headers, timeoutInMillis);
		try {
			if (body != null) {
				// The length is counted in UTF-8 bytes, not characters, e.g. "é" counts 2. A
				// character count would not match the bytes written in fixed-length mode.
				byte[] bytes = body.getBytes("UTF-8");
				// All request properties are set before getOutputStream, which starts the request;
				// setting them later throws.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode streams the body and sends the known Content-Length, instead
				// of buffering the body first.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			// The status is checked before reading, so a 401 reaches callers as
			// HttpUnauthorizedException and not as the generic IOException from getInputStream.
			checkStatus(conn);
			InputStream in = conn.getInputStream();
			try {
				// The reply is decoded as UTF-8, whatever charset the server declares.
				return new String(streamToByteArray(in), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(URL url, String method, boolean shouldAuth, Map<String, String> headers,
			int timeoutInMillis) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeoutInMillis);
		conn.setReadTimeout(timeoutInMillis);
		// Bypasses any installed HTTP response cache; caching happens only through
		// ElrorixCacheManager in fetchUrl.
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept", "application/json");
		if (ElrorixApplication.getUserAgent() != null) {
			conn.setRequestProperty("User-Agent", ElrorixApplication.getUserAgent());
		}
		if (ElrorixApplication.getDeviceID() != null) {
			conn.setRequestProperty("UDID", ElrorixApplication.getDeviceID());
		}
		if (shouldAuth) {
			String token = ElrorixApplication.getAuthToken();
			// A null or empty token sends the request without Authorization, rather than failing
			// here.
			if (!StringHelper.isEmpty(token)) {
				conn.setRequestProperty("Authorization", token);
			}
		}
		// Caller headers are set last, so they replace any header of the same name set above.
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		return conn;
	}

	/**
	 * 401 becomes HttpUnauthorizedException; for other 4xx/5xx getInputStream() throws
	 * HttpURLConnection's own IOException.
	 */
	private static void checkStatus(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		// Checked before the general error case, so callers can tell an auth failure from other
		// errors.
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			ElrorixLogger.w(LOG_TAG, "HttpHelper 401 for " + conn.getURL());
			throw new HttpUnauthorizedException("HTTP 401 " + conn.getURL());
		}
		// Every status below 400 is treated as success, and its body is read by request.
		if (status >= 400) {
			ElrorixLogger.w(LOG_TAG, "HttpHelper HTTP " + status + " for " + conn.getURL());
			conn.getInputStream().close();
		}
	}
}
