/*
 * Holds device facts read once when the class loads, and picks server base URLs by the current
 * environment. Each URL getter switches on the environment. LOCAL_MODE goes to the local server,
 * and DEV and QA go to their configured URLs. Every other mode, UNDEFINITED included, gets
 * production.
 */
package net.elrorix.android.util.utils;

import android.os.Build;

import java.util.Locale;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;

/**
 * Device constants and the server base URLs of the current APP_ENVIRONMENT_MODE. In LOCAL_MODE
 * every base is the one local server: the PREFS_LOCAL_SERVER_URL setting, else
 * R.string.local_server_url.
 */
public final class F {

	public static final int API_LEVEL = Build.VERSION.SDK_INT;
	public static final String ANDROID_VERSION = Build.VERSION.RELEASE;
	/**
	 * Lowercased with Locale.US so that comparisons don't depend on the device locale; empty when
	 * Build reports null.
	 */
	public static final String MANUFACTURER = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
	/** Client type sent to the server at login and in the DRM device id. */
	public static final String CLIENT_TYPE_RESULT = "android";

	private static final String CLOUDFRONT_BASE_URL = "https://cdn.service.example";

	private F() {
	}

	public static String getBaseURL() {
		// The environment is read on every call, so a change made by an env deep link takes effect
		// on the next request.
		switch (ElrorixApplication.getAppEnvironment()) {
			case LOCAL_MODE:
				return getLocalServerUrl();
			case DEV_MODE:
				return ElrorixApplication.getDevApiUrl();
			case QA_MODE:
				return ElrorixApplication.getStagingApiUrl();
			default:
				return ElrorixApplication.getProdApiUrl();
		}
	}

	public static String getWebViewBaseUrl() {
		switch (ElrorixApplication.getAppEnvironment()) {
			case LOCAL_MODE:
				return getLocalServerUrl();
			case DEV_MODE:
				return ElrorixApplication.getDevWebUrl();
			case QA_MODE:
				return ElrorixApplication.getStagingWebUrl();
			default:
				return ElrorixApplication.getProdWebUrl();
		}
	}

	public static String getWebHelpBaseUrl() {
		switch (ElrorixApplication.getAppEnvironment()) {
			case LOCAL_MODE:
				return getLocalServerUrl();
			case DEV_MODE:
				return ElrorixApplication.getDevHelpUrl();
			case QA_MODE:
				return ElrorixApplication.getStagingHelpUrl();
			default:
				return ElrorixApplication.getProdHelpUrl();
		}
	}

	/**
	 * Where config.json, the device blacklist and the translation tables are served.
	 */
	public static String getCloudFrontBaseUrl() {
		// Only local mode is redirected; every other environment, production included, uses the
		// one fixed content host.
		if (ElrorixApplication.getAppEnvironment() == APP_ENVIRONMENT_MODE.LOCAL_MODE) {
			return getLocalServerUrl();
		}
		return CLOUDFRONT_BASE_URL;
	}

	private static String getLocalServerUrl() {
		String url = ElrorixApplication.getLocalServerSite();
		// An empty or unset setting falls back to the resource string, which needs the application
		// context.
		if (StringHelper.isEmpty(url)) {
			url = ElrorixApplication.getContext().getString(R.string.local_server_url);
		}
		return url;
	}
}
