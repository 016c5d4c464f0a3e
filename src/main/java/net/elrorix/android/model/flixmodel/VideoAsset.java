/*
 * Describes one video asset read from JSON through Gson field names, with a type, sub type,
 * thumbnail and URL, and classifies it as a phone or tablet variant by substring match. getType
 * falls back to TRAILER when no type is set, and equality compares all four fields null-safely.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import net.elrorix.android.util.utils.StringHelper;

public class VideoAsset extends ElrorixData {
    public static final String PHONE_TYPE = "IPHONE";
    public static final String CAST_TYPE = "HIGH";
    public static final String WIFI_TYPE = "WIFI";
    public static final String DEFAULT_ASSET_TYPE = "TRAILER";

    @SerializedName("video_asset_type")
    private final String videoAssetType;

    @SerializedName("video_asset_sub_type")
    private final String videoAssetSubType;

    @SerializedName("thumbnail")
    private final String thumbnail;

    @SerializedName("url")
    private final String assetURL;

    public VideoAsset(String videoAssetType, String videoAssetSubType, String assetURL, String thumbnail) {
        this.videoAssetType = videoAssetType;
        this.videoAssetSubType = videoAssetSubType;
        this.thumbnail = thumbnail;
        this.assetURL = assetURL;
    }

    public boolean isPhoneVideoType() {
        // Matches if IPHONE appears anywhere in either the type or the sub type, case-sensitively;
        // null fields simply do not match.
        return (videoAssetType != null && videoAssetType.contains(PHONE_TYPE)) ||
                (videoAssetSubType != null && videoAssetSubType.contains(PHONE_TYPE));
    }

    public boolean isTabletVideoType() {
        // Same rule as the phone check, keyed on WIFI; an asset whose strings contain both is both
        // a phone and a tablet type.
        return (videoAssetType != null && videoAssetType.contains(WIFI_TYPE)) ||
                (videoAssetSubType != null && videoAssetSubType.contains(WIFI_TYPE));
    }

    public String getAssetURL() {
        return assetURL;
    }

    public String getThumbnailURL() {
        return thumbnail;
    }

    public String getType() {
        // Both null and empty types give TRAILER; getSubType has no such fallback.
        return !StringHelper.isEmpty(videoAssetType) ? videoAssetType : DEFAULT_ASSET_TYPE;
    }

    public String getSubType() {
        return videoAssetSubType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if(obj != null && obj instanceof VideoAsset) {
            VideoAsset video = (VideoAsset)obj;
            // assets are equal when type, sub type, thumbnail and url all match
            if(fieldEquals(this.videoAssetType, video.videoAssetType)
                && fieldEquals(this.videoAssetSubType, video.videoAssetSubType)
                && fieldEquals(this.thumbnail, video.thumbnail)
                && fieldEquals(this.assetURL, video.assetURL)) {
                equal = true;
            }
        }
        return equal;
    }

    private static boolean fieldEquals(String a, String b) {
        // Two nulls compare equal; a null and a non-null value do not.
        return a == null ? b == null : a.equals(b);
    }
}
