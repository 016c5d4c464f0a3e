/*
 * Picks, caches and tears down the Widevine DRM back-ends. manager() lazily creates the plug-in
 * DrmManager and, on devices that pass isDeviceCompatibleWithWVM, the native DrmManagerHc, then
 * caches one of them as the PlaybackManager. logic() separately caches a PlaybackLogic (native or
 * plug-in) chosen by the same tests, and that logic reads rooting state back through manager().
 * Capability rests on a cached file probe for the native Widevine library, API level and device
 * properties. terminateDRMManagers releases both managers and clears the cached manager so the
 * next manager() call rebuilds it; logicInstance is kept.
 */
package net.elrorix.android.drm;

import android.app.Activity;
import android.os.Build;
import android.os.SystemProperties;

import java.io.File;
import java.util.Locale;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;

public class Drm {

	/**
	 * Firmware version that isSonyXperia compares Build.DISPLAY against.
	 */
	private static final String SONY_FIX_DOWNLOADMANAGER_FW_VERSION = "32.2.A.0.224";
	private static final String MODEL = android.os.Build.MODEL.toLowerCase(Locale.US);
    private static DrmManagerHc nativeDrmManager;
	private static DrmManager pluginDrmManager;
	private static PlaybackManager managerInstance;
	private static PlaybackLogic logicInstance;
	/**
	 * Tri-state cache: null means the library paths have not been probed yet.
	 */
	private static Boolean isNativeClientPresent;
	private static final String[] NATIVE_CLIENT_LOCATIONS = new String[] {
			"/vendor/lib/drm/libdrmwvmplugin.so",
			"/system/lib/drm/libdrmwvmplugin.so",
			"/system/vendor/lib/drm/libdrmwvmplugin.so" };
	/**
	 * Returns the playback manager, choosing the native Widevine manager
	 * when the device supports it and the plug-in manager otherwise.
	 */
	public static PlaybackManager manager() {
		// Built once; later calls return the cache until terminateDRMManagers clears it.
		if (managerInstance == null) {
			
			// Init Plugin
			getPluginDrmManager();
			if (nativeDrmManager == null && isDeviceCompatibleWithWVM()) {	
				nativeDrmManager = new DrmManagerHc();
				nativeDrmManager.initializeDRM(ElrorixApplication.getContext());
			}
			
			// Google TV always uses WV Native
			if (Properties.instance().isGoogleTv()) {
				managerInstance = nativeDrmManager;
			} else if (isDeviceCompatibleWithWVM()) {
				managerInstance = nativeDrmManager;
			} else {
				managerInstance = pluginDrmManager;
			}			
		}
		return managerInstance;
	}

	/**
	 * Returns null on the x86 ABI or when constructing or initialising the plug-in throws.
	 */
	public static DrmManager getPluginDrmManager() {
		DrmManager output = null;
		if (!Build.CPU_ABI.equals("x86")) {
			try {
				if (pluginDrmManager == null) {
					pluginDrmManager = new DrmManager();
					pluginDrmManager
							.initializeDRM(ElrorixApplication.getContext());
				}
				output = pluginDrmManager;
			} catch (Exception e) {
			}
		}
		return output;
	}

	public static void initDrmManagers() {
		Drm.manager();
		Drm.getPluginDrmManager();
	}
	
	/**
	 * Clearing managerInstance forces the next manager() call to rebuild both managers from
	 * scratch.
	 */
	public static void terminateDRMManagers() {
		if (pluginDrmManager != null) {
			pluginDrmManager.terminateDRM();
			pluginDrmManager = null;
		}
		if (nativeDrmManager != null) {
			nativeDrmManager.terminateDRM();
			nativeDrmManager = null;
		}
		managerInstance = null;
	}
	
	public static void playMovie(Activity activity,
			ContentLocker right, PhysicalAsset.Definition standard,
			String audio_lang, String subtitle_lang) {

		boolean isMovieDownloadInProgress = DownloadHelper
				.isMovieDownloadInProgress(right);
		boolean isDownloaded = DownloadHelper.isDownloaded(right);

		// Local playback needs a finished download with no download still in progress.
		boolean isLocalPlayback = (!isMovieDownloadInProgress)
				&& isDownloaded == true;
		if (manager() == null) {
			return;
		}
		if (isLocalPlayback) {
			manager().playMovie(activity, right, standard,
					audio_lang, subtitle_lang);
		} else {
			manager().playMovie(activity, right, standard,
					audio_lang, subtitle_lang);
		}
	}
	
	/**
	 * Entry point to determine WVM capability
	 */
	public static PlaybackLogic logic() {
		// Cached once and not reset by terminateDRMManagers.
		if (logicInstance == null) {
			if (Properties.instance().isGoogleTv())			
				logicInstance = new WvNativePlaybackLogic();
			else {
				// Defaults to Plugin
				logicInstance = (Drm.isDeviceCompatibleWithWVM()) ? new WvNativePlaybackLogic()
						: new WvLibPlaybackLogic();
			}
		}
		return logicInstance;
	}

	
	/**
	 * Checks once whether the native Widevine DRM plug-in library is present
	 * on the device; always false when the Android version supports native DRM.
	 */
	private static boolean isNativeHCDRMEnabled() {
		// On versions with native DRM support this returns false without probing and overwrites
		// any earlier cached result.
		if (ElrorixApplication.isAndroidVersionSupportNativeDrm()) {
			isNativeClientPresent = false;
		} else if (isNativeClientPresent == null) {
			// The first existing path wins, and the result is cached so the file system is probed
			// at most once.
			for (final String path : NATIVE_CLIENT_LOCATIONS) {
				final File nativeClientFile = new File(path);
				if (nativeClientFile.exists()) {
					ElrorixLogger.d("FlxDrm", "Drm.isNativeClientPresent found " + path);
					isNativeClientPresent = true;
					break;
				}
			}
			if (isNativeClientPresent == null) {
				ElrorixLogger.d("FlxDrm", "Drm.isNativeClientPresent not found");
				isNativeClientPresent = false;
			}
		}
		return isNativeClientPresent;
	}

	public static String getPluginDRMServerKey() {
		return "WVDRMServer";
	}
	
	public static String getNativeDRMServerKey() {
		return "WVDRMServerKey";
	}


	/**
	 * Needs both the native library and API level 13 or higher.
	 */
	public static boolean isDeviceCompatibleWithWVM() {
		return isNativeHCDRMEnabled() && F.API_LEVEL >= 13;
	}
	
	/**
	 * Determines if the device should download WVM content
	 * @return true if compatible
	 */
	public static boolean shouldDeviceDownloadWVM() {
		return isDeviceCompatibleWithWVM() && !isSonyBelowJellyBean();
	}

	/**
	 * True for Sony devices at API level 18 or below
	 */
	public static boolean isSonyBelowJellyBean() {
		return F.API_LEVEL <= 18 && android.os.Build.MANUFACTURER.toLowerCase(Locale.US).equals("sony");
	}
	
	public static void deleteAllLicenses() {
		if (nativeDrmManager != null) {
			nativeDrmManager.removeAllRights();
		}
		if (Drm.getPluginDrmManager() != null) {
			Drm.getPluginDrmManager().deleteAssetDB();	
		}
	}
	
	/**
	 * Checks a Sony device's firmware version against SONY_FIX_DOWNLOADMANAGER_FW_VERSION.
	 * @return true for Sony devices whose firmware version compares at or above it
	 */
	public static boolean isSonyXperia() {
		boolean issue = false;
		String deviceMFG = Build.MANUFACTURER.toLowerCase(Locale.US) ;
		if (deviceMFG.equals("sony")) {

			String fw = Build.DISPLAY;
			if (StringHelper.compareVersionStrings(
					SONY_FIX_DOWNLOADMANAGER_FW_VERSION, fw) <= 0) {
				issue = true;
			}
		}
		return issue;
	}
	
	public static boolean isUsingNuplayer() {
		// Treats a missing property as false, so NuPlayer is assumed unless the property is
		// explicitly true.
		return !SystemProperties.getBoolean("persist.sys.media.use-awesome", false);		
	}

	/**
	 * Base class for all device or software capabilities, so long as 
	 * they can be determined statically.
	 */
	private static abstract class BasePlaybackLogic implements PlaybackLogic {
		private boolean isStreamUnsupported;
		private boolean isNonWifiStreamUnsupported;
		@Override
		public boolean isAssetPlayable(ContentLocker right) {
			// Playable when the right is active and either streamable on a streaming-capable
			// device, or a downloaded non-season item on a download-capable device.
			return right.isActive() && ((right.getCan_stream() && isDeviceStreamingCompatible())
					|| (isDeviceDownloadCompatible() && !right.isSeason() && DownloadHelper.isDownloaded(right)));
		}
		
		@Override
		public boolean isAssetDownloadable(ContentLocker right) {
			// Rentals are never downloadable, whatever the device supports.
			return right.isActive() && ((!(right.isRental()) && (right.getCan_download()) && (isDeviceDownloadCompatible())));
		}
		
		@Override
		public boolean isDeviceStreamBlacklisted() {
			return this.isStreamUnsupported;
		}
		
		
		@Override
		public boolean isDeviceNonWifiStreamBlacklisted() {
			return this.isNonWifiStreamUnsupported;
		}
		
		@Override
		public void setDeviceStreamBlacklisted(boolean flag) {
			// OR-assignment makes the flag sticky: once true, passing false cannot clear it.
			this.isStreamUnsupported |= flag;
		}
		
		
		@Override
		public void setDeviceNonWifiStreamBlacklisted(boolean flag) {
			this.isNonWifiStreamUnsupported |= flag;
		}
		
	}
	
	/**
	 * Playback logic for the Widevine plug-in library.
	 */
	private static class WvLibPlaybackLogic extends BasePlaybackLogic {

		@Override
		public boolean isDeviceStreamingCompatible() {
			// A null manager is treated as not rooted, so compatibility then depends only on the
			// build number.
			return ElrorixApplication.getAndroidBuildInt() >= 5
					&& (Drm.manager() == null || !Drm.manager().isRooted());
		}
		
		@Override
		public boolean isDeviceDownloadCompatible() {
			return ElrorixApplication.getAndroidBuildInt() >= 9 
					&& (Drm.manager() == null || !Drm.manager().isRooted());
		}
		
		@Override
		public boolean isNativeWv() {
			return false;
		}
	}

	/**
	 * Playback logic for native Widevine.
	 */
	private static class WvNativePlaybackLogic extends BasePlaybackLogic {

		@Override
		public boolean isDeviceStreamingCompatible() {
			// Needs build 12 or higher, and honeycomb tablets need at least 13.
			return ElrorixApplication.getAndroidBuildInt() >= 12
					&& (!(Properties.instance().isHoneycombTablet()) || ElrorixApplication
							.getAndroidBuildInt() >= 13);
		}

		@Override
		public boolean isDeviceDownloadCompatible() {
			return ElrorixApplication.getAndroidBuildInt() >= 9
					&& !Drm.manager().isRooted();
		}
		
		@Override
		public boolean isNativeWv() {
			return true;
		}
	}

}
