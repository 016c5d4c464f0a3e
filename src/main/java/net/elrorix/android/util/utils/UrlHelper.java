/*
 * Encodes single values and parses query strings into a multimap for reading one parameter.
 * getQueries splits on '&' and decodes names and values with the same UTF-8 decoder, and
 * getSingleQueryValue reads the first value from its result.
 */
package net.elrorix.android.util.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UrlHelper {

	private UrlHelper() {
	}

	/**
	 * Form encoding, so a space becomes '+'. UTF-8 is a charset every Java platform must support,
	 * so the wrapped exception is not expected.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decoded parameters of a query string ("a=1&b=2", or the part after '?' of a URL), each name
	 * with its values in order. A null query gives an empty map.
	 */
	public static Map<String, List<String>> getQueries(String query) {
		Map<String, List<String>> queries = new HashMap<String, List<String>>();
		if (query == null) {
			return queries;
		}
		// Without a '?', indexOf gives -1 and substring(0) keeps the whole string. For example,
		// "p?a=1&a=2&b" gives {a=[1, 2], b=[""]}.
		int start = query.indexOf('?');
		for (String pair : query.substring(start + 1).split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			// Only the first '=' splits a pair, so "a=b=c" gives name a with value "b=c".
			int eq = pair.indexOf('=');
			String name = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
			List<String> values = queries.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				queries.put(name, values);
			}
			values.add(value);
		}
		return queries;
	}

	/**
	 * The first value of the parameter, or null when it is absent.
	 */
	public static String getSingleQueryValue(Map<String, List<String>> queries, String name) {
		List<String> values = queries.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
