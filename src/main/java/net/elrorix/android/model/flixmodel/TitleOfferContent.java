/*
 * Video content item for a title offer, identified by its offer guid and carrying release, start,
 * end and display window dates. isCurrent compares the release date with the server time from
 * ContentsCollection, and uses the device clock when no server time is set.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Title offer content container.
 * 
 */
public class TitleOfferContent extends AbstractVideoAssetContent {

    @SerializedName("guid")
    private String guid;

    private String assetURL;

    private Date offerReleaseDate;
    private Date offerStartDate;
    private Date offerEndDate;
    private Date offerDisplayStartDate;
    private Date offerDisplayEndDate;

    public TitleOfferContent(final String contentId,
            final String flxMovieId, final String guid, // title offer guid
            final String name, final String type,
            final String rightsType,
            final String shortSynopsis, // Description
            final String longSynopsis, // LongDescription
            final List<Asset> assetList, // asset list
            final int tomatoScore,
            final int fanScore, final List<VideoAsset> videoAssets, Date releaseDate, Date startDate, Date endDate,
            Date dispStartDate, Date dispEndDate, ElrorixContent.CriticScoreIcon criticScoreIcon,
            ElrorixContent.FanScoreIcon fanScoreIcon, String nextGenManifest,
            String nextGenAppData, String nextGenCpeStyle) {
        // Fixed values fill the superclass arguments this constructor does not take: an empty
        // string, PhysicalAsset.Definition.SD.toString(), which is "SD", and three trailing nulls.
        super(contentId, flxMovieId, name, type, rightsType, "", shortSynopsis, longSynopsis, assetList, PhysicalAsset.Definition.SD.toString(), tomatoScore,
                fanScore, videoAssets, criticScoreIcon, fanScoreIcon, nextGenManifest, nextGenAppData, nextGenCpeStyle, null, null, null);
        this.guid = guid;
        this.offerReleaseDate = releaseDate;
        this.offerStartDate = startDate;
        this.offerEndDate = endDate;
        this.offerDisplayStartDate = dispStartDate;
        this.offerDisplayEndDate = dispEndDate;
     }

    /**
     * Identity is the offer guid rather than contentId, so two offers for the same content stay
     * distinct.
     */
    @Override
    public String getUniqueID() {
    	return this.guid;
    }
    
    public String getOfferGUID() {
        return guid;
    }

    /**
     * True when there is no release date or it is at or before now; a release date one hour after
     * the current server time gives false.
     */
    public boolean isCurrent() {

        Date now;
        if (ContentsCollection.getServerTime() != null) {
            now = ContentsCollection.getServerTime();
        } else {
            now = Calendar.getInstance().getTime();
        }
        if (offerReleaseDate == null || (offerReleaseDate.compareTo(now) <= 0)) {
            return true;
        } else {
            return false;
        }
    }

    public Date getOfferReleaseDate() {
        return offerReleaseDate;
    }

}
