package net.elrorix.android.drm;

/*
 * Generic structures for keys, freetext name are just for clarity
 */
public final class DRMSettings {
	/**
	 * Plain public fields with no defaults. Each stays null until assigned.
	 */
	public String WVPortalKey;
	public String WVDeviceIDKey;
	public String WVMimeType;
	public String WVDRMServerKey;
	public String WVAssetURIKey;
	public String WVCAUserDataKey;
}
