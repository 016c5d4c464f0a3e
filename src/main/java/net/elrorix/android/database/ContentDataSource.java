/*
 * Stores content locker entries in a SQLite table, rebuilds them from it, and keeps a process-wide
 * map of loaded lockers keyed by rights id. Writes go through addToDB, which chooses between
 * insert and update and hands the row to createContentLocker. That method also writes the
 * dependent asset, genre, rating, release, talent and trailer rows through their own data sources,
 * and it recurses into child lockers. Reads pass each row through cursorToObject, which reloads
 * those dependent rows and, for seasons, the child rows, so one read can set off many queries.
 * Deletions remove the row, its dependent rows and, where the locker can still be found, its
 * children, and then drop the map entry.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.GenreListElement;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.RatingListElement;
import net.elrorix.android.model.flixmodel.ReleaseListElement;
import net.elrorix.android.model.flixmodel.TalentListElement;
import net.elrorix.android.model.flixmodel.VideoAsset;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.StringHelper;

/**
 * Instance methods run against the inherited database field. The static helpers in this class call
 * open before using it and close afterwards, and other callers of the instance methods must do the
 * same.
 */
public class ContentDataSource extends ElrorixDataSource<ContentLocker> {
	/**
	 * The same name is returned by getDatabaseTableName and is used in the statement built by
	 * getTableCreationString, so those three stay in step.
	 */
	public static final String TABLE_CONTENT_LOCKERS = "content_lockers";
	
	/**
	 * Static, so one map is shared by every instance and every static method. Rows are keyed by
	 * rights id. getContentLockerByRightsId consults the map before the table, so a locker stored
	 * here is returned as is until deleteContentByRightsId removes it or
	 * deleteContentsForCurrentUser clears the map.
	 */
	private static final HashMap<String, ContentLocker> contentLockersMap = new HashMap<String, ContentLocker>();
	public ContentDataSource(Context context) {
		super(context);
	}
	
	/**
	 * Hands the base class the column names in enum order, which is also the order in which
	 * getTableCreationString declares them.
	 */
	@Override
	protected String[] getAllColumns() {
		return CONTENT_LOCKER_COLUMNS.allColumns();
	}
	
	/**
	 * Each constant pairs a column name with its zero-based position. cursorToObject reads every
	 * value by that position from "select *" cursors. This only works because the positions equal
	 * the ordinals and the creation statement lists the columns in the same order. For example,
	 * COLUMN_RIGHTS_ID at 7 is the eighth column declared.
	 */
	enum CONTENT_LOCKER_COLUMNS {
		COLUMN_ID                    (0, "_id"),        
		COLUMN_CONTENT_ID            (1, "content_id"),
		COLUMN_NAME                  (2, "name"),
		COLUMN_TYPE                  (3, "type"),          
		COLUMN_RIGHTS_TYPE           (4, "rights_type"),                 
		COLUMN_SYNOPSIS_SHORT        (5, "short_synopsis"),  
		COLUMN_SYNOPSIS_LONG         (6, "long_synopsise"),  
		COLUMN_RIGHTS_ID             (7, "right_id"),        
		COLUMN_NUMBER_OF_DOWNLOAD    (8, "number_of_download"),
		COLUMN_CAN_STREAM            (9, "can_stream"),
		COLUMN_CAN_DOWNLOAD          (10, "can_download"),
		COLUMN_AUDIO_LANGUAGE        (11,"audio_language"),
		COLUMN_DATE                  (12,"date"),        
		COLUMN_COUNTRY               (13,"country"),      
		COLUMN_LOCALE                (14,"locale"),        
		COLUMN_IS_OFFLINE            (15,"is_offline"),   
		COLUMN_LOCAL_FILE_PATH       (16,"local_file_path"),
		COLUMN_LOCAL_LICENSE_PATH    (17,"local_license_path"),
		COLUMN_FULFILLABLE	         (18,"fulfillable"),  
		COLUMN_UV_UPGRADEABLE        (19,"uv_upgradeable"),
		COLUMN_GEO_IP_CHECK		     (20,"geo_ip_check"),         
		COLUMN_DELIVERY_FORMAT       (21,"delivery_format"),
		COLUMN_WEB_STREAM_LOCATION   (22, "web_stream_location"),
		COLUMN_ES_CONTENT_ID		 (23, "es_content_id"),
		COLUMN_ES_RIGHTS_ID		     (24, "es_rights_id"),
		COLUMN_SELECTED_DEFINITION	 (25, "definition"),
		COLUMN_SELECTED_AUDIO		 (26, "audio_locale"),
		COLUMN_SELECTED_SUBTITLE	 (27, "subtitle_locale"),
		COLUMN_OLD_CID				 (28, "old_cid"),
		COLUMN_STUDIO				(29, "studio"),
		COLUMN_SEASON_NUMBER		(30, "season_number"),
		COLUMN_PARENT_RIGHTS_ID		(31, "parent_rights_id"),
		COLUMN_EPISODE_NUMBER		(32,"episode_number"),
		COLUMN_OWNER_ELRORIX_ID    (33, "owner_elrorix_id"),
		COLUMN_FANS_SCORE			(34, "fans_score_id"),
		COLUMN_ROTTEN_TOMATO_SCORE  (35, "rotten_tomato_score_id"),
		COLUMN_RMH_PASS_ID			(36, "rmh_pass_id"),
		COLUMN_LASP                 (37, "lasp"),
		COLUMN_RELEASE_DATE         (38, "release_date"),
		COLUMN_DATE_ADDED           (39, "date_added"),
		COLUMN_FLX_MOVIE_ID         (40, "flx_movie_id"),
		COLUMN_WB_LASP				(41, "wb_lasp"),
		COLUMN_SONIC_LASP			(42, "sonic_lasp"),
		COLUMN_IS_RENTAL			(43, "is_rental"),
		COLUMN_EXPIRATION_DATE		(44, "expiry_date"),
		COLUMN_ACTIVATION_DATE      (45, "activation_date"),
		COLUMN_CAN_CAST             (46,  "chrome_cast"),
		COLUMN_RUNTIME				(47,  "runtime"),
		COLUMN_LASP_AVAIL           (48,  "lasp_avail"),
		COLUMN_CRITIC_ICON			(49,  "freshness_icon"),
		COLUMN_FANSCORE_ICON		(50,  "fan_icon"),
		COLUMN_OWNER_ELRORIX_STRING_ID ( 51, "elrorix_string_id" ),
		COLUMN_NEXTGEN_MANIFEST		 ( 52,  "nextgen_manifest" ),
		COLUMN_NEXTGEN_APPDATA		 ( 53,  "nextgen_appdata" ),
		COLUMN_NEXTGEN_CPESTYLE		 ( 54, "nextgen_cpestyle" ),
		;
		/**
		 * Used as a cursor index, so it must match the column's position in the created table.
		 * Adding a column means appending it at the next number here and at the end of
		 * getTableCreationString.
		 */
		public final int columnNumber;
		public final String columnName;
		CONTENT_LOCKER_COLUMNS(int number, String name){
			this.columnName = name;
			this.columnNumber = number;
		}
		/**
		 * values() is called once per element, and each call returns a fresh copy of the constant
		 * array. The result is the names in ordinal order, from "_id" at index 0 to
		 * "nextgen_cpestyle" at index 54.
		 */
		public static String[] allColumns(){
			String[] columns = new String[CONTENT_LOCKER_COLUMNS.values().length];
			for (int i =0; i< columns.length; i++){
				columns[i] = CONTENT_LOCKER_COLUMNS.values()[i].columnName;
			}
			return columns;
		}
		/**
		 * Returning the bare column name lets the constants be concatenated straight into SQL and
		 * used as ContentValues keys. This is why both columnName and the constant itself appear
		 * in the queries below.
		 */
		public String toString(){
			return columnName;
		}
		
	};
	/**
	 * Stores the lockers one at a time in list order. Each element goes through the full
	 * insert-or-update logic, including its children and dependent rows.
	 */
	public void updateDB(List<ContentLocker> contents, String userId) {
		for (ContentLocker content : contents){
			addToDB(content, userId);
		}
	}
	/**
	 * Finds the existing row for this locker and then delegates the write to createContentLocker
	 * with either an update row id or an insert flag. First it matches on rights id. If no row has
	 * that rights id, it matches on content id, which treats the row as the same title under a new
	 * rights id.
	 */
	public void addToDB(ContentLocker content, String userId){
		
		Cursor cursor = null;
		// for a season locker also look it up by its ES content Id
		if (content.isSeason() && !StringHelper.isEmpty(content.getESContentId())){
			// A season row can also be matched when its content id equals the incoming ES content
			// id. Either condition can match, and only the first returned row is used below.
			cursor = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS 
										+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? or "
										+ CONTENT_LOCKER_COLUMNS.COLUMN_CONTENT_ID + " =? "
										, new String[]{content.getRightsId(), content.getESContentId()});
		}else{
			cursor = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS 
					+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?"
					, new String[]{content.getRightsId()});
		}
		
		
		
		// Positions the cursor on the first row so that the getLong call in the update branch
		// reads a real row. When nothing matched, moveToFirst returns false and the count check
		// sends control to the fallback.
		cursor.moveToFirst();
		boolean isUpdate = false;
		long contentId = 0;
		// No row has this rights id, so the content id decides. A match means the stored row is
		// kept and rewritten with the new rights id. No match means a new row is inserted.
		if (cursor.getCount()==0){
			// no match by rights Id, check content Id
			Cursor cursor2 = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS 
+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_CONTENT_ID + " =? "
					, new String[]{content.getContentId()});
			if (cursor2.getCount() > 0){
				cursor2.moveToFirst();
				// The old row is rebuilt with its old rights id. That old id is needed to find the
				// downloaded files and the DRM records that still carry it.
				ContentLocker oldContent = cursorToObject(cursor2);
				// the existing row is updated with the new rights Id
				if (DownloadHelper.isDownloaded(oldContent)) {
					// we need to update the right Id of the downloaded files and license
					DownloadHelper.renameDownloadedFileWithNewRightsId(oldContent, content.getRightsId());
					// The DRM download records are moved from the old rights id to the new one
					// right after the files are renamed, so the files and their records keep
					// pointing at each other.
					DrmDownloadInfoDataSource drmDownloadDS = new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
					drmDownloadDS.open();
					drmDownloadDS.updateDrmDownloadInfoRightsId(oldContent.getRightsId(), content.getRightsId());
					drmDownloadDS.close();
				}
				// Updates the row found by content id, using its _id. The rights id column is
				// overwritten with the new value by createContentLocker.
				createContentLocker(content, userId, true, cursor2.getLong(CONTENT_LOCKER_COLUMNS.COLUMN_ID.columnNumber));
			}
			else{
				// With no match on either key, a new row is inserted. Row id 0 is ignored when
				// isUpdate is false.
				createContentLocker(content, userId, false, 0);
			}
			cursor2.close();
		}
		else{
			isUpdate = true;
			// Uses the _id of the first matching row. If several rows match, as the season query
			// allows, only that one is rewritten.
			contentId = cursor.getLong(CONTENT_LOCKER_COLUMNS.COLUMN_ID.columnNumber);
			createContentLocker(content, userId, isUpdate, contentId);
		}		
		cursor.close();
		
		// Repeats the cache step that ends createContentLocker. If another instance is already
		// cached under this rights id, that instance gets the new data through initExtendData
		// instead of being replaced. Callers holding the cached object therefore see the update.
		ContentLocker cachedContent = contentLockersMap.get(content.getRightsId());
		if (cachedContent == null) {
			contentLockersMap.put(content.getRightsId(), content);
		} else if (cachedContent != content) { // Make sure its not the same
			// instance
			cachedContent.initExtendData(content);
		}
		
	}
	/**
	 * Builds the column values, writes all dependent rows and child lockers, then inserts or
	 * updates this locker's row. When isUpdate is true, rowId must be an existing _id. Columns
	 * that are skipped when their value is missing keep their old contents on update and stay NULL
	 * on insert.
	 */
	public void createContentLocker(ContentLocker content, String userId, boolean isUpdate, long rowId){
		ContentValues values = new ContentValues();
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_CONTENT_ID.toString(), content.getContentId());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_FLX_MOVIE_ID.toString(), content.getFlxMovieId());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_NAME.toString(), content.getName());
		// A missing or UNKNOWN type is not written. An update therefore keeps the stored type, and
		// the queries that test type = 'SEASON' still see a season.
		if (content.getType() != null && !content.getType().equals(ElrorixContent.ContentType.UNKNOWN)){
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_TYPE.toString(), content.getType().toString());
		}
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_SHORT.toString(), content.getShort_synopsis());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_LONG.toString(), content.getLong_synopsis());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.toString(), content.getRightsId());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_NUMBER_OF_DOWNLOAD.toString(), content.getNum_of_downloads());
		// Booleans are stored as 1 or 0. cursorToObject treats only 1 as true.
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_STREAM.toString(), content.getCan_stream() ? 1 : 0);
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_DOWNLOAD.toString(), content.getCan_download() ? 1 : 0);
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_CAST.toString(), content.isCastable() ? 1 : 0);
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE.toString(), content.getRightsType().toString());		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_FULFILLABLE.toString(), content.isFulfillable() ? 1 : 0);		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_UV_UPGRADEABLE.toString(), content.isUvUpgradeable() ? 1 : 0);		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_GEO_IP_CHECK.toString(), content.isGeoIpCheck() ? 1 : 0);		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_DELIVERY_FORMAT.toString(), content.getDeliveryFormat());	
		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_WEB_STREAM_LOCATION.toString(), content.getStreamWebLocation());
		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_ES_CONTENT_ID.toString(), content.getESContentId());
		
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_ES_RIGHTS_ID.toString(), content.getESRightsId());
		
		// Missing selections are stored as empty strings, not NULL. cursorToObject maps an empty
		// definition back to null before calling valueOf.
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_DEFINITION.toString(), content.getSelectedDefinition() == null ? "" : content.getSelectedDefinition().name());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_AUDIO.toString(), content.getSelectedAudio(false) == null ? "" : content.getSelectedAudio(false));
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_SUBTITLE.toString(), content.getSelectedSubtitle() == null ? "" : content.getSelectedSubtitle().getLocale());	
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_OLD_CID.toString(), content.getOldCID());	
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_STUDIO.toString(), content.getStudio());	
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_SEASON_NUMBER.toString(), content.getSeasonNumber());	
		// The owner string id column holds the user id passed in. This is the column that the
		// per-user filters in the read and delete queries compare against.
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.toString(), userId);
		// The pass id is only written when present. getLockerLevelContents compares it with the
		// rights id and deletes rows where the two are equal.
		if (!StringHelper.isEmpty(content.getRMHPassId())){
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_RMH_PASS_ID.toString(), content.getRMHPassId());	
		}
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE.toString(), content.getReleaseDate());	
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED.toString(), content.getDateAdded());	
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_ROTTEN_TOMATO_SCORE.toString(), content.getTomatoScore());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_FANS_SCORE.toString(), content.getFanScore());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_RUNTIME.toString(), content.getRunTime());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_ROTTEN_TOMATO_SCORE.toString(), content.getTomatoScore());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_FANS_SCORE.toString(), content.getFanScore());
		if (content.getCriticIcon() != null){
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_CRITIC_ICON.toString(), content.getCriticIcon().toString());	
		}
		if (content.getFanScoreIcon() != null){
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_FANSCORE_ICON.toString(), content.getFanScoreIcon().toString());	
		}
		
		// cursorToObject reads this column back with Gson as an array of maps from string to
		// Definition. The stored text must keep that JSON shape, or the read will fail to parse.
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_LASP_AVAIL.toString(), content.getLaspMapForDB());
		// The parent rights id is only written when present. On insert a missing value leaves
		// NULL, and NULL is what the list and delete queries use to pick top-level rows.
		if (!StringHelper.isEmpty(content.getParentRightsId())){
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.toString(), content.getParentRightsId());
		}
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_EPISODE_NUMBER.toString(), content.getEpisodeNumber());
		// The boolean is stored as 1 or 0. This matches the is_rental = '0' and is_rental = 1
		// tests in the queries below.
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.toString(), content.isRental());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_EXPIRATION_DATE.toString(), content.getExpirationDateDBFormatString());
		
		
		// The date is written with the month-day-year pattern that cursorToObject uses to parse
		// it. Changing one pattern without the other would make later reads drop the date.
		if (content.getActivationDate() != null) {
			values.put(CONTENT_LOCKER_COLUMNS.COLUMN_ACTIVATION_DATE.toString(), new SimpleDateFormat("MM-dd-yyyy").format(content.getActivationDate()));
		}
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_MANIFEST.toString(), content.getNextGenManifest());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_APPDATA.toString(), content.getNextGenAppData());
		values.put(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_CPESTYLE.toString(), content.getNextGenCpeStyle());
		
		
		// Dependent rows are written before this locker's row, each through its own data source
		// keyed by this rights id. Each source is opened and closed here even when its list is
		// empty or null.
		AssetDataSource assetDS = new AssetDataSource(ElrorixApplication.getContext());
		assetDS.open();
		if (content.getAsset_list() != null && content.getAsset_list().size() > 0){
			for (Asset asset : content.getAsset_list()){
				assetDS.addToDB(asset, content.getRightsId());
			}
		}
		assetDS.close();		
		GenreElementDataSource genreElementDS = new GenreElementDataSource(ElrorixApplication.getContext());
		genreElementDS.open();
		if (content.getGenre_list() != null && content.getGenre_list().size() > 0){
			for (int i = 0; i < content.getGenre_list().size(); i++){
				genreElementDS.addToDB(content.getGenre_list().get(i), content.getRightsId());
			}
		}
		genreElementDS.close();
		
		RatingElementDataSource ratingElementDS = new RatingElementDataSource(ElrorixApplication.getContext());
		ratingElementDS.open();
		if (content.getRating_list() != null && content.getRating_list().size() > 0){
			for (int i = 0; i < content.getRating_list().size(); i++){
				ratingElementDS.addToDB(content.getRating_list().get(i), content.getRightsId());
			}
		}
		ratingElementDS.close();
		
		ReleaseElementDataSource releaseElementDS = new ReleaseElementDataSource(ElrorixApplication.getContext());
		releaseElementDS.open();
		if (content.getRelease_list() != null && content.getRelease_list().size() > 0){
			for (int i = 0; i < content.getRelease_list().size(); i++){
				releaseElementDS.addToDB(content.getRelease_list().get(i), content.getRightsId());
			}
		}
		releaseElementDS.close();
		
		TalentElementDataSource talentElementDS = new TalentElementDataSource(ElrorixApplication.getContext());
		talentElementDS.open();
		if (content.getTalent_list() != null && content.getTalent_list().size() > 0){
			for (int i = 0; i < content.getTalent_list().size(); i++){
				talentElementDS.addToDB(content.getTalent_list().get(i), content.getRightsId());
			}
		}
		talentElementDS.close();
		
		VideoAssetDataSource videoAssetDS = new VideoAssetDataSource(ElrorixApplication.getContext());
		videoAssetDS.open();
		
		if (content.getTrailerList() != null && content.getTrailerList().size() > 0){
			for (int i = 0; i < content.getTrailerList().size(); i++){
				videoAssetDS.addToDB(content.getTrailerList().get(i), content.getRightsId());
			}
		}
		videoAssetDS.close();
		
		// Children are stored recursively with the same user id, before the parent row is written.
		// A child without a parent rights id is first attached to this locker through
		// setParentContent.
		if (content.getChildrenList() != null && content.getChildrenList().size() > 0){
			for (ContentLocker child : content.getChildrenList()){
				if (StringHelper.isEmpty(child.getParentRightsId())){
					child.setParentContent(content);
				}
				addToDB(child, userId);
			}
		}
		// we don't have children contents yet
		// try to load it
		else if (content.isSeason() && content.getChildrenList().isEmpty() 
				&& !StringHelper.isEmpty(content.getESRightsId())){
			
			// load the stored children by the ES rights Id and attach them to this parent
			content.getChildrenList().addAll(getContentsByParentRightsId(content.getESRightsId()));
			// A season that arrived without children takes them from rows whose parent rights id
			// equals its ES rights id. These rows were loaded, not written, so they are only
			// linked in memory.
			for (ContentLocker child : content.getChildrenList()){
				child.setParentContent(content);
			}
		}
		
		// isUpdate comes from addToDB. An update targets only the row whose _id equals rowId.
		if (!isUpdate){
			
			database.insert(TABLE_CONTENT_LOCKERS, null, values);
		}
		else {
			database.update(TABLE_CONTENT_LOCKERS, values, CONTENT_LOCKER_COLUMNS.COLUMN_ID + " =?",
					new String [] {Long.toString(rowId)});
		}
		// Puts the locker into the shared map under its rights id. When a different instance is
		// already cached there, that instance is refreshed through initExtendData instead of being
		// replaced.
		ContentLocker cachedContent = contentLockersMap.get(content.getRightsId());
		if (cachedContent == null) {
			contentLockersMap.put(content.getRightsId(), content);
		} else if (cachedContent != content) { // Make sure its not the same
			// instance
			cachedContent.initExtendData(content);
		}
	}
	
	
	/**
	 * Deletes the user's top-level, non-rental lockers, except those tied to a downloaded title.
	 * When uvOnly is true, only the three UV rights types are considered.
	 */
	private void deleteLockerContents(String flixUserId, boolean uvOnly) {
		List<String> downloadedRids = DownloadHelper
				.getFVDownloadedRightsId();
		// Used only as a set of downloaded rights ids, for the containsKey checks below.
		HashMap<String, String> downloadRidsMap = new HashMap<String, String>();
		if (downloadedRids != null && downloadedRids.size() > 0) {
			for (String rid : downloadedRids) {
				downloadRidsMap.put(rid, rid);
			}
		}

		// Without a user id, nothing is deleted.
		if (!StringHelper.isEmpty(flixUserId)) {
			Cursor cursor = null;
			// Limits the delete to UV rights types. Season rows and rows without a parent still
			// qualify, so episodes are reached only through their season.
			if (uvOnly) {
				// only for UVs and not for rentals
				String queryString = "select * from " + TABLE_CONTENT_LOCKERS
						+ " where "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName
						+ "=? " + "AND (" 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + "=? OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + "=? OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + "=? ) "
						+" AND (parent_rights_id is NULL OR type = 'SEASON' ) "
					+ " AND is_rental = '0' ";
				// The bind values follow the placeholder order: the user id first, then DC_UV,
				// EST_UV and DC_EST_UV for the three rights type tests.
				cursor = database
						.rawQuery(
								queryString,
								new String[] {
										flixUserId,
											ContentLocker.RightsType.DC_UV.toString(),
											ContentLocker.RightsType.EST_UV
													.toString(),
											ContentLocker.RightsType.DC_EST_UV
													.toString() });
			} else {
				// Matches every top-level, non-rental row of the user, whatever its rights type.
				String queryString = "select * from " + TABLE_CONTENT_LOCKERS
						+ " where "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName
						+ "=? ";
				queryString += " AND (parent_rights_id is NULL OR type = 'SEASON' ) "
						+ "AND is_rental = '0' ";
				cursor = database.rawQuery(queryString,
						new String[] { flixUserId });
			}
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						ContentLocker locker = cursorToObject(cursor);
						// With no downloads, every matched locker is deleted, along with its
						// dependent rows and children.
						if (downloadRidsMap.isEmpty()) {
							deleteContentByRightsId(locker.getRightsId());
						} else {
							boolean downloadFound = false;
							// A locker with children is kept when any child's rights id or ES
							// rights id is in the downloaded set. For example, with downloads
							// {E2}, a season whose episode has ES rights id E2 survives.
							if (locker.hasChildren()) {
								for (ContentLocker child : locker.getChildrenList()) {
									// normal rights Id
									if (!StringHelper.isEmpty(child.getRightsId())
											&& downloadRidsMap.containsKey(child
													.getRightsId())) {
										downloadFound = true;
										break;
									}
									if (!StringHelper.isEmpty(child.getESRightsId())
											&& downloadRidsMap
													.containsKey(child
															.getESRightsId())) {
										downloadFound = true;
										break;
									}
								}
								if (!downloadFound) {
									deleteContentByRightsId(locker.getRightsId());
								}
							} else if (StringHelper.isEmpty(locker.getRightsId())
									|| !downloadRidsMap.containsKey(locker
											.getRightsId())) {
								// A childless locker is deleted only when neither its rights id
								// nor its ES rights id is in the downloaded set. With downloads
								// {R1}, a movie with rights id R1 is kept.
								if (StringHelper.isEmpty(locker.getESRightsId())
										|| !downloadRidsMap.containsKey(locker
												.getESRightsId())) {
									deleteContentByRightsId(locker.getRightsId());
								}
							}

						}

						cursor.moveToNext();

					}
				}
				cursor.close();
			}
		} else {
			return;
		}

	}
	/**
	 * Opens its own data source, deletes the current user's lockers, closes the source, and then
	 * empties the whole shared map. Kept lockers are dropped from the map too, so later lookups
	 * read them again from the table.
	 */
	public static void deleteContentsForCurrentUser(boolean uvOnly){
		ContentDataSource cds = new ContentDataSource(ElrorixApplication.getContext());
		cds.open();
		cds.deleteLockerContents(ElrorixApplication.getUserID(), uvOnly);
		cds.close();
		// Runs after close, so the map is cleared only after the table deletions have finished.
		contentLockersMap.clear();
	}
	/**
	 * Deletes the row for this rights id and its rows in the genre, physical asset, rating,
	 * release, talent and asset tables. It then recurses into each child locker.
	 */
	public void deleteContentByRightsId(String rightsId) {
		// delete this content
		database.delete(TABLE_CONTENT_LOCKERS, CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		// These tables are named by literal strings here, so renaming one of them in its own data
		// source also requires a change at this point.
		database.delete("elrorix_genres", GenreElementDataSource.GENRE_COLUMNS.COLUMN_RIGHTS_ID + "=?", new String[] { rightsId });
		database.delete("elrorix_physical_asset", PhysicalDataSource.PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		database.delete("elrorix_ratings", RatingElementDataSource.RATING_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		database.delete("elrorix_releases", ReleaseElementDataSource.RELEASE_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		database.delete("elrorix_talents", TalentElementDataSource.TALENT_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		// The locker is still in the shared map at this point, because the map entry is removed
		// only at the end. That lets children be found after the row itself is gone. The empty
		// user id means no owner filter applies if the table has to be queried.
		ContentLocker content = getContentLockerByRightsId(rightsId, "");
		if (content != null){
			if (content.hasChildren()){
				for (ContentLocker child : content.getChildrenList()){
					deleteContentByRightsId(child.getRightsId());
				}
			}
		}
		// Asset rows are deleted after the children have been handled.
		database.delete("elrorix_asset", AssetDataSource.ASSET_COLUMNS.COLUMN_RIGHTS_ID + "=?",
				new String[] { rightsId });
		
		
		// Removing the map entry last keeps the child lookup above working.
		contentLockersMap.remove(rightsId);
	}	
	
	/**
	 * Runs on a Worker thread, so the deletion happens after this method returns. The task opens
	 * its own data source, deletes each locker by rights id, removes the downloaded files and
	 * closes the source. It returns null.
	 */
	public static void deleteContents(final List<ContentLocker> contents){
		Worker.execute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				ContentDataSource contentDS = new ContentDataSource(ElrorixApplication.getContext());
				contentDS.open();
				for (ContentLocker content : contents){
					contentDS.deleteContentByRightsId(content.getRightsId());			
				}
				// delete downloaded files
				DownloadHelper.deleteDownloadedMovies(contents);
				contentDS.close();
				return null;
			}
		}, null);

	}
	
	
	
	
	/**
	 * Static lookup that checks the shared map before the table. A row read from the table is
	 * returned but not added to the map. The result is null when neither the map nor the table has
	 * the rights id.
	 */
	public static ContentLocker getContentLockerByRightsId(String rightsId, String userId) {
		ContentLocker locker = contentLockersMap.get(rightsId);
		if (locker == null) {
			
			
			ContentDataSource contentDS = new ContentDataSource(ElrorixApplication.getContext());
			contentDS.open();
			Cursor cursor = null;
			// A non-empty user id restricts the match to that owner. An empty user id matches any
			// owner, and only the first row is used.
			if (!StringHelper.isEmpty(userId)){
				cursor = contentDS.database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS
						+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? "
						+ "AND " + CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName 
						+ " = ? ", new String[]{rightsId, userId});
			}
			else {
				cursor = contentDS.database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS
						+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? ", new String[]{rightsId});
			}
			 
			// moveToFirst returns false on an empty result, so in that case locker stays null.
			if (cursor!= null){
				if (cursor.moveToFirst()){
					locker = contentDS.cursorToObject(cursor);
				}	
				cursor.close();
			}
			contentDS.close();
		} 
		return locker;
		
	}
	
	/**
	 * Loads every row whose parent rights id equals the given id, restricted to the current user
	 * when one is set. Each row goes through cursorToObject, so every child also loads its own
	 * dependent rows.
	 */
	public List<ContentLocker> getContentsByParentRightsId(String rightsId){
		Cursor cursor = null;
		if (!StringHelper.isEmpty(ElrorixApplication.getUserID())) {
			cursor = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS
					+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName + " = ? "
					+ "AND " + CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName 
					+ " = ? ", new String[] { rightsId, ElrorixApplication.getUserID() });
		} else {
			cursor = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS
					+ " where " + CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName + " = ? ", new String[] { rightsId });
		}
		

		// The result is an empty list, never null, when no child matches. The loop ends at once on
		// an empty cursor.
		List<ContentLocker> children = new ArrayList<ContentLocker>();
		cursor.moveToFirst();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ContentLocker content = cursorToObject(cursor);
			children.add(content);
			cursor.moveToNext();
		}
		cursor.close();
		return children;
	
	}
	
	/**
	 * Rebuilds a locker from the row under the cursor. Values are read by column position,
	 * dependent lists are loaded by rights id, and season children are loaded through
	 * getContentsByParentRightsId. The cursor must be on a valid row, and its columns must be in
	 * table order as produced by "select *".
	 */
	@Override
	protected ContentLocker cursorToObject(Cursor cursor){
		String content_id = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_CONTENT_ID.columnNumber);
		String flx_movie_id = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_FLX_MOVIE_ID.columnNumber);
		String name = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_NAME.columnNumber);
		String type = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_TYPE.columnNumber);
		String rightsType = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE.columnNumber);
		String short_synopsis = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_SHORT.columnNumber);
		String long_synopsis = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_LONG.columnNumber);
		String rights_id = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnNumber);
		int num_of_downloads = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_NUMBER_OF_DOWNLOAD.columnNumber);
		
		
		// Only 1 counts as true. NULL reads as 0 and so becomes false.
		boolean can_stream = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_STREAM.columnNumber) == 1 ? true : false;
		
		boolean can_download = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_DOWNLOAD.columnNumber) == 1 ? true : false;
		boolean fulfillable = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_FULFILLABLE.columnNumber) == 1 ? true : false;
		boolean uvUpgradeable = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_UV_UPGRADEABLE.columnNumber) == 1 ? true : false;
		boolean geoIpCheck = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_GEO_IP_CHECK.columnNumber) == 1 ? true : false;
		boolean can_cast = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_CAST.columnNumber) == 1 ? true : false;
		String deliveryFormat = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_DELIVERY_FORMAT.columnNumber);
		String webStreamLocation = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_WEB_STREAM_LOCATION.columnNumber);
		String esContentId = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_ES_CONTENT_ID.columnNumber);
		String esRightsId = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_ES_RIGHTS_ID.columnNumber);
		String definition = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_DEFINITION.columnNumber);
		String audioLocale = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_AUDIO.columnNumber);
		String subtitleLocale = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_SUBTITLE.columnNumber);
		String oldCid = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_OLD_CID.columnNumber);	
		String studio = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_STUDIO.columnNumber);	
		
		int seasonNumber = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_SEASON_NUMBER.columnNumber);	
		String parentContentId = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnNumber);
		int episodeNumber = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_EPISODE_NUMBER.columnNumber);
		String rmhPassId = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_RMH_PASS_ID.columnNumber);
		long releaseDate = cursor.getLong(CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE.columnNumber);
		long dateAdded = cursor.getLong(CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED.columnNumber);
		int tomatoScore = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_ROTTEN_TOMATO_SCORE.columnNumber);
		int fanScore = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_FANS_SCORE.columnNumber);
		String runtime = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_RUNTIME.columnNumber);
		boolean isRental = cursor.getInt(CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.columnNumber) == 1 ? true : false;
		String expirationDate = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_EXPIRATION_DATE.columnNumber);
		String activationDate = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_ACTIVATION_DATE.columnNumber);
		String nextGenManifest = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_MANIFEST.columnNumber);
		String nextGenAppData = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_APPDATA.columnNumber);
		String nextGenCpeStyle = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_CPESTYLE.columnNumber);
		// The icons are stored as their string form by createContentLocker and turned back into
		// values by each type's parseString.
		ElrorixContent.CriticScoreIcon criticIcon = ElrorixContent.CriticScoreIcon.parseString(cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_CRITIC_ICON.columnNumber)); 
		ElrorixContent.FanScoreIcon fanIcon = ElrorixContent.FanScoreIcon.parseString(cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_FANSCORE_ICON.columnNumber));
		
		
		// Each dependent list comes from its own data source, opened and closed around a single
		// query by this rights id.
		PhysicalDataSource physicalDS = new PhysicalDataSource(ElrorixApplication.getContext());
		physicalDS.open();
		List<PhysicalAsset> physical_assets = physicalDS.getPhysicalsAssetsByRightsId(rights_id);
		physicalDS.close();
		AssetDataSource assetDS = new AssetDataSource(ElrorixApplication.getContext());
		assetDS.open();
		List<Asset> asset_list = assetDS.getAssetsByRightsId(rights_id);
		assetDS.close();
		
		GenreElementDataSource genreElementDS = new GenreElementDataSource(ElrorixApplication.getContext());
		genreElementDS.open();
		List<GenreListElement> genres = genreElementDS.getGenreListElementsByRightsId(rights_id);
		genreElementDS.close();
		
		RatingElementDataSource ratingElementDS = new RatingElementDataSource(ElrorixApplication.getContext());
		ratingElementDS.open();
		List <RatingListElement> ratings = ratingElementDS.getRatingListElementsByRightsId(rights_id);
		ratingElementDS.close();
		
		ReleaseElementDataSource releaseElementDS = new ReleaseElementDataSource(ElrorixApplication.getContext());
		releaseElementDS.open();
		List <ReleaseListElement> releases = releaseElementDS.getReleaseListElementsByRightsId(rights_id);
		releaseElementDS.close();

		TalentElementDataSource talentElementDS = new TalentElementDataSource(ElrorixApplication.getContext());
		talentElementDS.open();
		List <TalentListElement> talents = talentElementDS.getTalentListElementsByRightsId(rights_id);
		talentElementDS.close();
		
		VideoAssetDataSource videoAssetDS = new VideoAssetDataSource(ElrorixApplication.getContext());
		videoAssetDS.open();
		List <VideoAsset> videoAssets = videoAssetDS.getVideoAssetsByRightsId(rights_id);
		videoAssetDS.close();
		
		// Only season rows load children by their own rights id. Any other type starts with an
		// empty list.
		List<ContentLocker> childrenContents = null;
		if (ElrorixContent.ContentType.SEASON.toString().equals(type)){
			childrenContents = getContentsByParentRightsId(rights_id);
		}else{
			childrenContents = new ArrayList<ContentLocker>();
		}
		
		// When no children were found and the row has an ES rights id, rows whose parent rights id
		// equals that ES id are tried instead.
		if ( (childrenContents == null || childrenContents.isEmpty()) && !StringHelper.isEmpty(esRightsId)){
			childrenContents = getContentsByParentRightsId(esRightsId);
		}
		
		
		// Gson returns null for a null JSON string, so a row without this column passes a null
		// array to the constructor.
		String jSonLaspAvail = cursor.getString(CONTENT_LOCKER_COLUMNS.COLUMN_LASP_AVAIL.columnNumber);
		
		Gson gson = new Gson();
		Type laspDefType = new TypeToken<HashMap <String, PhysicalAsset.Definition>[]> (){}.getType();
		HashMap<String, PhysicalAsset.Definition>[] laspDefintions = gson.fromJson(jSonLaspAvail, laspDefType);
		
		// The arguments are positional and must follow the constructor's parameter order. The
		// literal false and null values are passed for parameters this table does not store.
		ContentLocker content = new ContentLocker(
				content_id, 
				flx_movie_id,
				name, 
				type, 
				
				rightsType,
				short_synopsis, 
				long_synopsis, 
				rights_id, 
				num_of_downloads,
				can_stream,
				can_download,
				can_cast,
				asset_list, 
				false, 
				fulfillable,
				uvUpgradeable,
				geoIpCheck,
				deliveryFormat,
				webStreamLocation,
				esContentId,
				esRightsId,
				oldCid,
				runtime,
				ratings,
				releases,
				genres,
				talents,
				physical_assets,
				null,
				audioLocale,
				subtitleLocale,
				studio,
				seasonNumber, 
				parentContentId, 
				episodeNumber,
				childrenContents,
				rmhPassId,
				releaseDate,
				dateAdded,
				tomatoScore,
				fanScore,
				videoAssets,
				laspDefintions,
				criticIcon,
				fanIcon,
				nextGenManifest,
				nextGenAppData,
				nextGenCpeStyle,
				null,
				null,
				null
				);
		// Restores the stored selections. An empty definition becomes null. Any other value must
		// be the name of a Definition constant, or valueOf throws.
		content.setCurrentSelectedPreferences(StringHelper.isEmpty(definition) ? null : PhysicalAsset.Definition.valueOf(definition), audioLocale, subtitleLocale);
		// A date that fails to parse is ignored, so the locker is returned without an activation
		// date.
		if (!StringHelper.isEmpty(activationDate)) {
			try {
				content.setActivationDate(new SimpleDateFormat("MM-dd-yyyy").parse(activationDate));
			} catch (Exception e) {
				
			}
		}
		// The expiry text is only applied to rentals. Other rows keep the constructor's default
		// rental state.
		if (isRental) {
			content.setIsRental(true, expirationDate);
		}
		return content;
	}
	
	/**
	 * Returns one page of top-level lockers, filtered by type and by a substring of the name, or,
	 * when isRental is true, all of the user's rentals ordered by expiry. While reading rows, it
	 * schedules expired rentals for deletion and deletes rows whose pass id equals their rights
	 * id. Neither kind appears in the result.
	 */
	public List<ContentLocker> getLockerLevelContents(int start, int count, SortingFilterItem sort, String type, String searchValue, boolean isRental){
		
		List<ContentLocker> contents = new ArrayList<ContentLocker>();
		Cursor cursor = null;
		if (!isRental){
			String idClause = "";
			String searchClause = "";
			
			// The user id is written into the SQL literal with single quotes doubled, so a value
			// such as ab'c becomes 'ab''c'.
			if (!StringHelper.isEmpty(ElrorixApplication.getUserID())) {
				idClause = " AND " + CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName 
						+ " = '" + ElrorixApplication.getUserID().replace("'", "''") + "'";
			}
			
			// The search text is matched anywhere in the name through LIKE with % on both sides.
			// Quotes are doubled in the same way as for the user id.
			if (!StringHelper.isEmpty(searchValue)) {
				String s = searchValue.replace("'", "''");
				searchClause = " AND "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_NAME.columnName
						+ " LIKE '%" + s + "%'";
			}
			String query = "";
			
			// "ALL" drops the type test. Any other type adds a type = ? placeholder, which is
			// bound before the paging values.
			if ("ALL".equals(type)){
				query ="select * from " + TABLE_CONTENT_LOCKERS + " where (" + CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName
						+ " is NULL OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_TYPE
						+ " = 'SEASON' )"
						+ "AND " + CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.columnName + " = '0' "
						+ idClause +  searchClause;
			}
			else{
				query ="select * from " + TABLE_CONTENT_LOCKERS + " where (" + CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName
						+ " is NULL OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_TYPE
						+ " = 'SEASON' )"
						+ "AND "+ CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.columnName + " = '0' "
						+ "AND " + CONTENT_LOCKER_COLUMNS.COLUMN_TYPE.columnName
						+ " = ? "+ idClause +  searchClause;
					
						
			}
			
			
			
			// Every sort ends in LIMIT ?, ?, which in SQLite means offset then row count. With
			// start 20 and count 10, rows 21 to 30 of the ordered result are returned.
			if (SortingFilterItem.SORT_BY_ALPHABET_ASC.equals(sort)){
				 query =  query + " ORDER BY " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_NAME 
						+ " ASC,"
						+ CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED
						+ " ASC LIMIT ?, ?";
				 
			}
			else if (SortingFilterItem.SORT_BY_ALPHABET_DESC.equals(sort)){
				query = query + " ORDER BY " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_NAME + " DESC,"
						+ CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED
						+ " DESC LIMIT ?, ? ";
			}
			else if (SortingFilterItem.SORT_BY_DATE_ASC.equals(sort)){
				query = query + " ORDER BY " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE + " ASC, "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED
						+ " ASC LIMIT ?, ? ";
			}
			else if (SortingFilterItem.SORT_BY_DATE_DESC.equals(sort)){
				query = query + " ORDER BY " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE + " DESC, "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED
						+ " ASC LIMIT ?, ? ";
				
			}
			else if(SortingFilterItem.SORT_BY_DATE_ADDED_DESC.equals(sort)){
				query = query + " ORDER BY " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED + " DESC,"
						+ CONTENT_LOCKER_COLUMNS.COLUMN_NAME + " DESC LIMIT ?, ? ";
			}
			else {
				// An unknown or null sort adds no ORDER BY, so the page follows the table's own
				// row order.
				query = query + " LIMIT ?, ? ";				
			}
			// The bind arrays follow the placeholder order: the type (when present), then start,
			// then count.
			if ("ALL".equals(type)){
				cursor = database.rawQuery(query, 
						new String[]{Integer.toString(start), Integer.toString(count)});
			}
			else
				cursor = database.rawQuery(query, 
					new String[]{type, Integer.toString(start), Integer.toString(count)} );
		}
		else {
			// The rental list is not paged and ignores type and search. It filters on the current
			// user id and is_rental = 1, and orders by the stored expiry text.
			cursor = database.rawQuery("select * from " + TABLE_CONTENT_LOCKERS 
							+" where " +
							CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName
							+ " = ? AND "
							+ CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.columnName
							+" = 1 AND (" +  CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName
							+ " is NULL  OR " 
							+ CONTENT_LOCKER_COLUMNS.COLUMN_TYPE
							+ " = 'SEASON' ) ORDER BY "+ CONTENT_LOCKER_COLUMNS.COLUMN_EXPIRATION_DATE 
							+ " ASC", new String[]{ElrorixApplication.getUserID()});
		}
		
		// Rows are classified one by one. Expired rentals are collected, rows whose pass id equals
		// their rights id are deleted immediately, and the rest are returned in query order.
		if (cursor!= null){
			cursor.moveToFirst();
			
			List<ContentLocker> expiredContents = new ArrayList<ContentLocker>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				ContentLocker content = cursorToObject(cursor);
				// Expired rentals are excluded from the result and deleted together after the
				// cursor is closed.
				if (content.isRentalExpired()){
					expiredContents.add(content);
				}
				else if (content.getRMHPassId().equals(content.getRightsId())){
					// RMH pass Id equal to the rights Id: remove this entry
					deleteContentByRightsId(content.getRightsId());
				}
				else {
					contents.add(content);
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			// Expired rentals are handed to deleteContents, so their rows and downloaded files are
			// removed on a worker thread after this method returns.
			if (expiredContents.size() > 0){
				deleteContents(expiredContents);
			}
		}
			
		return contents;
	}
	
	/**
	 * Counts non-rental top-level rows (no parent rights id, or seasons). For the type "ALL" these
	 * are the rows whose type is SEASON or FEATURE or that are not fulfillable; for any other type,
	 * the rows of that type, as getLockerLevelContents lists them. The user and name filters match
	 * getLockerLevelContents.
	 */
	public int getLockerLevelContentsMatchCount(String type, String searchValue){
		int count = 0;
		String idClause = "";
		String searchClause = "";

		if (!StringHelper.isEmpty(ElrorixApplication.getUserID())) {
			idClause = " AND "
					+ CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName
					+ " = '" + ElrorixApplication.getUserID().replace("'", "''") + "'";
		}

		if (!StringHelper.isEmpty(searchValue)) {
			String s = searchValue.replace("'", "''");
			searchClause = " AND "
					+ CONTENT_LOCKER_COLUMNS.COLUMN_NAME.columnName
					+ " LIKE '%" + s + "%'";
		}
		
		// For "ALL", two placeholders receive SEASON and FEATURE. For any other type, the single
		// placeholder receives that type. The user and search clauses are built exactly as in
		// getLockerLevelContents.
		String query = "select COUNT(*) from " + TABLE_CONTENT_LOCKERS
						+ " where "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL.columnName
						+ " = '0' AND (" + CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID.columnName
						+ " is NULL OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_TYPE
						+ " = 'SEASON' )" 
						+ "AND (" + CONTENT_LOCKER_COLUMNS.COLUMN_TYPE.columnName
						+ " = ?"
						+ ("ALL".equals(type) ? " OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_TYPE.columnName
						+ " = ?"
						+ " OR " 
						+ CONTENT_LOCKER_COLUMNS.COLUMN_FULFILLABLE.columnName
						+ " = 0" : "") + " ) "
						+ idClause + searchClause;
		
		// A list of one type holds only that type's rows, so only they are counted.
		final Cursor cursor = database.rawQuery(query, "ALL".equals(type) ? new String[]{
				ElrorixContent.ContentType.SEASON.toString(),
				ElrorixContent.ContentType.FEATURE.toString()
		} : new String[]{type});
		// COUNT(*) always yields one row, so column 0 of that row holds the count, including 0.
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Returns the top-level lockers for rights ids that match either a row's rights id or its ES
	 * rights id. When an id matches an episode, its parent season is looked up instead through a
	 * recursive call. An empty or null list gives an empty result.
	 */
	public List<ContentLocker> getTopLevelContentsByRightsId (List<String> rightsIds){
		
		List<ContentLocker> contents = new ArrayList<ContentLocker>();
		
		if (rightsIds != null && rightsIds.size() > 0){
			// Builds a comma-separated list of quoted ids for the IN clauses. For example, ids A
			// and B'C become 'A', 'B''C'.
			String idList = "";
			for (int i = 0; i < rightsIds.size(); i++){
				// quotes are doubled to keep the ids inside their SQL literals
				String rightsId = String.valueOf(rightsIds.get(i)).replace("'", "''");
				if (i == 0){
					idList = "'" + rightsId + "'";
				}
				else {
					idList = idList + ", '" + rightsId + "'";
				}
			}
			Cursor cursor = null;
			// With a user id set, the parentheses group both IN tests before the owner filter.
			// Without one, rows of any owner match.
			if (!StringHelper.isEmpty(ElrorixApplication.getUserID())){
				cursor = database.rawQuery(
						"select * from " + TABLE_CONTENT_LOCKERS 
						+" where (" +
						CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName
						+ " in ("+idList+") OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_ES_RIGHTS_ID.columnName
						+" in (" + idList+") ) AND "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID.columnName
						+ " = ?",
						new String[]{ElrorixApplication.getUserID()});
			}
			else {
				cursor = database.rawQuery(
						"select * from " + TABLE_CONTENT_LOCKERS 
						+" where " +
						CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID.columnName
						+ " in ("+idList+") OR "
						+ CONTENT_LOCKER_COLUMNS.COLUMN_ES_RIGHTS_ID.columnName
						+" in (" + idList+")"
						, new String[]{});
			}
			
			// Top-level rows and seasons are returned directly. Each other row only contributes
			// its parent rights id, recorded once, to the list of seasons to fetch.
			if (cursor != null){
				List<String> downloadedSeasonIds = new ArrayList<String>();
				cursor.moveToFirst();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ContentLocker downloadedContent = cursorToObject(cursor);
					// An empty parent rights id or the SEASON type marks a row as top-level, the
					// same rule the SQL queries apply with parent_rights_id is NULL OR type =
					// 'SEASON'.
					if (StringHelper.isEmpty(downloadedContent.getParentRightsId())
							|| downloadedContent.getType() == ElrorixContent.ContentType.SEASON){
						contents.add(downloadedContent);
					}
					else {
						if (!downloadedSeasonIds.contains(downloadedContent.getParentRightsId())){
							downloadedSeasonIds.add(downloadedContent.getParentRightsId());
						}
					}
					
					cursor.moveToNext();
				}
				cursor.close();
				// The recursive call looks up the parent seasons by their rights ids. For example,
				// ids [E1], where E1 is an episode of season S1, leads to a second call with [S1]
				// that returns the season.
				if (downloadedSeasonIds.size() > 0){
					
					contents.addAll(getTopLevelContentsByRightsId(downloadedSeasonIds));
				}
			}
		}
		return contents;

	}
	
	/**
	 * Builds the create statement with the columns in the same order as the enum positions.
	 * cursorToObject depends on that order when it reads by index.
	 */
	public static String getTableCreationString(){
		StringBuilder sb = new StringBuilder();
		sb.append("create table ");
		sb.append(TABLE_CONTENT_LOCKERS + "(");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_ID + " integer primary key autoincrement, ");                 
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_CONTENT_ID+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_NAME+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_TYPE+" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE+" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_SHORT+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SYNOPSIS_LONG+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_ID+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_NUMBER_OF_DOWNLOAD+" integer,"); 
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_STREAM+" integer,"); 
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_DOWNLOAD+" integer,"); 
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_AUDIO_LANGUAGE+" text,");  
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_DATE+" text,");            
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_COUNTRY+" text,");         
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_LOCALE+" text,");                
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_IS_OFFLINE+" integer,");         
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_LOCAL_FILE_PATH+" text,");       
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_LOCAL_LICENSE_PATH+" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_FULFILLABLE +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_UV_UPGRADEABLE +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_GEO_IP_CHECK +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_DELIVERY_FORMAT +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_WEB_STREAM_LOCATION +" text,");
		
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_ES_CONTENT_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_ES_RIGHTS_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_DEFINITION +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_AUDIO +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SELECTED_SUBTITLE +" text,");
		
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_OLD_CID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_STUDIO +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SEASON_NUMBER +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_PARENT_RIGHTS_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_EPISODE_NUMBER +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_ID +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_FANS_SCORE +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_ROTTEN_TOMATO_SCORE +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_RMH_PASS_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_LASP +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_FLX_MOVIE_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_WB_LASP +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_SONIC_LASP +" text,");
		// Defaults to 0 and cannot be NULL. Because the column has integer affinity, SQLite turns
		// the text '0' in the queries into a number before comparing, so rows stored as 0 match.
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL +" integer not null DEFAULT '0',");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_EXPIRATION_DATE +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_ACTIVATION_DATE +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_CAN_CAST +" integer,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_RUNTIME +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_LASP_AVAIL +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_CRITIC_ICON +" text,");  
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_FANSCORE_ICON +" text,");  
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_STRING_ID +" text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_MANIFEST + " text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_APPDATA + " text,");
		sb.append(CONTENT_LOCKER_COLUMNS.COLUMN_NEXTGEN_CPESTYLE + " text");
		sb.append(");");
		return sb.toString();
		
	}
	/**
	 * Reports the table name to the base class, the same table used by the queries and the create
	 * statement in this class.
	 */
	@Override
	public String getDatabaseTableName() {
		return TABLE_CONTENT_LOCKERS;
	}
	
	
}
