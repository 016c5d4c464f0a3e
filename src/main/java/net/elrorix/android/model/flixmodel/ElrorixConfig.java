/*
 * Holds app-wide configuration: languages, default locale, provider opt-in links, upgrade
 * thresholds, country lists and settings, search delay, notifications, interstitial URLs and
 * feature flags. An instance comes either from passed values or from getDefaultElrorixConfig,
 * which uses the Default* tables. Notification and interstitial lookups filter the stored lists by
 * the app's package name and client country from ElrorixApplication. Several getters fall back to
 * defaults: an empty language list to the default list, a zero delay to 500, an unknown country to
 * the "XX" setting and missing showtime texts to "US".
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.DefaultCountryGateInfo;
import net.elrorix.android.util.DefaultCountrySettings;
import net.elrorix.android.util.DefaultLanguageObjects;
import net.elrorix.android.util.DefaultProviderOptinLinks;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.StringHelper;

public class ElrorixConfig {

	/**
	 * Key that getCountrySetting falls back to when a country code has no entry of its own.
	 */
	public static final String DEFAULT_OTHER_COUNTRY_CODE = "XX";
	public static final long DEFAULT_SEARCH_BOX_DELAY_TIME = 500;
	public static final String defaultUVManageLink = "/uv_manage.html";
	public static final String defaultLocale = "es_ES";
    /**
     * 0 means unset, and getSearchBoxDelayTime then returns DEFAULT_SEARCH_BOX_DELAY_TIME.
     */
    private long searchBoxDelayTime = 0L;


	private HashMap<String, ProviderOptins> m_providerOptIns;

	private ArrayList<LanguageObj> languageObjList;
	private String m_defaultLocale;
	private int m_upgradeWarningVersion;
	private int m_upgradeForceVersion;
	private String uvManageLink;
	private ArrayList<String> countryList;

	private Hashtable<String, DefaultCountryGateInfo.ShowtimeAndTicketsTexts> showtimeAndTicketsEnabledCountries;
	private HashMap<String, CountrySetting> countrySettings;
	private List<Flag> flags;
	private List<NotificationRemoteInfo> remoteInfos;
	private List<IntersitialUrl> intersitialUrls;

	public ElrorixConfig(ArrayList<LanguageObj> languageObjList,
			String defaultLocale,
			HashMap<String, ProviderOptins> providerOptIns, int warningVer,
			int forceVer, String uvManageLink, ArrayList<String> countryList,
			Hashtable<String, DefaultCountryGateInfo.ShowtimeAndTicketsTexts> showtimeAndTicketsEnabledCountries,
			HashMap<String, CountrySetting> countrySettings,
			long searchBoxTime, List<NotificationRemoteInfo> remoteInfos,
			List<IntersitialUrl> intersitialUrls, List<Flag> flags) {
		this.languageObjList = languageObjList;
		// A null or empty argument leaves m_defaultLocale null. The static defaultLocale is not
		// applied here.
		if (defaultLocale != null && !"".equals(defaultLocale)) {
			m_defaultLocale = defaultLocale;
		}
		m_providerOptIns = providerOptIns;
		m_upgradeWarningVersion = warningVer;
		m_upgradeForceVersion = forceVer;
		this.uvManageLink = uvManageLink;
		this.countryList = countryList;
		this.showtimeAndTicketsEnabledCountries = showtimeAndTicketsEnabledCountries;
		this.countrySettings = countrySettings;
		this.searchBoxDelayTime = searchBoxTime;
		this.flags = flags;
		
		// A null argument leaves the field null. getNotificationRemoteInfos checks for that.
		if (remoteInfos != null) {
			this.remoteInfos = remoteInfos;
		} 
		if (intersitialUrls != null) {
			this.intersitialUrls = intersitialUrls;
		}
	}

	public ArrayList<LanguageObj> getLanguageObjList() {
		// The list must be non-null. An empty list is replaced for good by the shared default
		// list, and later calls return that list.
		if (languageObjList.isEmpty())
			languageObjList = DefaultLanguageObjects.languageObjects;
		return languageObjList;
	}

	public boolean shouldUpgrade(int currentVerionCode) {
		// Strict comparison: with a warning version of 120, code 119 returns true and code 120
		// returns false. The default config passes 0, so no non-negative code triggers it.
		return currentVerionCode < m_upgradeWarningVersion;
	}

	public boolean shouldForceUpgrade(int currentVerionCode) {
		return currentVerionCode < m_upgradeForceVersion;
	}

	public String getDefaultLocale() {
		return m_defaultLocale;
	}

	// gets url
	public String getPrivacyPolicyURL(String providerName, String locale) {
		String url = null;

		// m_providerOptIns must be non-null. An unknown provider key yields null.
		ProviderOptins providerOptins = m_providerOptIns.get(providerName);
		if (providerOptins != null)
			url = providerOptins.getPrivacyPolicyURL(locale);
		return url;
	}

	// Gets provider name
	public String getProviderName(String providerName) {
		String url = null;

		ProviderOptins providerOptins = m_providerOptIns.get(providerName);
		// Returns the opt-in's configured name for the key, or null when no opt-in exists.
		if (providerOptins != null)
			url = providerOptins.name;
		return url;
	}

	public boolean hasOptInForProvider(String providerName) {
		return m_providerOptIns.get(providerName) != null;
	}
	
	
	public static class ProviderOptins {
		public final String name;
		private final String privacyPolicyURL;

		public ProviderOptins(String name, String privacyPolicyURL) {
			this.name = name;
			this.privacyPolicyURL = privacyPolicyURL;
		}

		/**
		 * @return the full privacy policy URL, or null when no path is set
		 */
		public String getPrivacyPolicyURL(String locale) {
			String url = null;
			// This keeps the first two characters, e.g. "en_US" gives "en". A locale shorter than
			// two characters throws.
			String lang = locale.substring(0, 2);
			if (!StringHelper.isEmpty(privacyPolicyURL))
				url = F.getBaseURL() + "/" + lang + privacyPolicyURL;
			return url;
		}
	}
	
	public String getUVManageLink() {
		return uvManageLink;
	}

	public boolean isShowtimesAndTicketsEnabledForCountry(String countryCode) {
		return false;
	}

	public DefaultCountryGateInfo.ShowtimeAndTicketsTexts getCurrentShowtimeTicketTextKeys() {
		// A null or empty current country skips the lookup and goes straight to the "US" entry.
		// The result is null if that entry is also absent.
		String currentCountry = ElrorixApplication
				.getCurrentCountry();
		DefaultCountryGateInfo.ShowtimeAndTicketsTexts enabled = null;
		if (!StringHelper.isEmpty(currentCountry)) {
			enabled = showtimeAndTicketsEnabledCountries
					.get(currentCountry);
		}
		if (enabled == null) {
			// fall back to the US texts
			enabled = showtimeAndTicketsEnabledCountries
					.get("US");
		}
		return enabled;
	}

	public String getLabelForLocale(String language) {
		String retVal = "";
		LanguageObj obj = getLanguageObjectForLocale(language);

		if (obj != null) {
			retVal = obj.getLabel();
		}
		return retVal;
	}

	public LanguageObj getLanguageObjectForLocale(String locale) {
		// Resolution order: the subtitle-off object, then the first list entry that matches, then
		// a new object labelled from java.util.Locale, and finally the subtitle-off object again.
		if (!StringHelper.isEmpty(locale)) {
			if (languageObjList.isEmpty())
				languageObjList = DefaultLanguageObjects.languageObjects;

			// check for subtitles off
			LanguageObj subtitleOffObj = LanguageObj
					.getSubtitleOffObj();
			if (subtitleOffObj.isLocaleMatch(locale))
				return subtitleOffObj;

			// check in language list
			for (LanguageObj obj : languageObjList) {
				if (obj.isLocaleMatch(locale)) {
					return obj;
				}
			}

			// check language in Locale
			try {
				// "pt_BR" gives language "pt" and country "BR". "de" gives "de" and an empty
				// country.
				StringTokenizer tempStringTokenizer = new StringTokenizer(
						locale, "_");

				String l = "";
				String c = "";
				if (tempStringTokenizer.hasMoreTokens()) {
					l = tempStringTokenizer.nextToken();
				}
				if (tempStringTokenizer.hasMoreTokens()) {
					c = tempStringTokenizer.nextToken();
				}

				Locale lLocale = new Locale(l, c);
				// A new object on each call, labelled by getDisplayName in the device's default
				// locale. It is not added to languageObjList.
				return new LanguageObj(locale, lLocale.getDisplayName());
			} catch (Exception e) {
			}

			// return subtitle off Object
			return LanguageObj.getSubtitleOffObj();
		}

		return LanguageObj.getSubtitleOffObj();
	}

	public static class LanguageObj {

		private final String locale;
		private final String label;
		/**
		 * Created lazily. Its label is read from Localizer on the first call only and then kept.
		 */
		private static LanguageObj subtitleOffObj = null;

		public LanguageObj(String locale, String label) {
			this.locale = locale;
			this.label = label;
		}

		public String getLocale() {
			return locale;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Use the singleton to reuse the object.
		 */
		public static LanguageObj getSubtitleOffObj() {
			if (subtitleOffObj == null) {
				subtitleOffObj = new LanguageObj("None",
						Localizer.get(KEYS.LABEL_NONE));
			}
			return subtitleOffObj;
		}

		public boolean isLocaleMatch(String otherlocale) {
			// Matches on equality, prefix or suffix, so "en_US" matches "en_US", "en" and "US".
			return (getLocale().equals(otherlocale)
					|| getLocale().startsWith(otherlocale) || getLocale()
					.endsWith(otherlocale));
		}

		private String localeDisplayLanguage = null;

		/**
		 * Computed once and cached. It needs two '_' tokens: "es_ES" yields the language name in
		 * Spanish, while "fr" alone throws on the second token and the label is used instead.
		 */
		public String getLocaleDisplayLanguage() {
			String retVal = "";
			if (localeDisplayLanguage != null) {
				retVal = localeDisplayLanguage;
			} else {
				try {
					StringTokenizer st = new StringTokenizer(locale, "_");
					Locale lLocale = new Locale(st.nextToken(), st.nextToken());
					localeDisplayLanguage = lLocale
							.getDisplayLanguage(lLocale);
				} catch (Exception e) {
					localeDisplayLanguage = label;
				}
				if (localeDisplayLanguage == null) {
					localeDisplayLanguage = label;
				}
				retVal = localeDisplayLanguage;
			}
			return retVal;
		}
	}

	public ArrayList<String> getCountryCodeList() {
		return countryList;
	}

	public CountrySetting getCountrySetting(String countryCode) {
		// Returns null when the map is null. A code absent from the map gets the "XX" entry, which
		// may itself be null.
		return countrySettings != null ? (countrySettings
				.containsKey(countryCode) ? countrySettings.get(countryCode)
				: countrySettings.get(DEFAULT_OTHER_COUNTRY_CODE)) : null;
	}

	public static class CountrySetting {
		@SerializedName("can_redeem")
		public boolean canRedeem;

		public CountrySetting() {
		}

		/**
		 * The argument is stored as canRedeem.
		 */
		public CountrySetting(boolean stream) {
			this.canRedeem = stream;
		}
	}

	public long getSearchBoxDelayTime() {
		return searchBoxDelayTime == 0L ? DEFAULT_SEARCH_BOX_DELAY_TIME : searchBoxDelayTime;
	}
	

	public static ElrorixConfig getDefaultElrorixConfig() {
		// Uses 0 for both upgrade thresholds, so no upgrade prompts, a search delay of 500, and
		// null remote infos, interstitials and flags.
		return new ElrorixConfig(DefaultLanguageObjects.languageObjects,
				defaultLocale, DefaultProviderOptinLinks.providerOptinLinks,
				0, 0, defaultUVManageLink, DefaultCountryGateInfo.countryList,
				DefaultCountryGateInfo.showtimeAndTicketsEnabledCountries,
				DefaultCountrySettings.countrySettings, 500, null, null, null);
	}

	public List<NotificationRemoteInfo> getNotificationRemoteInfos() {
		// Keeps an item only when all three hold. Its appearance is non-null and has non-empty
		// text or subtext. Its app list is null, empty or contains the lower-cased package name.
		// Its country list is null, empty or contains the client country. An exception ends the
		// scan, and the items kept so far are returned.
		String myAppPackageName = ElrorixApplication.getContext()
				.getPackageName();
		List<NotificationRemoteInfo> remoteInfosFilteredByUserCountry = new ArrayList<NotificationRemoteInfo>();

		try {
			if (remoteInfos != null && remoteInfos.size() > 0) {
				String currentCountryCode = ElrorixApplication
						.getClientCountryCode();
				for (NotificationRemoteInfo remoteInfo : remoteInfos) {
					// only add remote Info with non empty text or subText to be
					// shown
					if ((remoteInfo.getNotificationAppearance() != null && (!StringHelper
							.isEmpty(remoteInfo.getNotificationAppearance()
									.getText()) || !StringHelper
							.isEmpty(remoteInfo.getNotificationAppearance()
									.getSubtext())))) {
						// Check if the user's app is present in the
						// availablesAppList for this notification
						if (null == remoteInfo.availableAppList
								|| remoteInfo.availableAppList.size() == 0
								|| remoteInfo.availableAppList
										.contains(myAppPackageName
												.toLowerCase())) {
							// Check whether this user's country is in the
							// availableCountries list, if there is a
							// list
							if (remoteInfo.availableCountriesList != null
									&& remoteInfo.availableCountriesList
											.size() != 0) {
								if (remoteInfo.availableCountriesList
										.contains(currentCountryCode)) {
									remoteInfosFilteredByUserCountry
											.add(remoteInfo);
								}
							} else {
								remoteInfosFilteredByUserCountry.add(remoteInfo);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return remoteInfosFilteredByUserCountry;
	}

	public IntersitialUrl getInterstitualUrl() {
		String currentCountryCode = ElrorixApplication
				.getClientCountryCode();
		String myAppPackageName = ElrorixApplication.getContext()
				.getPackageName();
		IntersitialUrl intersitialUrl = null;

		if (!StringHelper.isEmpty(currentCountryCode)
				&& null != intersitialUrls && intersitialUrls.size() > 0) {
			for (IntersitialUrl intersitialUrlInfo : intersitialUrls) {

				// Unlike notifications, both lists here must contain the value, and the package
				// name is compared as is. The first entry whose id has not been closed wins.
				if (intersitialUrlInfo.availableCountriesList
						.contains(currentCountryCode)
						&& intersitialUrlInfo.availableAppList
								.contains(myAppPackageName)
						&& !ElrorixApplication
								.hasInterstitialIdClosed(intersitialUrlInfo.id)) {
					intersitialUrl = intersitialUrlInfo;
					// found a feasible interstitial_url then break
					break;
				}
			}
		}
		return intersitialUrl;
	}

	/**
	 * Gson-mapped feature flag: a flag name with the countries it applies to.
	 */
	public static class Flag {
		@SerializedName("flag")
		public String name;
		@SerializedName("countries")
		public List<String> countries;
	}
	
	public List<String> getRegistrationDisabledCountries() {

		if (null != this.flags && flags.size() > 0) {
			for (Flag flag : flags) {
				// Each flag's name must be non-null. The first flag with this name wins, and the
				// result is null when none matches.
				if (flag.name.equals("disable_registration")) {
					return flag.countries;
				}
			}
		}
		return null;
	}

	public List<String> getRedmptionDisabledCountries() {

		if (null != this.flags && flags.size() > 0) {
			for (Flag flag : flags) {
				// Same lookup as registration, keyed on "disable_redemption".
				if (flag.name.equals("disable_redemption")) {
					return flag.countries;
				}
			}
		}
		return null;
	}
}
