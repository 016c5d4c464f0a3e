/*
 * Holds the app's UI text in a key-to-text map that every getter reads through lookup, which gives
 * "" for a missing key. initDefaultLocalization picks the locale and fills the map from the
 * preferences cache. loadTranslations later fetches a fresh table on a worker thread, swaps the
 * map, writes the cache and signals the handler. The shared state is three static volatile fields:
 * sLocale is what to load, sLoadedLocale is what was last tried, and sTexts is what is shown.
 * Without an earlier initDefaultLocalization, the worker fetches US English.
 */
package net.elrorix.android.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixConfig.LanguageObj;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.DefaultLanguageObjects;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONObject;

/**
 * All UI text. The server serves one translation table per locale at /locales/<locale>.json, a
 * JSON object of key to text; the locale's table, or the English one when the server has none for
 * it, is kept in memory and cached in preferences under the locale, so an offline start still
 * has text. Look-ups of unknown keys give "".
 */
public final class Localizer {
	private static final String LOG_TAG = "FlxMain";
	/** Message BootstrapActivity waits for before it checks the config. */
	private static final int GET_ELRORIX_CONFIG_REQUEST = 9082103;
	private static final String PREFS_NAME = "ElrorixLocalization";
	/**
	 * Fallback locale, compared with Locale.toString() forms such as "fr_FR".
	 */
	private static final String DEFAULT_LOCALE = "en_US";
	/**
	 * Error texts are read from this prefix plus the server's code, e.g. code "42" reads key
	 * "Hint-error-42".
	 */
	private static final String ERROR_KEY_PREFIX = "Hint-error-";
	/**
	 * %s takes the content provider, so "UNIVERSAL" reads key "provider-optIn-UNIVERSAL-0".
	 */
	private static final String STUDIO_OPTIN_KEY_FORMAT = "provider-optIn-%s-0";

	/**
	 * Starts as US English, so look-ups and loads have a locale before initDefaultLocalization
	 * runs.
	 */
	private static volatile Locale sLocale = Locale.US;
	/** Locale that the last loadTranslations ran for; null before the first one. */
	private static volatile Locale sLoadedLocale;
	/**
	 * Replaced as a whole and never changed in place, so a reader on any thread sees either the
	 * old table or the new one. It is empty until a cache or a fetch fills it.
	 */
	private static volatile Map<String, String> sTexts = Collections.emptyMap();

	/**
	 * Countries the service runs in, with their languages, most used first.
	 */
	public enum Domains {
		US("en"), CA("en", "fr"), GB("en"), IE("en"), AU("en"), NZ("en"), FR("fr"), BE("fr", "nl"),
		LU("fr", "de"), CH("de", "fr", "it"), DE("de"), AT("de"), IT("it"), ES("es"), MX("es"),
		BR("pt"), NL("nl"), DK("da"), NO("nb"), SE("sv"), FI("fi"), JP("ja");

		/**
		 * The first entry is the main language, e.g. CA gives en, then fr.
		 */
		public final String[] languages;

		private Domains(String... languages) {
			this.languages = languages;
		}

		/**
		 * @return the domain of the given country code (any case), or null
		 */
		public static Domains languagesFromCountry(String country) {
			// Compares enum names one by one, e.g. "ch" gives CH with de, fr, it. An unknown code
			// or null matches nothing and gives null.
			for (Domains d : values()) {
				if (d.name().equalsIgnoreCase(country)) {
					return d;
				}
			}
			return null;
		}
	}

	private Localizer() {
	}

	public static String get(KEYS key) {
		return lookup(key.value);
	}

	public static String getMessageForErrorCode(String errorCode) {
		return lookup(ERROR_KEY_PREFIX + errorCode);
	}

	public static String getMessageForStringKey(String key) {
		return lookup(key);
	}

	/**
	 * The opt-in text of a content provider (e.g. "UNIVERSAL"), or "" when it has none.
	 */
	public static String getStudioOptInString(String contentProvider) {
		return lookup(String.format(STUDIO_OPTIN_KEY_FORMAT, contentProvider));
	}

	public static Locale getLocale() {
		return sLocale;
	}

	public static boolean isTextloaded() {
		return !sTexts.isEmpty();
	}

	/**
	 * True when the locale was changed after its translations were loaded, so the screens must be
	 * rebuilt through BootstrapActivity.
	 */
	public static boolean isLocaleChanged() {
		// sLocale changes only in initDefaultLocalization. E.g. after a load for en_US, an init
		// with fr_FR makes this true until the next loadTranslations records fr_FR.
		return sLoadedLocale != null && !sLoadedLocale.equals(sLocale);
	}

	/**
	 * Makes locale current when the app offers it, and takes its cached table (or the cached
	 * English one) until loadTranslations brings a fresh one.
	 *
	 * @return false when the app does not offer locale; nothing changes then
	 */
	public static boolean initDefaultLocalization(Locale locale) {
		// A null locale, or one not listed in DefaultLanguageObjects, leaves sLocale and sTexts as
		// they were.
		if (locale == null || !isOffered(locale.toString())) {
			return false;
		}
		sLocale = locale;
		// Takes the locale's own cache first, then the English cache; when neither exists, the
		// current table stays.
		Map<String, String> cached = readCache(locale.toString());
		if (cached == null) {
			cached = readCache(DEFAULT_LOCALE);
		}
		if (cached != null) {
			sTexts = cached;
		}
		return true;
	}

	/**
	 * Fetches the table of the current locale on a worker thread, falling back to English, and
	 * then sends GET_ELRORIX_CONFIG_REQUEST to handler whatever the outcome.
	 */
	public static void loadTranslations(final Handler handler) {
		// Captured before the worker starts, so a locale change during the fetch cannot mix one
		// locale's request with another's cache key or sLoadedLocale.
		final Locale requested = sLocale;
		Worker.execute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					// Offline skips both fetches. Otherwise the requested table is tried; when
					// that fails, and the request is not already English, English is fetched but
					// cached under the requested key. E.g. for fr_FR with no server table,
					// fetch("fr_FR","fr_FR") is false, fetch("en_US","fr_FR") is true, and an
					// offline start in fr_FR later reads English.
					boolean loaded = ElrorixApplication.isConnected()
							&& (fetch(requested.toString(), requested.toString())
							|| (!DEFAULT_LOCALE.equals(requested.toString())
							&& fetch(DEFAULT_LOCALE, requested.toString())));
					ElrorixLogger.d(LOG_TAG, "Localizer.loadTranslations " + requested + " loaded:" + loaded);
					// Set even when nothing loaded, so isLocaleChanged compares with the locale
					// that was tried.
					sLoadedLocale = requested;
					return loaded;
				} finally {
					// Runs in finally, so the waiting screen always hears back, whether the load
					// succeeded or not.
					handler.sendEmptyMessage(GET_ELRORIX_CONFIG_REQUEST);
				}
			}
		}, null);
	}

	/**
	 * Loads the server table of locale and caches it under cacheLocale.
	 */
	private static boolean fetch(String locale, String cacheLocale) {
		try {
			// A plain GET: no cache read, no cache write and no Authorization header.
			String body = HttpHelper.fetchUrl(new URL(ElrorixAPI.getLocalizationURL(locale)), false, false, false);
			Map<String, String> texts = parse(body);
			// A table that is empty, or has no text values, counts as a failure and keeps the
			// current texts and cache.
			if (texts.isEmpty()) {
				return false;
			}
			// Memory is updated first, then the cache. The raw body is stored, so readCache parses
			// it again.
			sTexts = texts;
			SharedPreferences prefs = prefs();
			if (prefs != null) {
				// prefs is null when no application context exists; apply() writes in the
				// background.
				prefs.edit().putString(cacheLocale, body).apply();
			}
			return true;
		} catch (Exception e) {
			ElrorixLogger.w(LOG_TAG, "Localizer.fetch " + locale, e);
			return false;
		}
	}

	private static Map<String, String> readCache(String locale) {
		SharedPreferences prefs = prefs();
		// A missing context or a missing entry gives null, which initDefaultLocalization treats as
		// no cache.
		String body = (prefs == null) ? null : prefs.getString(locale, null);
		if (body != null) {
			try {
				// A cached body that does not parse is logged and treated as missing.
				return parse(body);
			} catch (Exception e) {
				ElrorixLogger.w(LOG_TAG, "Localizer.readCache " + locale, e);
			}
		}
		return null;
	}

	private static Map<String, String> parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		Map<String, String> texts = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Only string values are kept, e.g. {"a":"x","b":1,"c":{}} gives {a=x}.
			Object text = json.opt(key);
			if (text instanceof String) {
				texts.put(key, (String) text);
			}
		}
		return texts;
	}

	private static SharedPreferences prefs() {
		Context context = ElrorixApplication.getContext();
		return (context == null) ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static boolean isOffered(String locale) {
		for (LanguageObj language : DefaultLanguageObjects.languageObjects) {
			// Matches the Locale.toString() form, e.g. "en_US", so the listed locales must use the
			// same language_COUNTRY form.
			if (language.getLocale().equals(locale)) {
				return true;
			}
		}
		return false;
	}

	private static String lookup(String key) {
		String text = sTexts.get(key);
		// Never null, so callers can put the result straight into a view.
		return (text == null) ? "" : text;
	}
}
