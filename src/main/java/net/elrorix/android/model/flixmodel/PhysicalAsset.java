/*
 * Record whose cid, audio, standard, DRM framework and LASP encoding version are set only by its
 * constructor, with Definition turning a profile string into HD, SD or NONE.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

public class PhysicalAsset extends ElrorixData {

    public enum Definition {
        HD, SD, NONE;

        /**
         * Exact, case-sensitive match: "HD" gives HD, "SD" gives SD, and "hd", null or anything
         * else gives NONE.
         */
        public static Definition parse(String profile) {
            return HD.toString().equals(profile) ? HD : SD.toString().equals(profile) ? SD : NONE;
        }
    }

    private String cid;

    private String audio, standard;

    @SerializedName("android_drm_framework")
    private String drmFramework;

    @SerializedName("lasp_encoding_version")
    private String laspEncodingVersion;

    public PhysicalAsset(String cid, String audio, String standard, String drmFramework, String laspEncodingVersion) {
        this.cid = cid;
        this.audio = audio;
        this.standard = standard;
        this.drmFramework = drmFramework;
        this.laspEncodingVersion = laspEncodingVersion;
    }

    public String getAudio() {
        return audio;
    }

    /**
     * True only for the exact string "V1"; null or "v1" gives false.
     */
    public boolean isV1() {
        return "V1".equals(laspEncodingVersion);
    }

    public String getStandard() {
        return standard;
    }

    public String getCid() {
        return cid;
    }
}
