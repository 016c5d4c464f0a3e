/*
 * Holds the rights, playback and download options of one title, and for a season or series its
 * child items, and derives the audio and subtitle choices the user can pick from. A constructor
 * records the rights fields, registers the object in a static registry keyed by rights id and
 * loads a rights-id mapping from the local database. initExtendData then loads the metadata and
 * builds the cached audio and subtitle lists, either from the children or from the object's own
 * four per-locale definition maps. Selection setters, availability checks and download URL and
 * size lookups read those caches. Three static maps share download URL, download size and
 * instances among all objects with the same rights id.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.database.ElrorixUVRightsIDMappingDataSource;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.model.flixmodel.Asset.ASSET_SUB_TYPE;
import net.elrorix.android.model.flixmodel.ElrorixContent.ContentType;
import net.elrorix.android.model.flixmodel.ElrorixContent.CriticScoreIcon;
import net.elrorix.android.model.flixmodel.ElrorixContent.FanScoreIcon;
import net.elrorix.android.model.flixmodel.PhysicalAsset.Definition;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.utils.DateTimeHelper;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public final class ContentLocker extends AbstractVideoAssetContent implements Comparable<ContentLocker> {

    public static final String EMPTY_VIEW_ID = "EMPTY_CONTENT_ID";

    /**
     * Shared by every instance and keyed by rights id, so a URL chosen on one object is visible to
     * any later object built for the same rights.
     */
    private static final HashMap<String, String> rightsIdToDownloadURLMap = new HashMap<String, String>();
    /**
     * Download sizes chosen through setCurrentSelectedDownloadSize, keyed by rights id and read
     * back when an instance has no size of its own.
     */
    private static final HashMap<String, Long> rightsIdToDownloadSizeMap = new HashMap<String, Long>();
    /**
     * Every constructed instance is put here under its rights id, and a later instance with the
     * same id replaces the earlier one; getParentContent resolves parents through it.
     */
    private static final HashMap<String, ContentLocker> rightsIdToContenLockerObject = new HashMap<String, ContentLocker>();

    public static final String CONTENTLOCKER_DATE_STRING_FORMAT_NO_TIME = "MM/dd/yyyy";

    public enum RightsType {
        DC, DC_UV, EST_UV, VOD, DC_EST, DC_EST_UV, UNKOWN
    }

    /**
     * One subtitle track, filled from JSON by Gson through the SerializedName keys or built
     * directly with a locale string and URL.
     */
    public static class ContentSubtitle {
        /**
         * Lazily parsed from subtitleLocale on the first getLocaleObject call and cached
         * afterwards.
         */
        private Locale locale = null;
        @SerializedName("language") public String subtitleLocale;
        @SerializedName("closed_caption_asset_location") public String subtitleUrl;
        @SerializedName("type") public String subtitleType;

        public ContentSubtitle(String locale, String url) {
            this.subtitleLocale = locale;
            this.subtitleUrl = url;
        }

        public String getLocale() {
            return this.subtitleLocale;
        }

        /**
         * Splits a "language_COUNTRY" string on the underscore, so "fr_FR" becomes a Locale with
         * language "fr" and country "FR"; returns null while subtitleLocale is empty.
         */
        public Locale getLocaleObject() {
            if (this.locale == null && !StringHelper.isEmpty(this.subtitleLocale)) {
                StringTokenizer st = new StringTokenizer(this.subtitleLocale, "_");
                this.locale = new Locale(st.nextToken(), st.nextToken());
            }
            return this.locale;
        }

        public String getSubtitleURL() {
            return this.subtitleUrl;
        }

        @Override
        public String toString() {
            return "{ " + this.subtitleLocale + ", " + this.subtitleUrl + " }";
        }

        public String getSubtitleType() {
            return this.subtitleType;
        }

        /**
         * Returns the language name written in that language itself, so "fr_FR" gives "français";
         * any failure while parsing the locale yields an empty string. initExtendData sorts
         * subtitles by this value.
         */
        public String getSubtitleDisplayLanguage() {
            String ret = "";
            try {
                StringTokenizer st = new StringTokenizer(this.subtitleLocale, "_");
                Locale l = new Locale(st.nextToken(), st.nextToken());
                ret = l.getDisplayLanguage(l);
            }catch(Exception e) {

            }
            return ret;
        }
    }

    /**
     * Indexes into audio_list, which keeps one cached list for streaming and one for download.
     */
    public static final int STREAM_INDEX = 0;
    public static final int DOWNLOAD_INDEX = 1;
    /**
     * Indexes into laspDefintions: each slot maps an audio locale string to the Definition
     * available from one source (WB or Sonic) for streaming or for download.
     */
    public static final int WB_LASP_STREAM = 0;
    public static final int SONIC_LASP_STREAM = 1;
    public static final int WB_LASP_DOWNLOAD = 2;
    public static final int SONIC_LASP_DOWNLOAD = 3;

    /**
     * Flags below are copied from the constructor arguments; can_stream and can_download are
     * written again by initExtendData.
     */
    private boolean fulfillable = true;
    private boolean can_stream;
    private boolean can_download;
    private boolean uvUpgradeable;
    private boolean geoIpCheck;
    private String rights_id;
    private int num_of_downloads;
    private String es_content_id;
    private String es_rights_id;
    private String old_cid;
    private String streamWebLocation;
    private String studio;
    private int seasonNumber = 0;
    private String parentRightsId;
    private int episodeNumber = 0;
    private List<PhysicalAsset> physical_assets_list = new ArrayList<PhysicalAsset>();
    private List<ContentSubtitle> subtitleURL_list = new ArrayList<ContentSubtitle>();
    private List<ContentLocker> childrenList = new ArrayList<ContentLocker>();

    private List<ContentLocker> extraContentsList = new ArrayList<ContentLocker>();
    private List<ContentLocker> episodesList = new ArrayList<ContentLocker>();

    private ContentLocker parentContent;
    /**
     * Both slots start null and are filled lazily by getAudioList, or eagerly from the children's
     * lists for a season or series.
     */
    private final String[][] audio_list = new String[2][]; // 0 for regular audio list; 1 for download
    private String subtitle_List[];
    /**
     * Maps a subtitle locale to its ContentSubtitle; rebuilt by getSubtitleList and
     * computeAudioSubtitleListFromChildren, and used to resolve the selected subtitle from a
     * locale string.
     */
    private HashMap<String, ContentSubtitle> subtitleLang_to_subtitleAsset = new HashMap<String, ContentSubtitle>();

    private String currentSelectedDownloadURL;
    /**
     * Null means no size is known yet for this instance; getCurrentSelectedDownloadSize then falls
     * back to the static map and to an in-progress download.
     */
    private Long selectedDownloadFileSize;

    private String selectedAudio;
    private ContentSubtitle selectedSubtitle;
    private Definition selectedDefinition;

    private boolean downloadCanceled = false;

    private boolean isRental = false;
    private Date expirationDate;
    private Date activationDate;

    /**
     * Always four slots, indexed by the WB_/SONIC_ constants; a slot may be null, which
     * getLaspAvailability treats as no definition for any locale.
     */
    private HashMap<String, Definition>[] laspDefintions = new HashMap[4];

    private String rmhPassId;

    private long releaseDate;
    private long datedAdded;
    
    private ElrorixUVRightsIDMapping ridMapping;

    /**
     * Stores the rights fields and registers this object in the static registry before any other
     * field is set. It then opens the local rights-id mapping data source, looks up the mapping
     * stored for this rights id and closes the source again. A null result leaves ridMapping
     * unset. The audio and subtitle caches stay empty until initExtendData or the lazy getters
     * fill them.
     */
    public ContentLocker(String content_id, String flx_movie_id, String name,
            String type, String rightsType,
            String short_synopsis, String long_synopsis,
            String rights_id, int num_of_downloads,
            boolean can_stream, boolean can_download,
            List<Asset> asset_list, boolean needEncode,
            boolean fulfillable, boolean uvUpgradeable,
            boolean geoIpCheck, String deliveryFormat,
            String streamWebLocation,
            String esContentId, String esRightsId, String oldCID,
            int seasonNumber, String parentContentId,
            final String rmhPassId, long releaseDate, long dateAdded,
            int tomatoMeterScore, int elrorixFansScore,
            List<VideoAsset> videoAssets, CriticScoreIcon tomatoScoreIcon, FanScoreIcon fanScoreIcon,
            final String nextGenManifest, final String nextGenAppData, final String nextGenCpeStyle,
            final String nextGenManifestPreview, final String nextGenAppDataPreview, final String nextGenCpeStylePreview) {
        super(content_id, flx_movie_id, name, type, rightsType, "",
                short_synopsis, long_synopsis, asset_list, deliveryFormat,
                tomatoMeterScore, elrorixFansScore, videoAssets, tomatoScoreIcon, fanScoreIcon,
                nextGenManifest, nextGenAppData, nextGenCpeStyle,
                nextGenManifestPreview, nextGenAppDataPreview, nextGenCpeStylePreview);
        // Registration comes before rights_id is assigned, but uses the same argument, so the
        // registry key always equals the initial rights id.
        rightsIdToContenLockerObject.put(rights_id, this);
        this.rights_id = rights_id;
        this.num_of_downloads = num_of_downloads;
        this.can_stream = can_stream;
        this.can_download = can_download;
        this.fulfillable = fulfillable;
        this.uvUpgradeable = uvUpgradeable;
        this.geoIpCheck = geoIpCheck;

        ElrorixLogger.d("FlxMain", "ContentLocker created: name: " + name + " content id: " + content_id);
        this.deliveryFormat = deliveryFormat;

        this.streamWebLocation = streamWebLocation;
        this.es_content_id = esContentId;
        this.es_rights_id = esRightsId;
        this.old_cid = oldCID;
        this.seasonNumber = seasonNumber;
        this.parentRightsId = parentContentId;
        this.rmhPassId = rmhPassId;
        this.releaseDate = releaseDate;
        this.datedAdded = dateAdded;
        
        
        // Opens and closes the data source synchronously, so each construction does one database
        // query.
        ElrorixUVRightsIDMappingDataSource ds = new ElrorixUVRightsIDMappingDataSource(ElrorixApplication.getContext());
        ds.open();
        ElrorixUVRightsIDMapping ridMapping = ds.getRidMappingByUVRid(rights_id);
        ds.close();
        if (ridMapping != null) {
        	this.setRidMapping(ridMapping);
    	}
    }
    
    /**
     * Builds an instance from ids and a delivery format only: text and lists are null, flags
     * false, scores -1 and the pass id empty. It still registers in the static registry and
     * queries the mapping database like any other instance.
     */
    public static ContentLocker getMockInstance(String id, String type, String rightsType, String rightId, String deliveryFormat) {
        return new ContentLocker(id, id, null, type, rightsType, 
                null, null, 
                rightId,
                0, false, false,
                null, false,
                false, false, false, deliveryFormat,
                null,
                null, null, null,
                0, null, "", 0, 0, -1, -1, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Full constructor: runs the short constructor and then initExtendData, so metadata, children
     * and lasp maps are in place before the audio and subtitle caches are computed. can_cast
     * reaches the object only through initExtendData.
     */
    public ContentLocker(String content_id, String flx_movie_id, String name,
            String type, String rightsType,
            String short_synopsis, String long_synopsis,
            String rights_id, int num_of_downloads,
            boolean can_stream, boolean can_download,
            boolean can_cast,
            List<Asset> asset_list, boolean needEncode,
            boolean fulfillable, boolean uvUpgradeable,
            boolean geoIpCheck, String deliveryFormat, String streamWebLocation,
            String esContentId, String esRightsId, String oldCID,
            String run_time, List<RatingListElement> rating_list,
            List<ReleaseListElement> release_list,
            List<GenreListElement> genre_list,
            List<TalentListElement> talent_list,
            List<PhysicalAsset> physical_assets_list,
            List<ContentSubtitle> subtitleURL_list,
            String selectedAudio, String selectedSubtitle,
            String studio, int seasonNumber, String parentContentId,
            int episodeNumber, List<ContentLocker> childrenList,
            final String rmhPassId, long releaseDate, long dateAdded,
            int tomatoMeterScore, int elrorixFansScore,
            List<VideoAsset> videoAssets, final HashMap<String, Definition>[] laspDefintions,
            CriticScoreIcon tomatoScoreIcon, FanScoreIcon fanScoreIcon,
            final String nextGenManifest, final String nextGenAppData, final String nextGenCpeStyle,
            final String nextGenManifestPreview, final String nextGenAppDataPreview, final String nextGenCpeStylePreview) {
        this(content_id, flx_movie_id, name, type, rightsType,
                short_synopsis, long_synopsis,
                rights_id,
                num_of_downloads, can_stream, can_download,
                asset_list, needEncode,
                fulfillable, uvUpgradeable, geoIpCheck, deliveryFormat, 
                streamWebLocation, esContentId, esRightsId, oldCID,
                seasonNumber, parentContentId,
                rmhPassId, releaseDate, dateAdded,
                tomatoMeterScore, elrorixFansScore, videoAssets,
                tomatoScoreIcon, fanScoreIcon,
                nextGenManifest, nextGenAppData, nextGenCpeStyle, nextGenManifestPreview, nextGenAppDataPreview, nextGenCpeStylePreview);
        this.initExtendData(run_time, rating_list, release_list, genre_list,
                talent_list, physical_assets_list,
                asset_list,
                subtitleURL_list, selectedAudio, selectedSubtitle,
                studio, episodeNumber,
                childrenList,
                tomatoMeterScore, elrorixFansScore, videoAssets, laspDefintions, rmhPassId, 
                can_stream, can_download, can_cast);
    }

    /**
     * Loads the metadata and rebuilds the derived audio and subtitle state. It is also called
     * again by initExtendData(ContentLocker) to refresh an existing object. The caches are cleared
     * first so the later getters recompute them from the new data. The physical_assets_list
     * parameter is not read here; setPhysical_assets_list sets that field.
     */
    public void initExtendData(String run_time,
            List<RatingListElement> rating_list,
            List<ReleaseListElement> release_list,
            List<GenreListElement> genre_list,
            List<TalentListElement> talent_list,
            List<PhysicalAsset> physical_assets_list,
            List<Asset> asset_list,
            List<ContentSubtitle> subtitleURL_list,
            String selectedAudio, String selectedSubtitle,
            String studio, int episodeNumber,
            List<ContentLocker> childrenList,
            int tomatoMeterScore, int elrorixFansScore,
            List<VideoAsset> videoAssets, final HashMap<String, Definition>[] laspDefintions, 
            String rmhPassId, boolean can_stream, boolean can_download, boolean can_cast) {
        // Clearing the caches is needed because getAudioList and getSubtitleList only rebuild when
        // their cache is null or empty.
        this.audio_list[0] = null;
        this.audio_list[1] = null;
        this.subtitle_List = null;
        this.initMetaData(run_time, rating_list, release_list, genre_list,
                talent_list);
        // Copies the caller's list, so later sorting does not reorder the caller's data; null
        // becomes an empty list.
        this.subtitleURL_list = (subtitleURL_list != null) ? new ArrayList<ContentSubtitle>(
                subtitleURL_list) : new ArrayList<ContentSubtitle>();
        Collections.sort(this.subtitleURL_list, new Comparator<ContentSubtitle>() {

                    @Override
                    public int compare(ContentSubtitle lhs,
                            ContentSubtitle rhs) {
                        return lhs.getSubtitleDisplayLanguage().compareTo(
                                rhs.getSubtitleDisplayLanguage());
                    }

                });
        // Must come before the audio lists are computed below, since getAudioList reads these maps
        // and then caches its result.
        if (laspDefintions != null){
            this.laspDefintions = laspDefintions;
        }

        // With children, the parent's choices are the intersection of its children's choices and
        // the children are split into episodes and extras. Without children, the lists come from
        // this object's own subtitles and lasp maps. Note that episodesList and extraContentsList
        // are only rebuilt in the first case.
        if(childrenList != null && childrenList.size() > 0){
            this.childrenList = (childrenList != null) ? new ArrayList<ContentLocker>(
                    childrenList) : new ArrayList<ContentLocker>();
            // Uses compareTo, so children end up in ascending episode number order.
            Collections.sort(this.childrenList);
            computeAudioSubtitleListFromChildren();
            computeEpisodeAndECList();
        }else{
            getSubtitleList();
            getAudioList(true);
            getAudioList(false);
        }

        this.selectedAudio = selectedAudio;
        // Looked up only after the subtitle map has been rebuilt above; a locale with no matching
        // track leaves selectedSubtitle null.
        this.selectedSubtitle = this.subtitleLang_to_subtitleAsset.get(selectedSubtitle);
        this.studio = studio;

        this.episodeNumber = episodeNumber;
        this.asset_list = asset_list;
        this.tomatoScore = tomatoMeterScore;
        this.fanScore = elrorixFansScore;
        this.videoAssets = videoAssets;
        this.can_stream = can_stream;
        this.can_download = can_download;
        this.can_cast = can_cast;
        this.rmhPassId = rmhPassId;
    }

    /**
     * Intersects the children's lists so the parent offers only what every child supports.
     * Example: children with download audio {en_US, fr_FR} and {en_US} give the parent [en_US].
     * Runs only for a season or series; otherwise the parent's caches stay null and are built
     * lazily from its own data. Each child gets this object set as its parent.
     */
    private void computeAudioSubtitleListFromChildren(){
        if((this.isSeason() || this.isSeries()) && this.childrenList.size() > 0 ){
            Set<String> audioSetForStream = new HashSet<String>();
            Set<String> audioSetForDownload = new HashSet<String>();
            Set<String> subtitleSet = new HashSet<String>();
            for(int i = 0 ; i < this.childrenList.size(); i++){
                ContentLocker child = this.childrenList.get(i);
                child.setParentContent(this);

                // The first child seeds each set and later children narrow it with retainAll;
                // seeding with an empty set would make every intersection empty.
                if(i == 0){
                    audioSetForDownload.addAll(Arrays.asList(child.getAudioList(true)));
                    audioSetForStream.addAll(Arrays.asList(child.getAudioList(false)));
                    subtitleSet.addAll(Arrays.asList(child.getSubtitleList()));
                }else{
                    audioSetForDownload.retainAll(Arrays.asList(child.getAudioList(true)));
                    audioSetForStream.retainAll(Arrays.asList(child.getAudioList(false)));
                    subtitleSet.retainAll(Arrays.asList(child.getSubtitleList()));
                }
            }
            this.subtitle_List = subtitleSet.toArray(new String[subtitleSet.size()]);
            this.audio_list[STREAM_INDEX] = audioSetForStream.toArray(new String[audioSetForStream.size()]);
            this.audio_list[DOWNLOAD_INDEX] = audioSetForDownload.toArray(new String[audioSetForDownload.size()]);
            // The parent has no subtitle files of its own, so each shared locale gets a
            // placeholder track with an empty URL, keeping subtitleURL_list and subtitle_List the
            // same length for getSubtitleList.
            this.subtitleLang_to_subtitleAsset = new HashMap<String, ContentSubtitle>();
            this.subtitleURL_list = new ArrayList<ContentSubtitle>();
            for(String s : this.subtitle_List){
                ContentSubtitle cs = new ContentSubtitle(s, "");
                this.subtitleURL_list.add(cs);
                this.subtitleLang_to_subtitleAsset.put(s, cs);
            }
        }
    }

    /**
     * Sorts every child into one of two lists: type EPISODE goes to episodes, anything else to
     * extra content, keeping the children's episode order.
     */
    private void computeEpisodeAndECList(){
        this.episodesList = new ArrayList<ContentLocker>();
        this.extraContentsList = new ArrayList<ContentLocker>();
        for(ContentLocker child : this.childrenList){
            if(child.getType().equals(ContentType.EPISODE)){
                this.episodesList.add(child);
            }else{
                this.extraContentsList.add(child);
            }
        }
    }

    /**
     * Refreshes this object in place from a newly loaded copy, keeping its identity in the
     * registry and its rights fields. Video assets and physical assets are replaced first, extra
     * content is emptied, and then the list-based initExtendData recomputes the rest from the new
     * copy's values. Extra content is refilled only when the new copy has children. A null
     * argument changes nothing.
     */
    public void initExtendData(ContentLocker newContent) {
        if(newContent != null) {
            this.videoAssets = newContent.videoAssets;
            this.resetTralerURL();
            this.setPhysical_assets_list(newContent.physical_assets_list);
            this.extraContentsList.removeAll(this.extraContentsList);
            this.initExtendData(newContent.getRunTime(),
                    newContent.getRating_list(), newContent.getRelease_list(), newContent.getGenre_list(), newContent.getTalent_list(),
                    null,
                    newContent.getAsset_list(),
                    newContent.getSubtitleURLList(), newContent.getSelectedAudio(false), newContent.getSelectedSubtitle() != null ? newContent.getSelectedSubtitle().subtitleLocale : null,
                    newContent.getStudio(), newContent.getEpisodeNumber(),
                    newContent.getChildrenList(),
                    newContent.getTomatoScore(),
                    newContent.getFanScore(),
                    newContent.getTrailerList(), newContent.laspDefintions, newContent.getRMHPassId(), 
                    newContent.getCan_stream(), newContent.getCan_download(), newContent.getCanCast());
        }
    }

    public boolean getCan_stream() {
        return this.can_stream;
    }

    public boolean getCan_download() {
        return this.can_download;
    }

    public String getRightsId() {
        return this.rights_id;
    }

    public int getNum_of_downloads() {
        return this.num_of_downloads;
    }

    /**
     * Rentals (by the isRental field, not the VOD rights type) always count as fulfillable. For
     * other items, a non-season needs a non-NONE WB definition for any locale, or a non-empty pass
     * id together with an en_US Sonic definition. A season skips that test and stays true. An item
     * that fails is still fulfillable if it is already fully downloaded.
     */
    public boolean isFulfillable() {
        boolean result = true;
        if(!this.isRental) {
            //check conditions: Wb laspDefinitions and Sonic laspDefinitions
            boolean hasWbDefinitions = false;
            boolean hasSonicDefinitions = false;
            result = true;
            hasWbDefinitions = false;
            // Locale.US.toString() is "en_US", the only key the Sonic check below consults.
            final String key = Locale.US.toString();
            if (this.laspDefintions != null &&  this.laspDefintions.length == 4) {
                final HashMap<String, Definition> map = this.laspDefintions[WB_LASP_STREAM];
                mainloop:
                    for (int i = 0; i < this.laspDefintions.length; i++){
                        if (i == WB_LASP_STREAM || i == WB_LASP_DOWNLOAD) {
                            final HashMap<String, Definition> defAvail = this.laspDefintions[i];
                            if (defAvail != null && !defAvail.isEmpty()) {
                                for (final Map.Entry<String, Definition> pair : defAvail.entrySet()) {
                                    if (!Definition.NONE.equals(pair.getValue())) {
                                        hasWbDefinitions = true;
                                        break mainloop;
                                    }
                                }
                            }
                        }
                    }
            }

            //check conditions
            hasSonicDefinitions = !(this.getLaspAvailability(SONIC_LASP_DOWNLOAD, key).equals(Definition.NONE) && this.getLaspAvailability(SONIC_LASP_STREAM, key).equals(Definition.NONE));
            // getLaspAvailability may downgrade HD to SD here but never turns a defined value into
            // NONE, so the device checks do not change hasSonicDefinitions.
            if (result && !this.isSeason()){
                result = hasWbDefinitions || (!StringHelper.isEmpty(this.rmhPassId) && hasSonicDefinitions);
            }

            if (!result) {
                // Asks DownloadHelper, so the result can change while a download finishes.
                boolean isDownloadFinish = DownloadHelper.isDownloaded(this);
                if (isDownloadFinish) {
                    // a finished download stays playable
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Looks up the definition for one slot and audio locale, returning NONE when the array or slot
     * is null or the locale is absent. A null array is replaced with four empty slots. A found
     * value can be lowered to SD: HD in the WB download slot when Drm.isSonyXperia() is true, and
     * any non-NONE value on a device that is not WVM compatible. Example: WB download en_US HD on
     * a device where isSonyXperia() is true returns SD.
     */
    public Definition getLaspAvailability(final int index, final String audioLocale) {
        Definition definition = Definition.NONE;
        if (index > 4) {
            definition = Definition.NONE;
        } else if (this.laspDefintions == null){
            this.laspDefintions = new HashMap[4];
            definition = Definition.NONE;
        } else if (this.laspDefintions[index] == null) {
            definition = Definition.NONE;
        } else if (this.laspDefintions[index].containsKey(audioLocale)) {
            definition = this.laspDefintions[index].get(audioLocale);
            if ( ((Definition.HD.equals(definition) && Drm.isSonyXperia()) && index == WB_LASP_DOWNLOAD) || (!Drm.isDeviceCompatibleWithWVM() && !Definition.NONE.equals(definition)) ){
                definition = Definition.SD;
            }
        } else {
            definition = Definition.NONE;
        }
        return definition;
    }

    public boolean isUvUpgradeable() {
        return uvUpgradeable;
    }

    public boolean isGeoIpCheck() {
        return geoIpCheck;
    }

    public String getStreamWebLocation() {
        return streamWebLocation;
    }

    public String getESContentId() {
        return es_content_id;
    }

    public String getESRightsId() {
        return es_rights_id;
    }

    /**
     * Also stores the URL in the static map so other instances with the same rights id pick it up.
     */
    public void setCurrentDownloadURL(String url) {
        this.currentSelectedDownloadURL = url;
        ContentLocker.rightsIdToDownloadURLMap.put(this.rights_id, url);
    }

    /**
     * Tries the instance field, then the static map, then the URL of a download already in
     * progress, caching a found URL in both places. Returns null or empty when none of them has
     * one.
     */
    public String getCurrentDownloadURL() {
        if(StringHelper.isEmpty(this.currentSelectedDownloadURL)){
            this.currentSelectedDownloadURL = ContentLocker.rightsIdToDownloadURLMap.get(this.rights_id);
        }
        if(StringHelper.isEmpty(this.currentSelectedDownloadURL)
                && DownloadHelper.isMovieDownloadInProgress(this)){
            this.currentSelectedDownloadURL = DownloadHelper.getDownloadingURL(this);
            if(!StringHelper.isEmpty(this.currentSelectedDownloadURL)){
                ContentLocker.rightsIdToDownloadURLMap.put(this.rights_id, this.currentSelectedDownloadURL);
            }
        }
        return this.currentSelectedDownloadURL;
    }

    /**
     * Stores the chosen definition, audio and subtitle and clears the known download size so it is
     * looked up again. The same preferences are passed down to every child recursively.
     * getSubtitleList runs first so the subtitle map is current before the locale is resolved. The
     * result is true only if some child's call returns true.
     */
    public boolean setCurrentSelectedPreferences(Definition standard, String audioLocale, String subtitleLoclae) {
        this.selectedAudio = audioLocale;
        this.selectedDefinition = standard;
        getSubtitleList();
        this.selectedSubtitle = this.subtitleLang_to_subtitleAsset.get(subtitleLoclae);
        boolean needContinueToDownload = false;
        this.selectedDownloadFileSize = null;

        if(this.getChildrenList() != null && this.getChildrenList().size() > 0){
            for(ContentLocker child : this.getChildrenList()){
                if(child.setCurrentSelectedPreferences(standard, audioLocale, subtitleLoclae)){
                    needContinueToDownload = true;
                }
            }
        }

        return needContinueToDownload;
    }

    /**
     * Auto-unboxes the argument, then records the size both on the instance and in the static map
     * under this rights id.
     */
    public void setCurrentSelectedDownloadSize(Long size) {
        this.selectedDownloadFileSize = new Long(size);
        ContentLocker.rightsIdToDownloadSizeMap.put(this.rights_id, this.selectedDownloadFileSize);
    }

    /**
     * A season sums its children recursively, for example episodes of 500 and 700 give 1200. Any
     * other item tries its own size, then the static map, and, when the size is missing or -1 and
     * a download is running, the size reported for that download. Returns 0 when still unknown. A
     * stored -1 is returned as is if no download is running.
     */
    public long getCurrentSelectedDownloadSize() {
        long retSize = 0;
        if(this.getType() == ContentType.SEASON){
            List<ContentLocker> nextDownloadList;
            if(this.getChildrenList() != null && this.getChildrenList().size() > 0){
                nextDownloadList = this.getChildrenList();
                for(ContentLocker child : nextDownloadList){
                    retSize += child.getCurrentSelectedDownloadSize();
                }
            }
        }else{
            if(this.selectedDownloadFileSize == null){
                this.selectedDownloadFileSize = ContentLocker.rightsIdToDownloadSizeMap.get(this.rights_id);
            }
            if((this.selectedDownloadFileSize == null ||
                    this.selectedDownloadFileSize == -1)
                    && DownloadHelper.isMovieDownloadInProgress(this)){//special case for download in progress
                this.selectedDownloadFileSize = DownloadHelper.getDownloadingFileSize(this);
                if(this.selectedDownloadFileSize != null){
                    ContentLocker.rightsIdToDownloadSizeMap.put(this.rights_id, this.selectedDownloadFileSize);
                }
            }
            retSize = this.selectedDownloadFileSize != null ? this.selectedDownloadFileSize : 0;
        }
        return retSize;
    }

    public void setRightsId(String rightsId) {
        this.rights_id = rightsId;
    }

    public void setNum_of_downloads(int num_of_downloads) {
        this.num_of_downloads = num_of_downloads;
    }

    public void setCan_stream(boolean can_stream) {
        this.can_stream = can_stream;
    }

    public void setCan_download(boolean can_download) {
        this.can_download = can_download;
    }

    public String getOldCID() {
        return this.old_cid;
    }

    public String getStudio() {
        return this.studio;
    }

    public int getSeasonNumber() {
        return this.seasonNumber;
    }

    public void setSeasonNumber(int number) {
        this.seasonNumber = number;
    }

    public String getParentRightsId() {
        return this.parentRightsId;
    }

    public void setParentRightsId(String id) {
        this.parentRightsId = id;
    }

    public int getEpisodeNumber() {
        return this.episodeNumber;
    }

    public void setEpisodeNumber(int number) {
        this.episodeNumber = number;
    }

    public void setPhysical_assets_list(
            List<PhysicalAsset> physical_assets_list) {
        this.physical_assets_list = physical_assets_list;
    }

    /**
     * Two rentals are equal when their pass ids match. Two non-rentals need the same rights id,
     * download count and fulfillability, and isFulfillable may query DownloadHelper. A rental
     * never equals a non-rental. Only the isRental field is compared, not the VOD rights type.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof ContentLocker) {
            ContentLocker l = (ContentLocker) o;
            if(l.isRental == this.isRental){
                if(l.isRental && this.isRental){
                    isEqual = l.getRMHPassId().equals(this.getRMHPassId());
                }else{
                    isEqual = (this.rights_id.equals(l.getRightsId())) && (this.num_of_downloads == l.getNum_of_downloads()) && (this.isFulfillable() == l.isFulfillable());
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of content id and rights id plus the download count; both ids must be
        // non-null here.
        return this.contentId.hashCode() + this.rights_id.hashCode()
                + this.num_of_downloads;
    }

    public boolean isDownloadCanceled() {
        return downloadCanceled;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        this.downloadCanceled = downloadCanceled;
    }

    @Override
    public String getUniqueID() {
        return this.getRightsId();
    }

    /**
     * A finished download is judged by its file on disk; otherwise the result follows from whether
     * the device should download WVM: MP4 when it should not.
     */
    public boolean isDownloadURLMP4() {
        return DownloadHelper.isDownloaded(this) ? DownloadHelper.isDownloadedFileMP4(this) : !Drm.shouldDeviceDownloadWVM();
    }

    public List<ContentSubtitle> getSubtitleURLList() {
        return this.subtitleURL_list;
    }

    public List<ContentLocker> getChildrenList() {
        return this.childrenList;
    }

    /**
     * True only when childrenList is non-null and non-empty.
     */
    public boolean hasChildren(){
        return this.childrenList != null && this.childrenList.size() > 0;
    }

    /**
     * Compares each child's rights id with the given id using equals; returns false when there are
     * no children.
     */
    public boolean hasChildrenWithRightsId(String rightsId){
        if(hasChildren()){
            for(ContentLocker child: this.childrenList){
                if(child.getRightsId().equals(rightsId)){
                    return true;
                }
            }
        }
        return false;
    }

    public List<ContentLocker> getEpisodesList() {
        return this.episodesList;
    }

    public List<ContentLocker> getExtraContetnsList() {
        return this.extraContentsList;
    }

    @Override
    public String getPosterURL(ASSET_SUB_TYPE size) {
        String url = null;
        for (Asset asset : this.asset_list) {
            if (asset.getAssetSubType() == size) {
                url = asset.getAssetUrl();
                break;
            }
        }
        return url;
    }

    /**
     * Tries poster sizes from the original image down to the small one and returns the first that
     * exists, or null.
     */
    public String getChromeCastPosterURL() {
        String ret = getPosterURL(ASSET_SUB_TYPE.ORIGINAL_IMAGE);
        if(ret == null) {
            ret = getPosterURL(ASSET_SUB_TYPE.EXTRA_LARGE_IMAGE);
        }
        if(ret == null) {
            ret = getPosterURL(ASSET_SUB_TYPE.LARGE_IMAGE);
        }
        if(ret == null) {
            ret = getPosterURL(ASSET_SUB_TYPE.MEDIUM_IMAGE);
        }
        if(ret == null) {
            ret = getPosterURL(ASSET_SUB_TYPE.SMALL_IMAGE);
        }
        return ret;
    }

    /**
     * Returns the cached list for the mode, rebuilding it while it is null or empty. en_US is
     * listed first when its Sonic definition for the mode is not NONE. Then each WB locale whose
     * definition is not NONE is added once. Example: Sonic stream en_US SD plus WB stream {en_US
     * HD, fr_FR SD, de_DE NONE} gives [en_US, fr_FR]. WB locales follow HashMap iteration order.
     */
    public String[] getAudioList(boolean isDownload) {
        // the audio list may already have been initialized from the children
        final int index = isDownload ? DOWNLOAD_INDEX : STREAM_INDEX;
        if (this.audio_list[index] == null || this.audio_list[index].length == 0) {
            final List<String> audio_l = new ArrayList<String>();
            Definition definition = Definition.NONE;

            //get sonic audio definition
            final HashMap<String, Definition> audioDefMap = new HashMap<String, Definition>();
            if (isDownload) {
                definition = this.getLaspAvailability(SONIC_LASP_DOWNLOAD, Locale.US.toString());
            } else {
                definition = this.getLaspAvailability(SONIC_LASP_STREAM, Locale.US.toString());
            }

            if (Definition.NONE.equals(definition)) {
                //do nothing
            } else {
                audioDefMap.put(Locale.US.toString(), definition);
                audio_l.add(Locale.US.toString());
            }

            if (this.laspDefintions != null && this.laspDefintions.length == 4) {
                final HashMap<String, Definition> wbAudioDefMap = this.laspDefintions[isDownload ? WB_LASP_DOWNLOAD : WB_LASP_STREAM];
                if (wbAudioDefMap != null && !wbAudioDefMap.isEmpty()) {
                    for (final Map.Entry<String, Definition> wbPair : wbAudioDefMap.entrySet()) {
                        if (!Definition.NONE.equals(wbPair.getValue())) {
                            if (audioDefMap.containsKey(wbPair.getKey())) {
                                //keep the better definition
                                if (!Definition.HD.equals(audioDefMap.get(wbPair.getKey())) && Definition.HD.equals(wbPair.getValue())) {
                                    audioDefMap.remove(wbPair.getKey());
                                    audioDefMap.put(wbPair.getKey(), wbPair.getValue());
                                }
                            } else {
                                audioDefMap.put(wbPair.getKey(), wbPair.getValue());
                                audio_l.add(wbPair.getKey());
                            }
                        }
                    }
                }
            }
            this.audio_list[index] = audio_l.toArray(new String[audio_l.size()]);
        }
        return this.audio_list[index];
    }

    /**
     * Rebuilds the list and the locale-to-track map when no list is cached or its length differs
     * from the track count; tracks with an empty locale are skipped. When two tracks share a
     * locale, both appear in the list and the later one wins in the map.
     */
    public String[] getSubtitleList() {
        if (this.subtitle_List == null || ( this.subtitleURL_list != null && (this.subtitle_List.length != this.subtitleURL_list.size()) )) {
            List<String> subtitle_l = new ArrayList<String>();
            this.subtitleLang_to_subtitleAsset = new HashMap<String, ContentSubtitle>();
            for (ContentSubtitle cs : this.subtitleURL_list) {
                String subtitle = cs.getLocale();
                if (!StringHelper.isEmpty(subtitle)) {
                    subtitle_l.add(subtitle);
                    this.subtitleLang_to_subtitleAsset.put(subtitle, cs);
                }
            }
            this.subtitle_List = subtitle_l.toArray(new String[subtitle_l.size()]);
        }
        return this.subtitle_List;
    }

    /**
     * Empty or "None" selections fall back to the first cached audio locale for the mode, and that
     * fallback is stored. It reads audio_list directly, so getAudioList for the same mode must
     * have filled it first.
     */
    public String getSelectedAudio(boolean isDownload) {
        if ((StringHelper.isEmpty(this.selectedAudio) || "None".equals(this.selectedAudio)) && this.audio_list != null
                && this.audio_list.length > 0 && this.audio_list[isDownload ? DOWNLOAD_INDEX : STREAM_INDEX].length > 0) {
            this.selectedAudio = this.audio_list[isDownload ? DOWNLOAD_INDEX : STREAM_INDEX][0];
        }
        return this.selectedAudio;
    }

    public ContentSubtitle getSelectedSubtitle() {
        return this.selectedSubtitle;
    }

    public Definition getSelectedDefinition() {
        return this.selectedDefinition;
    }

    /**
     * HD from either source gives HD only when the delivery format is not the SD name and the
     * device is WVM compatible, otherwise SD. SD from either source gives SD, and nothing gives
     * NONE. Each source value has already passed the device downgrades in getLaspAvailability.
     */
    public Definition getAvailableDefinitions(final String audioLang, final boolean isDownload) {
        // populate the datastructure.
        this.getAudioList(isDownload);

        final int wbLaspIndex = isDownload ? WB_LASP_DOWNLOAD : WB_LASP_STREAM;
        final int sonicLaspIndex = isDownload ? SONIC_LASP_DOWNLOAD : SONIC_LASP_STREAM;
        if (this.getLaspAvailability(wbLaspIndex, audioLang) == Definition.HD ||
                this.getLaspAvailability(sonicLaspIndex, audioLang) == Definition.HD) {
            //check your capabilities
            if (this.deliveryFormat.equals(Definition.SD.toString())) {
                return Definition.SD;
            } else {
                return Drm.isDeviceCompatibleWithWVM() ? Definition.HD : Definition.SD;
            }
        } else if (this.getLaspAvailability(wbLaspIndex, audioLang) == Definition.SD ||
                this.getLaspAvailability(sonicLaspIndex, audioLang) == Definition.SD) {
            return Definition.SD;
        } else {
            return Definition.NONE;
        }
    }

    /**
     * True when the Sonic download slot has any non-NONE definition for the locale.
     */
    public boolean isSonicDownloadAvailable(final String audioLang) {
        return this.getLaspAvailability(SONIC_LASP_DOWNLOAD, audioLang) != Definition.NONE;
    }

    /**
     * Returns null when no subtitle or the "off" choice is selected; otherwise returns the URL of
     * the first track with the selected locale. For a season or series built from children that
     * URL is the empty placeholder.
     */
    public String getSelectedSubtitleURL() {
        if (this.selectedSubtitle != null && !this.selectedSubtitle.equals(ElrorixConfig.LanguageObj.getSubtitleOffObj())) {
            for(ContentSubtitle cs : this.subtitleURL_list) {
                if(this.selectedSubtitle.getLocale().equals(cs.getLocale())) {
                    return cs.getSubtitleURL();
                }
            }
        }
        return null;
    }

    public String getLocalSubtitleUri() {
        return DownloadHelper.findDownloadedSubtitle(this);
    }

    /**
     * Resolved lazily through the static registry by parent rights id and cached once found;
     * returns null when no object is registered under that id.
     */
    public ContentLocker getParentContent() {
        if (this.parentContent == null) {
            this.parentContent = ContentLocker.rightsIdToContenLockerObject.get(this.getParentRightsId());
        }
        return this.parentContent;
    }

    /**
     * Keeps the object and its rights id in step, so getParentContent keeps working even if the
     * cached reference is lost.
     */
    public void setParentContent(ContentLocker parent) {
        this.parentContent = parent;
        this.parentRightsId = parent.rights_id;
    }

    @Override
    public int compareTo(ContentLocker another) {
        // Orders by episode number ascending; it sorts the children in initExtendData.
        return this.episodeNumber - another.episodeNumber;
    }

    @Override
    public String toString() {
        return "{ " + this.name + ", " + this.contentId + ", " + new Date(this.datedAdded) + " }";
    }

    public boolean isRental() {
        // Counts as a rental either by the flag set through setIsRental or by a VOD rights type.
        return this.isRental || RightsType.VOD.equals(this.getRightsType());
    }

    /**
     * A rental with no rights id takes the pass id as its rights id; only the field changes, and
     * keys already written to the static maps stay as they were. The expiry is parsed with the
     * same pattern getExpirationDateDBFormatString writes; a string that does not parse leaves the
     * old expiry in place.
     */
    public void setIsRental(boolean isRental, String expiresAt) {
        this.isRental = isRental;
        if (this.isRental && StringHelper.isEmpty(this.rights_id)) {
            this.rights_id = this.rmhPassId;
        }
        try {
            this.expirationDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).parse(expiresAt);
        }catch(Exception ex){

        }
    }

    /**
     * Same rights id rule as the string overload, but stores the given date as is, including null.
     */
    public void setIsRental(boolean isRental, Date expiresAt) {
        this.isRental = isRental;
        if (this.isRental && StringHelper.isEmpty(this.rights_id)) {
            this.rights_id = this.rmhPassId;
        }
        this.expirationDate = expiresAt;
    }

    /**
     * Passes the time left in seconds, negative once expired; an expiry two hours ahead gives
     * 7200. Returns an empty string without an expiry date.
     */
    public String getExpirationDateCollectionDisplayString(){
        if(this.expirationDate != null){
            long diff = (this.expirationDate.getTime() - Calendar.getInstance().getTime().getTime() )/1000;
            return DateTimeHelper.formatRentalExprTime(diff);
        }
        return "";
    }

    /**
     * Reads the isRental field only, so a VOD item not flagged through setIsRental never reports
     * as expired. Otherwise true once the current time is strictly past the expiry.
     */
    public boolean isRentalExpired(){
        if(this.isRental && this.expirationDate != null){
            Date today = Calendar.getInstance().getTime();
            return today.compareTo(this.expirationDate) > 0;
        }
        return false;
    }

    /**
     * Uses the pattern setIsRental(boolean, String) parses, so the stored string reads back to the
     * same date.
     */
    public String getExpirationDateDBFormatString() {
        if (this.expirationDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return sdf.format(this.expirationDate);
        }
        return "";
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    /**
     * No activation date means active; otherwise active from the activation instant onward.
     */
    public boolean isActive(){
    	boolean ret = this.activationDate == null || this.activationDate.compareTo(Calendar.getInstance().getTime()) <= 0;
        return ret;
    }

    /**
     * The next-gen manifest, app data and style values and their preview variants are set by the
     * constructor and can be replaced through these plain accessors.
     */
    public String getNextGenManifest() {
        return this.nextGenManifest;
    }

    public void setNextGenManifest(final String nextGenManifest) {
        this.nextGenManifest = nextGenManifest;
    }

    public String getNextGenAppData() {
        return this.nextGenAppData;
    }

    public void setNextGenAppData(final String nextGenAppData) {
        this.nextGenAppData = nextGenAppData;
    }

    public String getNextGenCpeStyle() {
        return this.nextGenCpeStyle;
    }

    public void setNextGenCpeStyle(final String nextGenCpeStyle) {
        this.nextGenCpeStyle = nextGenCpeStyle;
    }

    public String getNextGenManifestPreview() {
        return this.nextGenManifestPreview;
    }

    public void setNextGenManifestPreview(final String nextGenManifest) {
        this.nextGenManifestPreview = nextGenManifest;
    }

    public String getNextGenAppDataPreview() {
        return this.nextGenAppDataPreview;
    }

    public void setNextGenAppDataPreview(final String nextGenAppData) {
        this.nextGenAppDataPreview = nextGenAppData;
    }

    public String getNextGenCpeStylePreview() {
        return this.nextGenCpeStylePreview;
    }

    public void setNextGenCpeStylePreview(final String nextGenCpeStyle) {
        this.nextGenCpeStylePreview = nextGenCpeStyle;
    }

    public static enum Lasp {
        WB, SONIC, UNKNOWN;

        /**
         * Matches the exact, case-sensitive constant name; a null, unknown or differently cased
         * value gives UNKNOWN instead of throwing.
         */
        public static Lasp match(final String lasp) {
            Lasp lasp1 = UNKNOWN;
            try{
                lasp1 = Lasp.valueOf(lasp);
            } catch (Exception ex) {}
            return lasp1;
        }
    }

    /**
     * Never returns null, so callers such as equals can call methods on the result directly.
     */
    public String getRMHPassId(){
        return this.rmhPassId != null ? this.rmhPassId : "";
    }

    public Lasp getLasp() {
        return this.lasp;
    }

    /**
     * Null until setLasp is called; isWbLasp and isSonicLasp then both return false.
     */
    private Lasp lasp;

    public void setLasp(String lasp) {
        this.lasp = Lasp.match(lasp);
    }

    public boolean isWbLasp() {
        return this.lasp != null && this.lasp.equals(Lasp.WB);
    }

    public boolean isSonicLasp() {
        return this.lasp != null && this.lasp.equals(Lasp.SONIC);
    }

    public long getReleaseDate() {
    	return this.releaseDate;
    }
    
    public long getDateAdded() {
    	return this.datedAdded;
    }
    
   
	public void setRidMapping(ElrorixUVRightsIDMapping ridMapping) {
		this.ridMapping = ridMapping;
	}

	public ElrorixUVRightsIDMapping getRidMapping () {
		return this.ridMapping;
	}
    
	@Override
	public boolean isCastable() {
	    // Uses isRental(), so a VOD item cannot be cast even when can_cast is set.
	    return (this.getCanCast() && !this.isRental());
	}

    //to persist the map into the db
    public String getLaspMapForDB(){
        // Serializes the four-slot array with Gson; returns null only when the array itself is
        // null.
        String laspMap = null;
        if(this.laspDefintions != null){
            Gson gson = new Gson();
            laspMap = gson.toJson(this.laspDefintions);
        }
        return laspMap; 
    }
    
    public boolean hasDashAsset(){
        return false;
    }
    
    /**
     * The array's runtime class, matching the shape getLaspMapForDB writes, for use when reading
     * that JSON back.
     */
    public Class getLaspMapClass(){
        return laspDefintions.getClass();
    }

    /**
     * True when some physical asset has exactly this audio language and reports isV1; false with
     * no assets.
     */
    public boolean isAssetV1(String audioLang) {
        if(this.physical_assets_list != null && this.physical_assets_list.size() > 0){
            for(PhysicalAsset asset : this.physical_assets_list){
                if(asset.getAudio().equals(audioLang) && asset.isV1()){
                    return true;
                }
            }
        }
        return false;
    }
}
