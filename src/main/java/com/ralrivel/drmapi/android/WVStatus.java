/*
 * Status codes shared by the DRM API and the engine. A status crosses to the engine as its
 * ordinal, so the order of the constants is the numbering both sides rely on.
 */
package com.ralrivel.drmapi.android;

/**
 * Result of a DRM call or event. The engine reports a status as its code, which is the ordinal.
 */
public enum WVStatus
{
	OK, NotInitialized, AlreadyInitialized, CantConnectToMediaServer, BadMedia, CantConnectToDrmServer,
	NotLicensed, LicenseDenied, LostConnection, LicenseExpired, AssetExpired, NotLicensedByRegion,
	LicenseRequestLimitReached, BadURL, FileNotPresent, NotRegistered, AlreadyRegistered, NotPlaying,
	AlreadyPlaying, FileSystemError, AssetDBWasCorrupted, MandatorySettingAbsent, SystemCallError,
	OutOfMemoryError, TamperDetected, PendingServerNotification, HardwareIDAbsent, OutOfRange,
	HeartbeatError, ClockTamperDetected;

	/**
	 * An unknown code is a SystemCallError, never OK.
	 */
	public static WVStatus fromCode(int code)
	{
		WVStatus[] all = values();
		// For example, code 6 gives NotLicensed, while -1 or any code of 30 and above gives
		// SystemCallError.
		return code >= 0 && code < all.length ? all[code] : SystemCallError;
	}

	public static WVStatus fromValue(int value)
	{
		// Same mapping as fromCode.
		return fromCode(value);
	}
}
