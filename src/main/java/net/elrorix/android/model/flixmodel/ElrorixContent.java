/*
 * Defines the shared model for a catalog title built from server JSON, either by Gson filling the
 * annotated fields or by the constructor and initMetaData setting them directly. Display helpers
 * turn raw data into UI values: score icons into drawable ids, the asset list into image URLs, and
 * the rating, release, genre and talent lists into strings. The rating and release-list runtime
 * lookups cache the first non-empty value they find, and no code here clears those caches, so
 * metadata should be in place before those getters are first called. Equality and hashing both go
 * through the abstract getUniqueID, which each subclass supplies.
 */
package net.elrorix.android.model.flixmodel;

import android.text.TextUtils;
import android.widget.ImageView;

import com.elrorix.video.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.drm.Drm;
import net.elrorix.android.util.utils.StringHelper;

public abstract class ElrorixContent extends ElrorixData {
	
	public enum ContentType {
		FEATURE, EPISODE, SEASON, SERIES, UNKNOWN, BUNDLE;

		/**
		 * Matches the exact, case-sensitive constant name, so "EPISODE" gives EPISODE while
		 * "episode", null or any other text gives UNKNOWN.
		 */
		protected static ContentType match(String type) {
			return (FEATURE.name().equals(type)) ? FEATURE : (EPISODE.name()
					.equals(type)) ? EPISODE :
					(SEASON.name().equals(type)) ? SEASON :
					(SERIES.name().equals(type)) ? SERIES :
					(BUNDLE.name().equals(type)) ? BUNDLE :
					UNKNOWN;
		}
	}
	
	public enum CriticScoreIcon {
		ROTTEN, FRESH, CERTIFIED;
		
		/**
		 * valueOf is exact and case-sensitive, so "FRESH" parses but "fresh" does not; unknown
		 * text and null both end in a caught exception and give null.
		 */
		public static CriticScoreIcon parseString(String str) {
			CriticScoreIcon icon = null;
			try {
				icon = CriticScoreIcon.valueOf(str);
			} catch (Exception ex) {};
			
			return icon;
		}
	}
	
	public enum FanScoreIcon {
		POPCORN, SPILLED, WTS;
		
		/**
		 * Same rule as CriticScoreIcon.parseString: an exact constant name or else null, with null
		 * input also giving null.
		 */
		public static FanScoreIcon parseString(String str) {
			FanScoreIcon icon = null;
			try {
				icon = FanScoreIcon.valueOf(str);
			} catch (Exception ex) {};
			
			return icon;
		}
	}
	
	@SerializedName("cid")
	protected String contentId;
	@SerializedName("flx_movie_id")
	private String flxMovieId;
	@SerializedName("name")
	protected String name;
	@SerializedName("type")
	private ContentType type;
	@SerializedName("rights_type")
	private ContentLocker.RightsType rightsType; 
	@SerializedName("short_name")
	protected String short_name; 
	@SerializedName("short_synopsis")
	protected String short_synopsis;
	@SerializedName("long_synopsis")
	protected String long_synopsis;
  	@SerializedName("delivery_format")
	protected String deliveryFormat;
	@SerializedName("asset_list")
	protected List<Asset> asset_list;
	@SerializedName("rot_tom_score")
	protected int tomatoScore;
	@SerializedName("fan_score")
	protected int fanScore;
	@SerializedName("freshness_icon")
	protected CriticScoreIcon criticIcon;
	@SerializedName("fan_icon")
	protected FanScoreIcon fanScoreIcon;
	
    @SerializedName("nextgen_manifest")
    protected String nextGenManifest;
    @SerializedName("nextgen_appdata")
    protected String nextGenAppData;
    @SerializedName("nextgen_cpestyle")
    protected String nextGenCpeStyle;
    @SerializedName("nextgen_appdata_preview")
    protected String nextGenAppDataPreview;
    @SerializedName("nextgen_cpestyle_preview")
    protected String nextGenCpeStylePreview;
    @SerializedName("nextgen_manifest_preview")
    protected String nextGenManifestPreview;

	/**
	 * Cache filled by getRating from the first rating list entry whose display name is non-empty;
	 * it is not serialized under a custom key.
	 */
	private String rating = null;
	@SerializedName("rating_list")
	private List<RatingListElement> ratingList = new ArrayList<RatingListElement>();
	@SerializedName("release_list")
	private List<ReleaseListElement> releaseList = new ArrayList<ReleaseListElement>();
	@SerializedName("genre_list")
	private List<GenreListElement> genreList = new ArrayList<GenreListElement>();
	@SerializedName("talent_list")
	private List<TalentListElement> talentList = new ArrayList<TalentListElement>();
	/**
	 * Fallback for the runtime getters; getRuntimeInHours and getRuntimeInMinutes parse it as a
	 * whole number of minutes.
	 */
	@SerializedName("runtime")
	private String topLevelRuntime = null;
	// cache derived values
	private String runtimeInHours = null;
	private String runtimeInMinutes = null;
	private String localizedRuntime = null;

	public ElrorixContent() {
	}

	/**
	 * Text fields pass through StringHelper.decodeApostophe, and the type strings become enums, so
	 * unknown values end up as UNKNOWN or UNKOWN instead of throwing.
	 */
	public ElrorixContent(String contentId, String movieId,
			String name, String type, String rights_type, String shortName,
			String shortSynopsis, String longSynopsis,
			List<Asset> assetList, String deliveryFormat, int tomatoScore,
			int fanScore, CriticScoreIcon criticIcon, FanScoreIcon fanScoreIcon,
		    String nextGenManifest, String nextGenAppData, String nextGenCpeStyle,
		    String nextGenManifestPreview, String nextGenAppDataPreview, String nextGenCpeStylePreview) {

		this.contentId = contentId;
		this.flxMovieId = movieId;
		this.name = StringHelper.decodeApostophe(name);
		this.type = ContentType.match(type);
		// valueOf throws for unknown names and for null, and both cases fall back to UNKOWN, so
		// rightsType is never null after this constructor.
		try {
			this.rightsType = ContentLocker.RightsType.valueOf(rights_type);
		} catch (Exception e) {
			this.rightsType = ContentLocker.RightsType.UNKOWN;
			
		}
		this.short_name = StringHelper.decodeApostophe(shortName); 
		this.short_synopsis = StringHelper.decodeApostophe(shortSynopsis);
		this.long_synopsis = StringHelper.decodeApostophe(longSynopsis);
		this.deliveryFormat = deliveryFormat;
		// The list is copied, so later changes to the caller's list do not reach this object, and
		// null becomes an empty list.
		this.asset_list = (assetList != null) ? new ArrayList<Asset>(assetList)
				: new ArrayList<Asset>();
		this.tomatoScore = tomatoScore;
		this.fanScore = fanScore;
		this.criticIcon = criticIcon;
		this.fanScoreIcon = fanScoreIcon;
		this.nextGenManifest = nextGenManifest;
		this.nextGenAppData = nextGenAppData;
		this.nextGenCpeStyle = nextGenCpeStyle;
		this.nextGenAppDataPreview = nextGenAppDataPreview;
		this.nextGenCpeStylePreview = nextGenCpeStylePreview;
		this.nextGenManifestPreview = nextGenManifestPreview;
	}
	
	/**
	 * Sets the metadata lists (copied) and the top-level runtime.
	 */
	public void initMetaData(String runtime,
			List<RatingListElement> rating_list,
			List<ReleaseListElement> release_list,
			List<GenreListElement> genre_list,
			List<TalentListElement> talent_list) {
		// A null argument becomes an empty list. The rating and runtime caches are not cleared
		// here, so values already read through getRating or the runtime getters stay in effect.
		this.ratingList = (rating_list != null) ? new ArrayList<RatingListElement>(
				rating_list)
				: new ArrayList<RatingListElement>();
		this.releaseList = (release_list != null) ? new ArrayList<ReleaseListElement>(
				release_list)
				: new ArrayList<ReleaseListElement>();
		this.genreList = (genre_list != null) ? new ArrayList<GenreListElement>(
				genre_list)
				: new ArrayList<GenreListElement>();
		this.talentList = (talent_list != null) ? new ArrayList<TalentListElement>(
				talent_list)
				: new ArrayList<TalentListElement>();
		this.topLevelRuntime = runtime;
	}


	public String getContentId() {
		return contentId;
	}
	
	public String getFlxMovieId(){
		return flxMovieId;
	}

	public String getName() {
		return name;
	}
	
	public String getShortName () {
		return short_name;
	}

	public String getShort_synopsis() {
		return short_synopsis;
	}

	public void setShort_synopsis(String short_synopsis) {
		this.short_synopsis = short_synopsis;
	}

	public String getLong_synopsis() {
		return long_synopsis;
	}

	public void setLong_synopsis(String long_synopsis) {
		this.long_synopsis = long_synopsis;
	}

	public List<Asset> getAsset_list() {
		// Returns a copy, so callers cannot add or remove assets on this object through the
		// result.
		return new ArrayList<Asset>(asset_list);
	}

	public void setAsset_list(List<Asset> asset_list) {
		this.asset_list = asset_list;
	}
	
	public String getDeliveryFormat() {
		// if the device can't play WVM then return SD
		if (!Drm.isDeviceCompatibleWithWVM())
			return "SD";
		else
			return deliveryFormat;
	}
	
	public int getTomatoScore() {
		return tomatoScore;
	}
	
	public int getFanScore() {
		return fanScore;
	}
	
	public CriticScoreIcon getCriticIcon() {
		return criticIcon;
	}
	
	public FanScoreIcon getFanScoreIcon() {
		return fanScoreIcon;
	}
	
	/**
	 * Returns -1 when no critic icon is set, so callers must check before using the value as a
	 * resource id.
	 */
	public int getCriticIconDrawableId() {
		if (criticIcon != null) {
			switch (criticIcon) {
			case FRESH:
				return R.drawable.icon_score_tomato;
			case ROTTEN:
				return R.drawable.icon_score_rotten;
			case CERTIFIED:
				return R.drawable.icon_score_certified;
			}
		}
		return -1;
	}
	
	/**
	 * Returns -1 when no fan icon is set, in the same way as getCriticIconDrawableId.
	 */
	public int getFanScoreIconDrawableId() {
		if (fanScoreIcon != null) {
			switch (fanScoreIcon) {
			case WTS:
				return R.drawable.icon_score_wts;
			case POPCORN:
				return R.drawable.icon_score_popcorn;
			case SPILLED:
				return R.drawable.icon_score_spilled;
			}
		}
		return -1;
	}

	public String getPosterURL(Asset.ASSET_SUB_TYPE size) {
		String url = null;
		
		// A null asset list is treated as empty, which leads to a null result.
		for (Asset item : (asset_list != null) ? asset_list : new ArrayList<Asset>()) {
			if (item.getAssetSubType() == size) {
				url = item.getAssetUrl();
				break;
			}
		}
		
		// The first asset of the requested subtype wins. Its URL is HTML-escaped, so "&" becomes
		// "&amp;". A missing or empty URL gives null.
		return (!StringHelper.isEmpty(url)) ? TextUtils.htmlEncode(url) : null;
	}
	
	public <T extends ImageView> void createPosterBitmapSmall() {
	}

	public abstract String getUniqueID();

	@Override
	public boolean equals(Object content) {
		// Two contents are equal when their getUniqueID values match, whatever their concrete
		// subclass; hashCode uses the same id so the two stay consistent.
		if (content instanceof ElrorixContent) {
			return getUniqueID().equals(((ElrorixContent) content).getUniqueID());	
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getUniqueID().hashCode();
	}
	
	// JSON lists from the server
	public List<RatingListElement> getRating_list() {
		return ratingList;
	}

	public List<ReleaseListElement> getRelease_list() {
		return releaseList;
	}

	public List<GenreListElement> getGenre_list() {
		return genreList;
	}

	public List<TalentListElement> getTalent_list() {
		return talentList;
	}

	public String getRating() {
		return getRating(false);
	}

	/**
	 * Once a rating is cached, later calls return it whatever bShortForm is, so the form asked for
	 * first decides the result for this object.
	 */
	public String getRating(boolean bShortForm) {
		// Lazy caching once it is found
		if (rating == null && getRating_list() != null
				&& !getRating_list().isEmpty()) {
			for (RatingListElement rl : getRating_list()) {
				if (rl.getDisplayName(bShortForm) != null
						&& rl.getDisplayName(bShortForm).length() > 0) {
					this.rating = rl.getDisplayName(bShortForm);
					break;
				}
			}
		}
		return rating;
	}

	/**
	 * Takes the first non-empty runtime in the release list and caches it, and falls back to
	 * topLevelRuntime when there is none.
	 */
	public String getRunTime() {
		// Lazy caching of localized runtime once it is found
		if (localizedRuntime == null && getRelease_list() != null
				&& !getRelease_list().isEmpty()) {
			for (ReleaseListElement rl : getRelease_list()) {
				if (rl.getRuntime() != null && rl.getRuntime().length() > 0) {
					localizedRuntime = rl.getRuntime();
					break;
				}
			}
		}
		return StringHelper.isEmpty(localizedRuntime) ? topLevelRuntime : localizedRuntime;
	}

	public String getRuntimeInHours() {
		if (runtimeInHours == null && getRelease_list() != null
				&& !getRelease_list().isEmpty()) {
			for (ReleaseListElement rl : getRelease_list()) {
				if (rl.getRuntimeInHours() != null
						&& rl.getRuntimeInHours().length() > 0) {
					runtimeInHours = rl.getRuntimeInHours();
					break;
				}
			}
		}

		// The fallback is recomputed on each call and not cached; for example "135" gives 135 / 60
		// = "2". Text that is not an integer makes parseInt throw NumberFormatException.
		if (StringHelper.isEmpty(runtimeInHours) && !StringHelper.isEmpty(topLevelRuntime)) {
			return Integer.toString(Integer.parseInt(topLevelRuntime) / 60);
		}
		
		return runtimeInHours;
	}

	public String getRuntimeInMinutes() {
		if (runtimeInMinutes == null && getRelease_list() != null
				&& !getRelease_list().isEmpty()) {
			for (ReleaseListElement rl : getRelease_list()) {
				if (rl.getRuntimeInMinutes() != null
						&& rl.getRuntimeInMinutes().length() > 0) {
					runtimeInMinutes = rl.getRuntimeInMinutes();
					break;
				}
			}
		}
		
		// Pairs with getRuntimeInHours: "135" gives 135 % 60 = "15", so the two read as 2 h 15
		// min.
		if (StringHelper.isEmpty(runtimeInMinutes) && !StringHelper.isEmpty(topLevelRuntime)) {
			return Integer.toString(Integer.parseInt(topLevelRuntime) % 60);
		}
		
		return runtimeInMinutes;
	}

	/**
	 * Returns the date string of the first release with the given type, or null when none matches
	 * or the list is empty.
	 */
	public String getReleaseDate(ReleaseListElement.RELEASE_TYPE type) {

		String rl_date = null;
		if (getRelease_list() != null && !getRelease_list().isEmpty()) {
			for (ReleaseListElement rl : getRelease_list()) {
				if (rl.getType() == type) {
					rl_date = rl.getReleaseDateStr();
					break;
				}
			}
		}
		return rl_date;
	}

	/**
	 * Joins the names of matching talent in list order with ", ", for example two directors give
	 * "Name1, Name2". An empty list gives null, while a list with no match gives "".
	 */
	public String getArtistNames(TalentListElement.ARTIST_TYPE type) {

		String artists = null;
		if (getTalent_list() != null && !getTalent_list().isEmpty()) {
			StringBuilder artist = new StringBuilder();
			for (TalentListElement tl : getTalent_list()) {
				if (tl.getType() == type) {
					if (artist.length() == 0) {
						artist.append(tl.getName());
					} else {
						artist.append(", " + tl.getName());
					}
				}
			}
			artists = artist.toString();
		}
		return artists;
	}

	/**
	 * Joins the non-empty genres with ", "; as with getArtistNames, an empty list gives null but a
	 * list with only empty genres gives "".
	 */
	public String getGenres() {
		String genres = null;
		if (getGenre_list() != null && !getGenre_list().isEmpty()) {
			StringBuilder artist = new StringBuilder();
			for (GenreListElement gl : getGenre_list()) {
				if (gl.getGenre() != null && gl.getGenre().length() > 0) {
					if (artist.length() == 0) {
						artist.append(gl.getGenre());
					} else {
						artist.append(", " + gl.getGenre());
					}
				}
			}
			genres = artist.toString();
		}
		return genres;
	}

  public ContentType getType() {
		return type;
	}
	
	public boolean isMovie() {
		return (type == ContentType.FEATURE);
	}
	
	public boolean isSeason() {
		return (type == ContentType.SEASON);
	}
	
	public boolean isEpisode() {
		return (type == ContentType.EPISODE);
	}
	
	public boolean isSeries() {
		return (type == ContentType.SERIES);
	}
	
	public  void setType(ContentType type) {
		this.type = type;
	}
	
	public ContentLocker.RightsType getRightsType() {
		return rightsType;
	}

	public boolean isDCRightsType() {
		return (rightsType == ContentLocker.RightsType.DC);
	}

	/**
	 * Both DC_UV and EST_UV count as UV rights; plain DC does not.
	 */
	public boolean isUVRightsType() {
		return (rightsType == ContentLocker.RightsType.DC_UV || 
				rightsType == ContentLocker.RightsType.EST_UV);
	}
	
	/**
	 * Enum compareTo compares declaration order, so this picks the release type declared earliest
	 * in RELEASE_TYPE among those declared before UNKNOWN, and returns "" when there is none.
	 */
	public String getReportReleaseType() {
		ReleaseListElement.RELEASE_TYPE releaseType = ReleaseListElement.RELEASE_TYPE.UNKNOWN;
	    if(null != releaseList && releaseList.size() > 0) {
			for(ReleaseListElement release : releaseList) {
				if(release.getType().compareTo(releaseType) < 0) {
					releaseType = release.getType();
				}
			}
		}
		return (releaseType != ReleaseListElement.RELEASE_TYPE.UNKNOWN) ? releaseType.toString() : "";
	}

	/**
	 * Prefers a THUMBNAIL_IMAGE, then small, medium, large and finally an UNKNOWN-subtype URL, and
	 * returns "" when the list is empty or holds no image.
	 */
	public String getSearchListThumbnailImageUrl() {
		String imageUrl = "";
		if (asset_list != null && asset_list.size() != 0) {
			String smallUrl = "";
			String mediumUrl = "";
			String largeUrl = "";
			String assetsUrl = "";

			if (asset_list.size() > 0) {
				// No reason to loop through the entire list if there's a match.
				for (int i = asset_list.size() - 1; i >= 0; i--) {
					Asset asset = asset_list.get(i);
					switch (asset.getAssetSubType()) {
					case SMALL_IMAGE:
						smallUrl = asset.getAssetUrl();
						break;
					case MEDIUM_IMAGE:
						mediumUrl = asset.getAssetUrl();
						break;
					case LARGE_IMAGE:
						largeUrl = asset.getAssetUrl();
						break;
					case THUMBNAIL_IMAGE:
						smallUrl = asset.getAssetUrl();
						return smallUrl;
					case UNKNOWN:
						assetsUrl = asset.getAssetUrl();
						break;
					}
				}
			}

			if (StringHelper.isEmpty(smallUrl)) {
				if (!StringHelper.isEmpty(mediumUrl)) {
					smallUrl = mediumUrl;
				} else if (!StringHelper.isEmpty(largeUrl)) {
					smallUrl = largeUrl;
				} else if (!StringHelper.isEmpty(assetsUrl)) {
					smallUrl = assetsUrl;
				} else {
					smallUrl = "";
				}
			}
			imageUrl = smallUrl;
		}
		return imageUrl;
	}

}
