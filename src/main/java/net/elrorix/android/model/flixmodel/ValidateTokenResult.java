/*
 * Holds the parsed answer to a token validation: the offer's name, assets, type, geo-IP flag,
 * distribution countries, provider, consent key, synopsis, release date and the raw JSON it came
 * from. The constructor copies the asset and country lists. getBiggestPosterURL picks a poster
 * from the assets, and isCurrent compares the release date with server or device time.
 */
package net.elrorix.android.model.flixmodel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.elrorix.android.util.utils.StringHelper;

public final class ValidateTokenResult {
    private final String name;
    private final List<Asset> assetList;
    private final String offerType;
    private final boolean geoIpCheck; // if true, application should perform ip check
    public final String guid;
    public final Date offerReleaseDate;
    private final ArrayList<String> distributionCountryList;
    private final String contentProvider;
    private final String userConsentKey;
    private final String synopsis;
    private final String jsonResponse;

    public enum OfferType {
        DC, DC_UV
    }

    public ValidateTokenResult(String guid, String name, List<Asset> assetList, String offerType, boolean geoIpCheck, List<String> distributionCountryList, String cp,
                               String userConsentKey, String synopsis, Date releaseDate, String jsonResponse) {
        this.name = name;
        // Because both lists are copied here, the constructor throws NullPointerException if
        // either list is null.
        this.assetList = new ArrayList<Asset>(assetList);
        this.offerType = offerType;
        this.geoIpCheck = geoIpCheck;
        this.distributionCountryList = new ArrayList<String>(distributionCountryList);
        this.contentProvider = cp;
        this.userConsentKey = userConsentKey;
        this.synopsis = StringHelper.decodeApostophe(synopsis);
        this.jsonResponse = jsonResponse;
        this.guid = guid;
        this.offerReleaseDate = releaseDate;
    }

    public String getName() {
        return name;
    }

    public List<Asset> getAssetList() {
        // Returns a fresh copy on each call, unlike getDistributionCountryList, which hands out
        // the stored list.
        return new ArrayList<Asset>(assetList);
    }

    public String getOfferType() {
        return offerType;
    }

    public boolean isGeoIpCheck() {
        return geoIpCheck;
    }

    public ArrayList<String> getDistributionCountryList() {
        return distributionCountryList;
    }

    public String getContentProvider() {
        return contentProvider;
    }

    public String getUserConsentKey() {
        return userConsentKey;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getBiggestPosterURL() {
        String largePoster = null;
        String mediumPoster = null;
        String smallPoster = null;
        // When several assets share a sub type, the last one in the list wins.
        for (Asset asset : assetList) {
            if (asset.getAssetSubType() == Asset.ASSET_SUB_TYPE.LARGE_IMAGE) {
                largePoster = asset.getAssetUrl();
            } else if (asset.getAssetSubType() == Asset.ASSET_SUB_TYPE.MEDIUM_IMAGE) {
                mediumPoster = asset.getAssetUrl();
            } else if (asset.getAssetSubType() == Asset.ASSET_SUB_TYPE.SMALL_IMAGE) {
                smallPoster = asset.getAssetUrl();
            }
        }
        // Preference is large, then medium, then small; for example, an empty large URL with a set
        // medium URL returns the medium one, and with no image assets the result is null.
        if (!StringHelper.isEmpty(largePoster)) {
            return largePoster;
        } else if (!StringHelper.isEmpty(mediumPoster)) {
            return mediumPoster;
        } else {
            return smallPoster;
        }
    }

    /**
     * A null release date counts as current, and a release equal to the reference time already
     * counts as released, since compareTo returns 0.
     */
    public boolean isCurrent() {
        Date comparant;
        // Server time from ContentsCollection is preferred; the device clock is used only when it
        // is null.
        if (ContentsCollection.getServerTime() != null) {
            comparant = ContentsCollection.getServerTime();
        } else {
            comparant = Calendar.getInstance().getTime();
        }
        // check if movie has been published / opened to public or not.
        return (offerReleaseDate == null) || (offerReleaseDate.compareTo(comparant) <= 0);
    }
}
