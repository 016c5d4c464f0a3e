/*
 * Assembles endpoint strings for the service's REST API, the localization files and the web help,
 * legal and support pages. Most REST paths wrap the base URL in a JSONRequest, add path pieces
 * with set and finish with toString. A few finish with toStringNoJson before more path segments or
 * a query are added. Query strings are joined by plain concatenation, and only the search value is
 * URL-encoded. Every method is static and reads its base URL at call time.
 */
package net.elrorix.android.service;

import com.elrorix.video.R;

import java.net.URLEncoder;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.JSONRequest;
import net.elrorix.android.util.utils.F;

/**
 * Builds the URLs of the Elrorix REST API and web pages.
 */
public final class ElrorixAPI {
	public static String getStartStreamURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/stream/start").toString();
	}

	public static String getRenewStreamURL(String streamId) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/stream/renew/stream_handle_id/")
				.set(streamId).toString();
	}

	public static String getStopStreamURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/stream/delete").toString();
	}

	public static String getFindAllStreamsURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/stream/all").toString();
	}

	public static String getStartDownloadURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/download/start").toString();
	}

	public static String getStopDownloadURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/download/delete").toString();
	}

	/**
	 * The id and status are joined after the built path with a slash between them, so downloadID
	 * d1 and status 2 end the URL with d1/2.
	 */
	public static String getRMHDownloadStatusUpdateURL(String downloadID, int status) {
		String url = new JSONRequest("" + F.getBaseURL()).set("/rest/download/update_download_status/").toStringNoJson();
		return url + downloadID + "/" + status;
	}

	public static String getFindAllDownloadsURL(String accountId) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/download/all/rights_id/")
				.set(accountId).toString();
	}

	/**
	 * The flag only chooses between the versioned path and the older unversioned one.
	 */
	public static String getValidateTokendURL(boolean bIsNewRedemptionFlow) {
		if(bIsNewRedemptionFlow) {
			return new JSONRequest("" + F.getBaseURL()).set("/rest/token/validate/1.0/")
					.toString();
		} else {
			return new JSONRequest("" + F.getBaseURL()).set("/rest/token/validate")
					.toString();
		}
	}
	
	/**
	 * In the new flow the versioned path is finished with toStringNoJson, and ?opt_in=true is
	 * appended only when bSyncUV is set. The old flow ignores bSyncUV.
	 */
	public static String getConsumeTokenURL(String token, boolean bIsNewRedemptionFlow, boolean bSyncUV) {
		if(bIsNewRedemptionFlow) {
			return new JSONRequest("" + F.getBaseURL())
			.set("/rest/token/consume/token/1.0/").set(token).toStringNoJson() + 
			(bSyncUV ? "?opt_in=true" : "");
		} else {
			return new JSONRequest("" + F.getBaseURL())
					.set("/rest/token/consume/token/")
					.set(token).toString();
		}
	}

	public static String getUserRightsLockerURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/user_collection")
				.toString();
	}

	public static String getUserRentalLockerURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/user_rental_locker")
				.toString();
	}

	public static String getTranslateElrorixRightIdsURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/content/get/uv_rights_ids")
				.toString();
	}

	public static String getAllContentURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/content/all").toString();
	}

	public static String getContentByContentIdURL(String contentId) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/content/detail/cid/")
				.set(contentId).toString();
	}

	/**
	 * The rightId argument fills the content-id path segment, and audio_pref is appended unencoded
	 * as the audio query parameter.
	 */
	public static String getContentByContentIdURL(String rightId, String audio_pref) {
		String baseUrl = new JSONRequest("" + F.getBaseURL()).set("/rest/content/detail/cid/")
				.set(rightId).toString();
		return baseUrl + "?audio=" + audio_pref;
	}

	public static String getContentByGUIDURL(String guid) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/offer/find/guid/")
				.set(guid).toString();
	}

	public static String getContentByRightsIdURL(String rightsId) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/content_details/rights_id/")
				.set(rightsId).toString();
	}

	/**
	 * This is the same as the single-argument overload plus an unencoded audio query parameter.
	 */
	public static String getContentByRightsIdURL(String rightsId, String audio_pref) {
		String baseUrl = new JSONRequest("" + F.getBaseURL()).set("/rest/user/content_details/rights_id/")
			.set(rightsId).toString();
		return baseUrl + "?audio=" + audio_pref;
	}

	public static String getUpdateStreamingBookmarkURL() {
		return new JSONRequest("" + F.getBaseURL())
				.set("/rest/stream/bookmarkPlaybackPosition").toString();
	}

	public static String getTickRentalClockURL() {
		return new JSONRequest("" + F.getBaseURL())
				.set("/rest/stream/tick_rental_clock").toString();
	}

	/**
	 * Only searchValue is URL-encoded, as UTF-8; for example, "star wars" becomes star+wars. If
	 * encoding throws, such as on a null value, the raw value is kept, so a null ends up as
	 * value=null. All other parameters are inserted verbatim.
	 */
	public static String getSearchOffer(int start, int count, String sort,
			String type, String searchValue, final String localeString, boolean optimized) {
		String encodedSearchString = searchValue;
		try {
			encodedSearchString = URLEncoder.encode(searchValue, "UTF-8");
		} catch (Exception ex) {

		}
		String baseUrl = new JSONRequest("" + F.getBaseURL()).set("/rest/offer/search")
				.toString();
        return baseUrl +
            "?start=" + start +
            "&count=" + count +
            "&sort=" + sort +
            "&type=" + type +
            "&value=" + encodedSearchString +
            "&locale=" + localeString +
            "&optimized=" + optimized;
	}

	/**
	 * This builds exactly the same URL as getContentByGUIDURL.
	 */
	public static String findOffer(String guid) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/offer/find/guid/")
				.set(guid).toString();
	}

	public static String getCatalogAllUrl() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/catalog/all").toString();
	}

	public static String getGeoLocationURL(String ip) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/location/ip_address/")
				.set(ip).toString();
	}

	/**
	 * This uses the CloudFront base rather than the REST base, and .json is added after toString,
	 * so locale en_US ends in en_US.json.
	 */
	public static String getLocalizationURL(String locale) {
		return new JSONRequest(F.getCloudFrontBaseUrl() + "/locales/").set(locale).toString()
				+ ".json";
	}

	public static String getUserLoginURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/login").toString();
	}

	public static String getFBUserLoginURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/facebook/login")
				.toString();
	}

	public static String getGoogleUserLoginURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/google/login").toString();
	}

	public static String getLinkFBURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/facebook/link")
				.toString();
	}

	/**
	 * uvDetails is written as the literal true or false.
	 */
	public static String getUserFindURL(boolean uvDetails) {
		String baseUrl = new JSONRequest("" + F.getBaseURL()).set("/rest/user/find")
				.toString();
		return baseUrl + "?uv_details=" + uvDetails;
	}

	public static String getUserFindAnonymousURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/find_anonymous")
				.toString();
	}

	public static String getUserUpdateURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/update/fv")
				.toString();
	}

	public static String getUserSyncStatusURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/find/es_account").toString();
	}

	public static String getUserUpdatePasswordURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/password/update").toString();
	}

	public static String getUserResetPasswordURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/password/forgot").toString();
	}

	public static String getUserContentMediaPrefURL(String rightsId) {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/user/content_media_pref/rights_id/")
			.set(rightsId).toString();
	}
	
	public static String getGeoIPCheckURL() {
		return new JSONRequest("" + F.getBaseURL()).set("/rest/location").toString();
	}

	/**
	 * This is built by plain concatenation without JSONRequest, with a fixed returnto URN.
	 */
	public static String getManageUvURL() {
		return F.getBaseURL() + "/rest/user/uvvu/login?returnto=urn:dece:portal:account";
	}

	/**
	 * The language comes from ElrorixApplication.getWebViewLangCode().
	 */
	public static String getHelpPageUrl() {
		return F.getWebHelpBaseUrl() + "/help?webview=true&lang="
				+ ElrorixApplication.getWebViewLangCode();
	}

	/**
	 * articleName is placed in the path as given, without encoding.
	 */
	public static String getHelpArticlePageUrl(String articleName) {
		return F.getWebHelpBaseUrl() + "/help/article/" + articleName +
				"?webview=true&lang=" + ElrorixApplication.getWebViewLangCode();
	}

	/**
	 * Unlike the help pages, this uses the web-view base URL and sends no language parameter.
	 */
	public static String getSupportPageUrl() {
		return F.getWebViewBaseUrl() + "/help/ticket?webview=true";

	}

	/**
	 * This is read from a string resource, so it needs the application context to be available.
	 */
	public static String getRedemptionHelpPageUrl() {
		return ElrorixApplication.getContext().getResources()
				.getString(R.string.redemption_help_url);
	}

	public static String getTermsUrl() {
		return F.getWebViewBaseUrl() + "/legal/terms?webview=true";
	}

	public static String getPrivacyUrl() {
		return F.getWebViewBaseUrl() + "/legal/privacy?webview=true";
	}

	/**
	 * The FAQ link is the help page itself, including its language parameter.
	 */
	public static String getFAQsUrl() {
		return getHelpPageUrl();
	}


}
