/*
 * Serializable, Gson-bound description of one playable stream: URLs, DRM keys and tokens, bitrate
 * and profile strings. Its helpers classify the stream by bitrate profile, definition and LASP
 * value, and Stream uses isAdaptive, fileLocation and bitrate to choose among assets.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StreamAsset implements Serializable {

    private static final String BITRATE_FIXED = "fixed";
    private static final String BITRATE_ADAPTIVE = "adaptive";

    private static final String MEDIA_STREAMING = "STREAMING";
    private static final String MEDIA_DOWNLOAD = "DOWNLOAD";
    /**
     * Held fixed so Java serialization accepts previously stored instances; changing it makes them
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5025296252417181817L;

    @SerializedName("heartbeat_pollin_secs")
    public int heartbeatPollinSecs;

    public String profile;

    @SerializedName("stream_id")
    public String streamId;

    @SerializedName("playback_params")
    public String playbackParams;

    @SerializedName("ams_license_token")
    public String amsLicenseToken;

    @SerializedName("bitrate_profile")
    public String bitRateProfile;

    @SerializedName("file_location")
    public String fileLocation;

    @SerializedName("drm_ack_server_url")
    public String drmAckServerUrl;

    @SerializedName("heartbeat_url")
    public String heartbeatUrl;

    @SerializedName("drm_server_url")
    public String drmServerUrl;

    @SerializedName("dash_provider")
    public String dashProvider;

    @SerializedName("wv_device_id_key")
    public String deviceId;

    @SerializedName("wv_portal_key")
    public String portalKey;

    @SerializedName("dash_content_id")
    public String dashContentId;

    @SerializedName("media_transfer")
    public String mediaTransfer;

    @SerializedName("clas_content_id")
    public String clasContentId;

    public String drm;

    public String lasp;

    public int bitrate;

    /**
     * Parsed on each call from profile with the exact-match rules of
     * PhysicalAsset.Definition.parse.
     */
    public PhysicalAsset.Definition getProfile() {
        return PhysicalAsset.Definition.parse(profile);
    }

    /**
     * Any bitRateProfile other than exactly "adaptive" counts as downloadable, including null,
     * "fixed" or "Adaptive".
     */
    public boolean isDownloadable() {
        return !isAdaptive();
    }

    public boolean isAdaptive() {
        return BITRATE_ADAPTIVE.equals(bitRateProfile);
    }

    /**
     * Case-insensitive, so only letter case may differ from ContentLocker.Lasp.SONIC.toString(); a
     * null lasp gives false, and isWBLasp works the same way.
     */
    public boolean isSonicLasp() {
        return ContentLocker.Lasp.SONIC.toString().equalsIgnoreCase(lasp);
    }

    public boolean isWBLasp() {
        return ContentLocker.Lasp.WB.toString().equalsIgnoreCase(lasp);
    }

}
