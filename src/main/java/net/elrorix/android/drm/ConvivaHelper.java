/*
 * Reports playback sessions and error events to the Conviva LivePass library. initialize() starts
 * LivePass with a production key, or with a test key and a gateway override. createSession or
 * createSessionForTrailerPlayback then builds a metadata map and a ConvivaContentInfo and keeps
 * the returned id in the static sessionId. reportPlayerPaused and sendInsightEvent act only while
 * sessionId is not -1, and cleanupSession releases the session and resets the id. Each public call
 * except isCompatible is gated by bEnableConviva and the API level check, and LivePass exceptions
 * are logged and swallowed rather than passed to callers.
 */
package net.elrorix.android.drm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.conviva.ConvivaContentInfo;
import com.conviva.LivePass;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.AbstractAnalytics;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.model.flixmodel.AbstractVideoAssetContent;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public class ConvivaHelper {

	private static final String CONVIVA_CUSTOMER_ID_TEST = "YOUR_CONVIVA_CUSTOMER_ID_TEST";
	private static final String CONVIVA_CUSTOMER_ID_PRODUCTION = "YOUR_CONVIVA_CUSTOMER_ID_PRODUCTION";
	private static final String CONVIVA_CUSTOMER_KEY_TEST = "YOUR_CONVIVA_CUSTOMER_KEY_TEST";
	private static final String CONVIVA_CUSTOMER_KEY_PRODUCTION = "YOUR_CONVIVA_CUSTOMER_KEY_PRODUCTION";
	/**
	 * Chosen once at class load from the environment flag; initialize() tests the same flag, so
	 * the key and the gateway choice always match.
	 */
	private static final String CONVIVA_CUSTOMER_KEY = ElrorixApplication.isProductionEnvironment() ? CONVIVA_CUSTOMER_KEY_PRODUCTION
			: CONVIVA_CUSTOMER_KEY_TEST;
	private static final String CONVIVA_APP_NAME = "appName";
	private static final String CONVIVA_APP_VERSION = "appVersion";
	private static final String CONVIVA_CONNECTION_TYPE = "connectionType";
	private static final String CONVIVA_CID = "contentId";
	private static final String CONVIVA_CONTENT_TYPE = "contentType";
	private static final String CONVIVA_DEVICE_MANUFACTURER = "deviceManufacturer";
	private static final String CONVIVA_DEVICE_MODEL = "deviceModel";
	private static final String CONVIVA_DEVICE_PLATFORM = "devicePlatform";
	private static final String CONVIVA_DRM_PROVIDER = "drmProvider";
	private static final String CONVIVA_LASP = "LASP";
	private static final String CONVIVA_PLAYER_VERSION = "playerVersion";
	private static final String CONVIVA_QUALITY = "quality";
	private static final String CONVIVA_AUDIO_LANG = "audioLang";
	private static final String CONVIVA_SUBTITLE_LANG = "subtitleLang";
	private static final String CONVIVA_RID = "rightsId";
	private static final String CONVIVA_PROTOCOL = "protocol";
	private static final String CONVIVA_STUDIO = "studio";
	private static final String CONVIVA_REDEMPTION_SOURCE = "redemptionSource ";
	private static final String CONVIVA_SESSION_BUCKET = "sessionBucket";
	private static final String CONVIVA_PLAYBACK_POSITION = "playbackPosition";
	private static final String CONVIVA_CUSTOMER_BUCKET = "customerBucket";
	private static final String CONVIVA_RESUMED_SESSION = "resumedSession";
	private static final String CONVIVA_CONTENT_LENGTH = "contentLength";
	
	// tags for Conviva Insight analytics
	public static final String INSIGHT_EVENT_PLAYBACK_ERROR = "playback-error";
	public static final String INSIGHT_EVENT_PLAYBACK_ERROR_ADVANCED = "playback-error-advanced";
	public static final String INSIGHT_EVENT_DOWNLOAD_DRM_FAILURE = "download-drm-failure";
	public static final String INSIGHT_EVENT_DOWNLOAD_DRM_SUCCESS = "download-drm-success";
	
	/**
	 * -1 means no active session. Only one id is tracked, so a second create call replaces the
	 * stored id without cleaning up the earlier session.
	 */
	private static int sessionId = -1;
	private static final String TOUCHSTONE_URL = "http://testonly.conviva.com";
	/**
	 * Master switch checked first by initialize, every session method and sendInsightEvent; while
	 * it is false none of them reaches LivePass.
	 */
	private static boolean bEnableConviva = false;
	
	/**
	 * API level 8 is the floor for every LivePass call in this class.
	 */
	public static boolean isCompatible() {
		return F.API_LEVEL >= 8;
	}
	public static void initialize()
	{
		if (bEnableConviva && isCompatible()) {
			try {
				// Production calls plain init; otherwise a settings map sets "gatewayUrl" to
				// TOUCHSTONE_URL so that test sessions go to that gateway instead of the default
				// one.
				if (ElrorixApplication.isProductionEnvironment())
					LivePass.init(CONVIVA_CUSTOMER_KEY, ElrorixApplication.getContext());
				else {
					Map<String, Object> settings = new HashMap<String, Object>();
					settings.put("gatewayUrl",
							TOUCHSTONE_URL);
					LivePass.initWithSettings(CONVIVA_CUSTOMER_KEY,
							settings, ElrorixApplication.getContext());
				}
			} catch (Exception ex) {
				ElrorixLogger.w("FlxMain", "ConvivaHelper.onCreate", ex);
			}
			// Runs even when init threw above; traces are on only outside production.
			LivePass.toggleTraces(bEnableConviva
					&& !ElrorixApplication.isProductionEnvironment());
		}
	}

	public static void sendInsightEvent(String itemToComplain, ContentLocker content, String errorDetail) {
		// Events are dropped unless a session is active, so calls made before createSession or
		// after cleanupSession send nothing.
		if (bEnableConviva && isCompatible() 
				&& ElrorixApplication.isConnected() && sessionId != -1 && content != null) {
			
			Map<String, Object> map = new HashMap<String, Object>();
			// With id "123", type MOVIE and name "X" this gives "[123] [ MOVIE] X", which has a
			// space after the second bracket that the createSession asset names lack.
			String assetName = "[" + content.getContentId() + "] [ " + content.getType() + "] " + content.getName();
			map.put("assetName", assetName);
			map.put("description", errorDetail);
			map.put("deviceModel", android.os.Build.MODEL);
			try {
				LivePass.sendEvent(itemToComplain, map);
			} catch (Exception ex) {
				ElrorixLogger.w("FlxDrm", "ConvivaHelper.sendInsightEvent", ex);
			}
		}
	}
	
	/**
	 * Checked in order, so a URL matching both tests gets "AKAMAI"; an empty URL or one matching
	 * neither gets "OTHER".
	 */
	private static String getCDNNameFromURL(String streamURL) {
		if (!StringHelper.isEmpty(streamURL) && streamURL.contains("widevine.akamai")) {
			return "AKAMAI";
		}
		else if (!StringHelper.isEmpty(streamURL) && (streamURL.contains("pdl.") || streamURL.contains("tdkr."))) {
			return "LEVEL3";
		}
		else {
			return "OTHER";
		}
	}
	
	/**
	 * Same flow as createSession, but with a fixed "TRAILER" content type and no LASP, quality,
	 * audio, rights or studio keys; the reporting CDN is always "OTHER".
	 */
	public static void createSessionForTrailerPlayback(AbstractVideoAssetContent trailer, String streamURL, Object streamer) {
		if (bEnableConviva && isCompatible() 
				&& ElrorixApplication.isConnected() && trailer != null) {
			HashMap<String, String> convivaHash = new HashMap<String, String>();

			convivaHash.put(CONVIVA_APP_NAME, "FV");
			convivaHash.put(CONVIVA_CONNECTION_TYPE, ElrorixApplication.getNetworkType());
			convivaHash.put(CONVIVA_CID, trailer.getContentId());
			convivaHash.put(CONVIVA_CONTENT_TYPE, "TRAILER");
			convivaHash.put(CONVIVA_DEVICE_MANUFACTURER, android.os.Build.MANUFACTURER);
			convivaHash.put(CONVIVA_DEVICE_MODEL, android.os.Build.MODEL);
			convivaHash.put(CONVIVA_DEVICE_PLATFORM, AbstractAnalytics.getDeviceType());
			// Case-insensitive suffix test: ".../clip.MP4" gives the plug-in provider, while an
			// empty URL or any other ending gives the native one.
			if (!StringHelper.isEmpty(streamURL) && streamURL.toLowerCase(Locale.US).endsWith(".mp4")) {
				convivaHash.put(CONVIVA_DRM_PROVIDER, "Widevine Android Plug-in");
			}
			else {
				convivaHash.put(CONVIVA_DRM_PROVIDER, "Widevine Android Native");
			}
			
			convivaHash.put(CONVIVA_PLAYER_VERSION, android.os.Build.VERSION.RELEASE);
			// These options tell LivePass that bitrate and pause state are reported by the caller;
			// reportPlayerPaused supplies the pause side.
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("externalBitrateReporting", true);
			options.put("explicitPlayerPaused", true);
			convivaHash.put(CONVIVA_SUBTITLE_LANG, "N/A");

			convivaHash.put(CONVIVA_PROTOCOL, "HTTP");

			// Adds the app version as "versionName(versionCode)", for example "2.1(45)"; if the
			// lookup throws, the key is left out and the session is still created.
			try {
				PackageManager manager = ElrorixApplication.getContext().getPackageManager();
				PackageInfo info;
				info = manager.getPackageInfo(ElrorixApplication.getContext().getPackageName(), 0);
				String versionTxt = info.versionName + "(" + info.versionCode + ")";
				convivaHash.put(CONVIVA_APP_VERSION, versionTxt);								
			} catch (Exception e) {
			}

			ConvivaContentInfo convivaMetadata = new ConvivaContentInfo(trailer.getFlxMovieId(), convivaHash);
			convivaMetadata.streamUrl = streamURL;
			convivaMetadata.defaultReportingCdnName = "OTHER";
			convivaMetadata.isLive = false;
			convivaMetadata.deviceType = "Mobile";
			convivaMetadata.playerName = "Elrorix Android Trailer Player";
			convivaMetadata.assetName = "[" + trailer.getFlxMovieId() + "] [" + trailer.getType().toString() + "] " + trailer.getName();
			convivaMetadata.viewerId = ElrorixApplication.getUserID();
			
			try {
				// If createSession throws, sessionId keeps whatever value it had before.
				sessionId = LivePass.createSession(streamer, convivaMetadata, options);
			} catch (Exception ex) {
				ElrorixLogger.w("FlxMain", "ConvivaHelper.createSession", ex);
			}
		}
		else if (trailer == null){
			GAnalytics.trackEvent("Player", "Attempt", "Content is null");
		}
	}
	
	public static void createSession(ContentLocker content, String streamURL,
			Object streamer, String lasp) {
		if (bEnableConviva && isCompatible() 
				&& ElrorixApplication.isConnected() && content != null) {
			HashMap<String, String> convivaHash = new HashMap<String, String>();

			convivaHash.put(CONVIVA_APP_NAME, "FV");
			convivaHash.put(CONVIVA_CONNECTION_TYPE, ElrorixApplication.getNetworkType());
			convivaHash.put(CONVIVA_CID, content.getContentId());
			convivaHash.put(CONVIVA_CONTENT_TYPE, content.getType().name());
			convivaHash.put(CONVIVA_DEVICE_MANUFACTURER, android.os.Build.MANUFACTURER);
			convivaHash.put(CONVIVA_DEVICE_MODEL, android.os.Build.MODEL);
			convivaHash.put(CONVIVA_DEVICE_PLATFORM, (TabletUtils.isTablet()) ? "Android Tablet" : "Android Mobile");
			if (!StringHelper.isEmpty(streamURL) && streamURL.toLowerCase(Locale.US).endsWith(".mp4")) {
				convivaHash.put(CONVIVA_DRM_PROVIDER, "Widevine Android Plug-in");
			}
			else {
				convivaHash.put(CONVIVA_DRM_PROVIDER, "Widevine Android Native");
			}
			// lasp must be non-null; this call sits outside any try block, so a null lasp throws
			// to the caller before a session is created.
			convivaHash.put(CONVIVA_LASP, lasp.toString());
			convivaHash.put(CONVIVA_PLAYER_VERSION, android.os.Build.VERSION.RELEASE);
			// The quality key is set only when a definition is selected; otherwise it is absent
			// from the map.
			if (content.getSelectedDefinition() != null) {
				convivaHash.put(CONVIVA_QUALITY, content.getSelectedDefinition().toString());			
			}
			convivaHash.put(CONVIVA_AUDIO_LANG, content.getSelectedAudio(false));
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("externalBitrateReporting", true);
			options.put("explicitPlayerPaused", true);
			// Reports the subtitle locale unless no subtitle is selected or the selection equals
			// the "off" entry, in which case "N/A" is sent.
			if (content.getSelectedSubtitle() != null 
					&& !content.getSelectedSubtitle().equals(ElrorixConfig.LanguageObj.getSubtitleOffObj())) {
				convivaHash.put(CONVIVA_SUBTITLE_LANG, content.getSelectedSubtitle().getLocale());							
			}
			else {
				convivaHash.put(CONVIVA_SUBTITLE_LANG, "N/A");
			}
			convivaHash.put(CONVIVA_RID, content.getRightsId());
			
			convivaHash.put(CONVIVA_PROTOCOL, "HTTP");
			
			convivaHash.put(CONVIVA_STUDIO, content.getStudio());
			
			try {
				PackageManager manager = ElrorixApplication.getContext().getPackageManager();
				PackageInfo info;
				info = manager.getPackageInfo(ElrorixApplication.getContext().getPackageName(), 0);
				String versionTxt = info.versionName + "(" + info.versionCode + ")";
				convivaHash.put(CONVIVA_APP_VERSION, versionTxt);								
			} catch (Exception e) {
			}


			ConvivaContentInfo convivaMetadata = new ConvivaContentInfo(content.getFlxMovieId(), convivaHash);
			convivaMetadata.streamUrl = streamURL;
			// Unlike the trailer path, the CDN label comes from the stream URL through
			// getCDNNameFromURL.
			convivaMetadata.defaultReportingCdnName = getCDNNameFromURL(convivaMetadata.streamUrl);
			convivaMetadata.isLive = false;
			convivaMetadata.deviceType = "Mobile";
			convivaMetadata.playerName = "Elrorix Android Player";
			convivaMetadata.assetName = "[" + content.getFlxMovieId() + "] [" + content.getType().toString() + "] " + content.getName();
			convivaMetadata.viewerId = ElrorixApplication.getUserID();
			
			try {
				sessionId = LivePass.createSession(streamer, convivaMetadata, options);
			} catch (Exception ex) {
				ElrorixLogger.w("FlxMain", "ConvivaHelper.createSession", ex);
			}
		}
		else if (content == null){
			GAnalytics.trackEvent("Player", "Attempt", "Content is null");
		}
	}
	
	/**
	 * Resets sessionId to -1 on every path, including disabled or offline, so a stale id never
	 * survives; LivePass.cleanupSession runs only when enabled, online and holding a session.
	 */
	public static void cleanupSession() {
		if (bEnableConviva && isCompatible() 
				&& ElrorixApplication.isConnected()) {
			try {
				if (sessionId != -1) {
					LivePass.cleanupSession(sessionId);					
				}
			} catch (Exception ex) {
				ElrorixLogger.w("FlxDrm", "ConvivaHelper.reportPlayerCleanup", ex);
			}
			sessionId = -1;
		}
		else {
			sessionId = -1;
		}
	}
	
	/**
	 * Pass true when playback pauses and false when it resumes; the call is skipped without an
	 * active session.
	 */
	public static void reportPlayerPaused(boolean pause) {
		if (bEnableConviva && isCompatible()
				&& ElrorixApplication.isConnected() && sessionId != -1) {
				try {
					LivePass.playerPaused(sessionId, pause);
				} catch (Exception ex) {
					ElrorixLogger.w("FlxDrm", "ConvivaHelper.reportPlayerPaused", ex);
				}
		}
	}
}
