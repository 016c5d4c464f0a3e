/*
 * Static LRU cache of response bodies keyed by URL, measured in characters of key plus body. The
 * constructor and setCacheLimit read the application's cache policy. A positive policy scales the
 * limit, and any other value empties the cache. put refuses new entries while the policy is off.
 */
package net.elrorix.android;

import android.util.LruCache;

/**
 * In-memory cache of server responses (URL to body) used by HttpHelper.fetchUrl. Its size follows
 * the cache policy of ElrorixApplication: each policy step allows CACHE_CHARS_PER_POLICY characters,
 * and policy 0 or less turns caching off.
 */
public class ElrorixCacheManager {
	private static final int CACHE_CHARS_PER_POLICY = 256 * 1024;

	/**
	 * Starts at one policy step until setCacheLimit resizes it.
	 */
	private static final LruCache<String, String> sCache = new LruCache<String, String>(CACHE_CHARS_PER_POLICY) {
		@Override
		protected int sizeOf(String key, String value) {
			// A 100-character URL with a 2000-character body uses 2100 of the limit.
			return key.length() + value.length();
		}
	};

	public ElrorixCacheManager(ElrorixApplication application) {
		setCacheLimit();
	}

	/**
	 * Applies the current cache policy to the cache size.
	 */
	public static void setCacheLimit() {
		int policy = ElrorixApplication.getCachePolicy();
		if (policy > 0) {
			// Policy 3 allows 786432 characters; shrinking evicts the least recently used entries
			// until the cache fits.
			sCache.resize(policy * CACHE_CHARS_PER_POLICY);
		} else {
			// This only empties the cache; the maximum size stays what it was.
			sCache.evictAll();
		}
	}

	public static void clearCache() {
		sCache.evictAll();
	}

	/**
	 * @return the cached body for url, or null
	 */
	public static String get(String url) {
		return sCache.get(url);
	}

	public static void put(String url, String body) {
		if (body != null && ElrorixApplication.getCachePolicy() > 0) {
			sCache.put(url, body);
		}
	}
}
