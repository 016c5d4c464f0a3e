/*
 * A process-wide singleton that holds device-type flags and per-session UI state. identifyDevice
 * must run with a Context before the codepath and splash queries, since every device flag reads
 * false until then. Screen density and size are computed lazily and cached in Boolean fields,
 * where null means not yet computed. reset restores the session state: splash visibility, the
 * deep-link and low-bitrate flags, and a visit type handed over through ObjectHolder.
 */
package net.elrorix.android.util.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.Drm;

public class Properties {
	/**
	 * Singleton
	 */
	private static final Properties INSTANCE = new Properties();
	public static Properties instance() {
		return INSTANCE;
	}
	
	public static enum VisitType {
		INSTALL,
		UPGRADE,
		SESSION
	}
	
	private boolean isDeviceIdentified;
	private boolean isGtvIdentified;
	private boolean isHoneycombTabletIdentified;
	private boolean isHoneycombTablet;
	private boolean isGtv;
	private boolean isKindleFire;
	private boolean isNookTablet;
	private boolean isOuya;
	private boolean isCoriander;
	private Boolean isAtLeastHdpi;
	private Boolean isScreenXlarge;
	private Boolean isScreenLarge;
	private boolean shouldShowSplash;
	private boolean hasUserSessionExpired;
	private boolean isMskFinishedDeepLinkInitiated;	
	private boolean shouldUseLowBitrateForTrailer;
	private VisitType visitType;
	
	private Properties() {
	}
	
	public void identifyDevice(Context context) {
		// The guard makes detection run once per process, so later calls with another Context
		// change nothing.
		if (!isDeviceIdentified) {
			isGtv = VersionedDeviceDetector.identifyGtv(context.getResources(), context.getPackageManager());
			isKindleFire = isKindleFire();
			isNookTablet = isNookTablet();		
			// Lowercasing with Locale.US keeps the prefix match independent of the device's
			// default locale.
			isOuya = (Build.MODEL.toLowerCase(Locale.US).startsWith("ouya"));
			isCoriander = isCoriander();
			isHoneycombTablet = VersionedDeviceDetector.identifyHcTablet(context.getResources());
			isHoneycombTabletIdentified = true;
			
			isDeviceIdentified = true;
		}
	}
	
	private static boolean isKindleFire() {
		final String model = Build.MODEL;

		// Any one of these substrings in Build.MODEL marks the device, e.g. a model "KFTT"
		// matches.
		return (
			model.contains("Kindle") ||
			model.contains("KFOT") ||
			model.contains("KFTT") ||
			model.contains("KFJWA") ||
			model.contains("KFJWI") ||
			model.contains("KFSOWI") ||
			model.contains("KFTHWA") ||
			model.contains("KFTHWI") ||
			model.contains("KFAPWA") ||
			model.contains("KFAPWI")
			);
	}

	private static boolean isNookTablet() {
		final String model = Build.MODEL;

		return (
			model.contains("BNTV") ||
			model.contains("BNRV") ||
			model.toLowerCase(Locale.US).contains("nook")
		);
	}
	
	public boolean isGoogleTvCodepath() {
		// Any of the three TV-like flags sends the app down the Google TV codepath.
		return (isGtv || isOuya || isCoriander);
	}
	
	public boolean isPhoneCodepath() {
		// Phone is the fallback. Before identifyDevice all flags are false, so this returns true.
		return (!isGoogleTvCodepath() && !isHoneycombTabletCodepath());
	}
	
	public boolean isHoneycombTabletCodepath() {
		// A device flagged as both Google TV and Honeycomb tablet is treated as TV only.
		return (!isGtv && isHoneycombTablet);
	}

	private static boolean isCoriander() {
		final String model = Build.MODEL;

		return (
			model.contains("AFTB") || 
			model.toLowerCase(Locale.US).contains("bueller")
		);
	}
	
	public boolean isHoneycombTablet() {
		return (isHoneycombTablet && !isGtv);
	}
	
	public boolean isGoogleTv() {
		return isGtv;
	}
	
	public boolean isTelephonySupported() {
		// When F.API_LEVEL is below 5, telephony is assumed present. Otherwise PackageManager is
		// asked for FEATURE_TELEPHONY on every call, without caching.
		if (F.API_LEVEL < 5) {
			return true;
		} else {
			return new EclairTelephonyDetector().isTelephonySupported();
		}
	}
	
	/**
	 * @return whether the device screen density is at least HDPI.
	 */
	public boolean isAtLeastHdpi() {
		// The first call reads the application context's resources and stores the answer. Later
		// calls return the cached value. The two screen-size getters below work the same way.
		if (isAtLeastHdpi == null) {
			isAtLeastHdpi = VersionedDeviceDetector.isAtLeastHdpi(ElrorixApplication.getContext().getResources());
		}
		return isAtLeastHdpi;
	}
	
	/**
	 * @return whether the device screen size is Xlarge.
	 */
	public boolean isScreenXlarge() {
		if (isScreenXlarge == null) {
			isScreenXlarge = VersionedDeviceDetector.isScreenXlarge(ElrorixApplication.getContext().getResources());
		}
		return isScreenXlarge;
	}
	
	/**
	 * @return whether the device screen size is Large.
	 */
	public boolean isScreenLarge() {
		if (isScreenLarge == null) {
			isScreenLarge = VersionedDeviceDetector.isScreenLarge(ElrorixApplication.getContext().getResources());
		}
		return isScreenLarge;
	}
	
	public boolean shouldShowSplash() {
		return shouldShowSplash;
	}
	
	public void splashShown() {
		ElrorixLogger.i(Tags.TAG, "Splash shown");
		// Showing and removing the splash both clear the flag, so the splash is wanted again only
		// after reset.
		shouldShowSplash = false;
	}
	
	public void splashRemoved() {
		ElrorixLogger.i(Tags.TAG, "Splash removed");
		shouldShowSplash = false;
	}
	
	private void resetSplash() {
		// The splash is wanted only on devices that are neither Honeycomb tablet nor Google TV.
		// Before identifyDevice both flags are false, so it would be shown.
		shouldShowSplash = !isHoneycombTablet && !isGtv;
	}
	
	public boolean isMskEnabled() {
		// Either admin or MSK enablement is enough, but the device must also pass the Drm
		// streaming check.
		return (ElrorixApplication.isAdminEnabled() || ElrorixApplication.isMskEnabled()) && Drm.logic().isDeviceStreamingCompatible();
	}
	
	/**
	 * @return hasUserSessionExpired
	 */
	public boolean hasUserSessionExpired() {
		// Read-and-clear: the first call after setUserSessionExpired returns true, and later calls
		// return false until it is set again.
		boolean result = hasUserSessionExpired;
		hasUserSessionExpired = false;
		return result;
	}
	
	/**
	 * Set hasUserSessionExpired
	 */
	public void setUserSessionExpired() {
		hasUserSessionExpired = true;
	}
	
	/**
	 * @return isMskFinishedDeepLinkInitiated
	 */
	public boolean isMskFinishedDeepLinkInitiated() {
		return isMskFinishedDeepLinkInitiated;
	}
	
	/**
	 * set isMskFinishedDeepLinkInitiated
	 */
	public void setMskFinishedDeepLinkInitiated() {
		isMskFinishedDeepLinkInitiated = true;
	}
	
	public boolean shouldUseLowBitrateForTrailer() {
		return shouldUseLowBitrateForTrailer;
	}
	
	public void setUseLowBitrateForTrailer() {
		shouldUseLowBitrateForTrailer = true;
	}
	
	public String getVisitType() {
		// Gives "" when no reset has run yet, otherwise the lowercase enum name, e.g. UPGRADE
		// gives "upgrade".
		return (visitType == null) ? "" : visitType.name().toLowerCase();
	}
	
	private void resetVisitType() {
		// The value is looked up in ObjectHolder under the enum's fully qualified class name. A
		// missing value or one of another type yields SESSION.
		String vArg = VisitType.class.getName();
		Object v = ObjectHolder.instance().remove(vArg);
		if (v != null && v instanceof VisitType) {
			visitType = (VisitType)v;
		} else {
			visitType = VisitType.SESSION;
		}
	}
	
	public void reset() {
		resetSplash();
		isMskFinishedDeepLinkInitiated = false;
		resetVisitType();
		shouldUseLowBitrateForTrailer = false;
	}
	
	
	private static class EclairTelephonyDetector {
		private boolean isTelephonySupported() {
			return (ElrorixApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
		}
	}
}
