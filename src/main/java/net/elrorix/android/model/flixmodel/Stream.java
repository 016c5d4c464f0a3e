/*
 * Picks which StreamAsset to play for a requested DRM framework and filters closed captions by
 * type. For two or more assets, getAppropiateStreamAsset splits streamAssetList once into
 * adaptive, fixed and .wvm lists held in package-private fields, and isAssetComputed records that
 * the split is done. Later calls reuse those lists, so changes to streamAssetList afterwards are
 * not seen. Within the chosen list the highest bitrate wins.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Stream  {

    static final String WEBVTT_TYPE = "WEBVTT";

    @SerializedName("stream_asset_list")
    public List<StreamAsset> streamAssetList;
    public String cid;

    @SerializedName("rights_id")
    public String rightsId;

    @SerializedName("has_rental_clock_ticked")
    public boolean hasRentalClockStarted;

    @SerializedName("expiration_time")
    public String expirationDate;

    @SerializedName("last_watched")
    public Date lastWatched;

    @SerializedName("media_profile")
    public String mediaProfile;

    /**
     * Starts at -1 and keeps that value when nothing sets it.
     */
    @SerializedName("play_position")
    public int playPosition = -1;

    @SerializedName("available_closed_captions_list")
    public List<ContentLocker.ContentSubtitle> subtitleList;

    public String rmhPassId;

    boolean isAssetComputed = false;

    List<StreamAsset> adaptiveAssets = new ArrayList<StreamAsset>();
    List<StreamAsset> fixedAssets = new ArrayList<StreamAsset>();
    List<StreamAsset> wvmAssets = new ArrayList<StreamAsset>();

    /**
     * A null or empty list gives null, and a single asset is returned as-is for any framework.
     * Otherwise "ODF" takes the highest-bitrate adaptive asset, else the highest .wvm asset; any
     * other value, null included, takes the highest-bitrate non-adaptive asset. Example: A
     * adaptive 3000, B fixed 1500 ending ".wvm", C fixed 800 gives A for "ODF" and B otherwise;
     * without A, "ODF" also gives B. NoRequestedDRMException is thrown when the group needed is
     * empty.
     */
    public StreamAsset getAppropiateStreamAsset(String requestedDRMFramework) throws NoRequestedDRMException {
        if (!isAssetComputed) {
            if (streamAssetList != null && streamAssetList.size() > 0) {
                if (streamAssetList.size() == 1) {
                    return streamAssetList.get(0);
                }

                isAssetComputed = true;
                for (StreamAsset asset : streamAssetList) {
                    if (asset.isAdaptive()) {
                        adaptiveAssets.add(asset);
                    } else {
                        fixedAssets.add(asset);
                    }

                    // Case-sensitive suffix test, independent of the adaptive check, so one asset
                    // can sit in two lists.
                    if (asset.fileLocation.endsWith(".wvm")) {
                        wvmAssets.add(asset);
                    }

                }
            } else {
                return null;
            }
        }

        StreamAsset asset = null;
        if ("ODF".equals(requestedDRMFramework)) {
            if (!adaptiveAssets.isEmpty()) {
                asset = getHighestBitRateFromList(adaptiveAssets);
            } else if (!wvmAssets.isEmpty()) {
                asset = getHighestBitRateFromList(wvmAssets);
            } else {
                throw new NoRequestedDRMException();
            }
        } else {
            if (!fixedAssets.isEmpty()) {
                asset = getHighestBitRateFromList(fixedAssets);
            } else {
                throw new NoRequestedDRMException();
            }

        }

        return asset;
    }

    /**
     * Strict greater-than keeps the earliest asset on ties: bitrates 2000, 3000, 3000 return the
     * first 3000. A null or empty list gives null.
     */
    private StreamAsset getHighestBitRateFromList(List<StreamAsset> assets) {
        StreamAsset retVal = null;
        if (assets != null && assets.size() > 0) {
            for (StreamAsset asset : assets) {
                if (retVal == null) {
                    retVal = asset;
                } else if (asset.bitrate > retVal.bitrate) {
                    retVal = asset;
                }
            }
        }

        return retVal;
    }

    private StreamAsset getLowestBitRateFromList(List<StreamAsset> assets) {
        StreamAsset retVal = null;
        if (assets != null && assets.size() > 0) {
            for (StreamAsset asset : assets) {
                if (retVal == null) {
                    retVal = asset;
                } else if (asset.bitrate < retVal.bitrate) {
                    retVal = asset;
                }
            }
        }

        return retVal;
    }

    public static class NoRequestedDRMException extends Exception {

    }

    /**
     * Builds a new list on each call holding only subtitles whose type equals "WEBVTT" exactly;
     * gives an empty list, not null, when subtitleList is null or nothing matches.
     */
    public List<ContentLocker.ContentSubtitle> getWebVTTSubtitles() {
        List<ContentLocker.ContentSubtitle> webvtts = new ArrayList<ContentLocker.ContentSubtitle>();

        if (subtitleList != null && subtitleList.size() > 0) {
            for (ContentLocker.ContentSubtitle subtitle : subtitleList) {
                if (WEBVTT_TYPE.equals(subtitle.getSubtitleType())) {
                    webvtts.add(subtitle);
                }
            }
        }
        return webvtts;
    }

}
