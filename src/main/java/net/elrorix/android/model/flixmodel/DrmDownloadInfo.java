/*
 * Holds, immutably, the values one DRM download needs: rights and download ids, download URI,
 * lasp, DRM server URL, device id, portal key and profile. All are set once in the constructor and
 * only read back through getters.
 */
package net.elrorix.android.model.flixmodel;

import net.elrorix.android.util.utils.StringHelper;

public class DrmDownloadInfo extends ElrorixData {

	private final String rightsId;
	private final String downloadUri;
	private final ContentLocker.Lasp lasp;
	private final String drmServerUrl;
	private final String deviceId;
	private final String downloadId;
	private final String portalKey;
	private final PhysicalAsset.Definition profile;

	public DrmDownloadInfo(String rightsId, String downloadUri, ContentLocker.Lasp lasp,
			String drmServerUrl, String deviceId, String downloadId,
			String portalKey, PhysicalAsset.Definition profile) {
		this.rightsId = rightsId;
		this.downloadUri = downloadUri;
		this.lasp = lasp;
		this.drmServerUrl = drmServerUrl;
		this.deviceId = deviceId;
		this.downloadId = downloadId;
		this.portalKey = portalKey;
		this.profile = profile;
	}

	public boolean isMigratedFromDC2() {
		// True only when both the portal key and the DRM server URL count as empty to
		// StringHelper.isEmpty. Setting either one makes it false.
		return StringHelper.isEmpty(portalKey)
				&& StringHelper.isEmpty(drmServerUrl);
	}

	public String getRightsId() {
		return rightsId;
	}

	public String getDownloadUri() {
		return downloadUri;
	}

	public ContentLocker.Lasp getLasp() {
		return lasp;
	}

	public String getDrmServerUrl() {
		return drmServerUrl;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public String getPortalKey() {
		return portalKey;
	}

	public PhysicalAsset.Definition getProfile() {
		return profile;
	}

}
