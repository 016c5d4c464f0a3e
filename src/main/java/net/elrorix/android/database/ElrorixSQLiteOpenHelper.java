/*
 * Keeps one shared SQLiteOpenHelper for the elrorix_dc2.db database, builds the full schema for
 * new installs, and migrates older schemas step by step. getInstance hands out the singleton.
 * Callers pair incrementOpenCount with close so the underlying connection is released only when
 * the count returns to zero. onCreate issues each data source's table creation statement.
 * onUpgrade enters a fall-through switch at the stored version and runs every later step in order,
 * so the order of the cases is the order of the migration.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Opens and upgrades the Elrorix database.
 * 
 * close() is overridden to only call super.close() once a decrementing open counter
 * reaches zero, so the shared singleton instance stays usable.
 */
public class ElrorixSQLiteOpenHelper extends SQLiteOpenHelper {

	
    /**
     * File name and schema version handed to the framework. When DATABASE_VERSION is above the
     * stored value, onUpgrade runs with the stored value as oldVersion, so any bump needs a
     * matching case below; 39 is currently the no-op case.
     */
    private static final String DATABASE_NAME = "elrorix_dc2.db";
    private static final int DATABASE_VERSION = 39;
    
    /**
     * Number of outstanding users of the shared helper. It is read and changed only inside the
     * synchronized incrementOpenCount and close, so both use this instance's lock.
     */
    private int m_openCount = 0;

    // shared singleton instance
    private static ElrorixSQLiteOpenHelper elrorixSqliteHelper = null;
    
    /**
     * Creates the singleton lazily under the class lock. The helper keeps the context given by the
     * first caller, and the context passed on any later call is not used.
     */
    public static synchronized ElrorixSQLiteOpenHelper getInstance (Context context) {
        if (elrorixSqliteHelper == null) {
            elrorixSqliteHelper = new ElrorixSQLiteOpenHelper(context);
        }
        
        return elrorixSqliteHelper;
    }
    
	/**
	 * Allows a different file name, cursor factory or version; an instance built this way is
	 * separate from the shared one and from its open counter.
	 */
	public ElrorixSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public ElrorixSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Call once per user before that user's matching close, otherwise the count never returns to
	 * zero at the right moment.
	 */
	public synchronized void incrementOpenCount () {
	    m_openCount++;
	}
	
	/**
	 * Decrements first and closes the real helper only when the count lands exactly on zero. For
	 * example, two increments followed by two closes leave 1 and then 0, so only the second close
	 * reaches super.close().
	 */
	@Override
	public synchronized void close () {
	    m_openCount--;
	    if (m_openCount == 0) {
	        super.close();
	    }
	}

	/**
	 * Runs only when the database has no schema yet. Each statement comes from the data source
	 * that owns the table, so a schema change belongs in that class together with a matching
	 * upgrade case below.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
	    ElrorixLogger.d("FlxDB", "ElrorixSQLiteOpenHelper: Creating tables");
	    database.execSQL(ContentDataSource.getTableCreationString());
	    database.execSQL(ContentToAssetDataSource.getTableCreationString());
	    database.execSQL(MediaListElementDataSource.getTableCreationString());
	    database.execSQL(AssetDataSource.getTableCreationString());
	    database.execSQL(GenreElementDataSource.getTableCreationString());
	    database.execSQL(RatingElementDataSource.getTableCreationString());
	    database.execSQL(ReleaseElementDataSource.getTableCreationString());
	    database.execSQL(TalentElementDataSource.getTableCreationString());
	    database.execSQL(PhysicalDataSource.getTableCreationString());
	    database.execSQL(UserUpgradeDataSource.getTableCreationString());
	    database.execSQL(DrmDownloadInfoDataSource.getTableCreationString());
	    database.execSQL(VideoAssetDataSource.getTableCreationString());
	    database.execSQL(ElrorixUVRightsIDMappingDataSource.getTableCreationString());
	    database.execSQL(PicassoCannotResetDataSource.getTableCreationString());

	    ElrorixLogger.d("FlxDB", "ElrorixSQLiteOpenHelper: Done Creating tables");
	}
	
	/**
	 * The switch starts at oldVersion and, with no break before the 34–38 group, runs every later
	 * step. For example, oldVersion 30 adds the portal key id column, skips the guarded block in
	 * case 31, adds the profile column, creates the PicassoCannotResetDataSource table, then drops
	 * and recreates content_lockers. Versions 12 to 38 all end with that drop and recreate, 39
	 * does nothing, and any other value falls to default.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ElrorixLogger.w("FlxDB", "ElrorixSQLiteOpenHelper: Upgrading database from version " 
				+ oldVersion + " to " + newVersion);
		// note the fall through intent here
		switch (oldVersion) {
		    // Unless a DEFAULT is given, as in case 24, each added column reads null in existing
		    // rows until those rows are rewritten.
		    case 12:
		        ElrorixLogger.w("FlxDB", "Adding new column COLUMN_OWNER_ELRORIX_ID into content_lockers table");
		        String addOwnerIDColumn = "ALTER TABLE content_lockers" 
		                + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_OWNER_ELRORIX_ID + " integer";
		        db.execSQL(addOwnerIDColumn);
            case 13:
                ElrorixLogger.w("FlxDB", "Adding new columns COLUMN_ROTTEN_TOMATO_SCORE & COLUMN_FANS_SCORE into content_lockers table");
                String addRTColumn = "ALTER TABLE content_lockers" 
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_ROTTEN_TOMATO_SCORE + " integer";
                db.execSQL(addRTColumn);
                String addFansColumn = "ALTER TABLE content_lockers" 
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_FANS_SCORE + " integer";
                db.execSQL(addFansColumn);
            // Rewrites the stored rights type text 'DC2' to the text of
            // ContentLocker.RightsType.DC and 'UV' to that of DC_UV. The enum values are
            // concatenated into the SQL as quoted literals.
            case 14:
                String updateLockersDCRightsType = "UPDATE content_lockers" 
                        + " SET " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + " = '" + ContentLocker.RightsType.DC + "' WHERE " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + " = 'DC2'";
                db.execSQL(updateLockersDCRightsType);
                String updateLockersUVRightsType = "UPDATE content_lockers" 
                        + " SET " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + " = '" + ContentLocker.RightsType.DC_UV + "' WHERE " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RIGHTS_TYPE + " = 'UV'";
                db.execSQL(updateLockersUVRightsType);
            case 15:
                String addRMHPassIdColumn = "ALTER TABLE content_lockers" 
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RMH_PASS_ID + " text";
                db.execSQL(addRMHPassIdColumn);
            case 16:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD lasp text");
            case 17:
                {
                    // Moves rights ids from contents_to_assetS into elrorix_asset as one asset
                    // row per rights id. An asset linked to three rights ids keeps its row with
                    // the first id and gets two new copies carrying the other two. An asset with
                    // no links keeps a null rights id. The old table is dropped only after every
                    // asset has been processed.
                    db.execSQL("ALTER TABLE elrorix_asset"
                            + " ADD " + AssetDataSource.ASSET_COLUMNS.COLUMN_RIGHTS_ID + " text");
                    //copy data
                    Cursor c1 = db.query("elrorix_asset", AssetDataSource.ASSET_COLUMNS.allColumns(), null, null, null, null, null);
                    // moveToFirst plus the count check keeps the loop from reading an empty
                    // cursor. An empty elrorix_asset table goes straight to dropping the old link
                    // table.
                    c1.moveToFirst();
                    if (c1.getCount() > 0) {
                        while (!c1.isAfterLast()) {
                            final String type = c1.getString(AssetDataSource.ASSET_COLUMNS.COLUMN_ASSET_TYPE.columnNumber);
                            final String subType = c1.getString(AssetDataSource.ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnNumber);
                            final String imageURL = c1.getString(AssetDataSource.ASSET_COLUMNS.COLUMN_IMAGE_URL.columnNumber);
                            final long id = c1.getLong(AssetDataSource.ASSET_COLUMNS.COLUMN_ID.columnNumber);
                            List<String> rightsIds = new ArrayList<String>();

                            // Links are matched on the image URL, so every asset row sharing a URL
                            // picks up the same rights ids.
                            Cursor c2A = db.rawQuery("select * from contents_to_assetS where " + ContentToAssetDataSource.CONTENT_TO_ASSETS.COLUMN_ASSET_URL.columnName + " = ?", new String[] {imageURL});
                            c2A.moveToFirst();
                            if (c2A.getCount() > 0) {
                                while (!c2A.isAfterLast()) {
                                    rightsIds.add(c2A.getString(ContentToAssetDataSource.CONTENT_TO_ASSETS.COLUMN_RIGHTS_ID.columnNumber));
                                    c2A.moveToNext();
                                }
                            }
                            c2A.close();

                            for (int i = 0; i < rightsIds.size(); i++) {
                                final ContentValues values = new ContentValues();
                                values.put(AssetDataSource.ASSET_COLUMNS.COLUMN_ASSET_TYPE.columnName, type);
                                values.put(AssetDataSource.ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnName, subType);
                                values.put(AssetDataSource.ASSET_COLUMNS.COLUMN_IMAGE_URL.columnName, imageURL);
                                values.put(AssetDataSource.ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName, rightsIds.get(i));
                                // The first id is written into the existing row by _id, so the
                                // asset keeps its primary key. Each later id becomes a new row
                                // with a new key.
                                if (i == 0) {
                                    db.update("elrorix_asset", values, AssetDataSource.ASSET_COLUMNS.COLUMN_ID.columnName + " = ?", new String[] {Long.toString(id)});
                                } else {
                                    db.insert("elrorix_asset", null, values);
                                }
                            }
                            c1.moveToNext();
                        }
                    }
                    c1.close();
                    // The link table is dropped only after the loop because the loop reads from it
                    // for every asset.
                    db.execSQL("DROP TABLE contents_to_assetS");
                }
            case 18:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RELEASE_DATE + " integer");
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_DATE_ADDED + " integer");
            case 19:
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_LASP + " text");
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DRM_SERVER_URL + " text");
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DEVICE_ID + " text");
            case 20:
                db.execSQL("ALTER TABLE elrorix_physical_asset"
                        + " ADD " + PhysicalDataSource.PHYSICAL_ASSET_COLUMNS.COLUMN_DRM_FRAMEWORK + " text");
            case 21:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_FLX_MOVIE_ID + " text");
            case 22:
                // Creates the video asset table from its current full definition rather than
                // altering an existing one.
                db.execSQL(VideoAssetDataSource.getTableCreationString());
            case 23:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_WB_LASP + " text");
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_SONIC_LASP + " text");
            case 24:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_IS_RENTAL + " integer not null DEFAULT '0'");
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_EXPIRATION_DATE + " text");
            case 25:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_ACTIVATION_DATE + " text");
            case 26:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_CAN_CAST + " integer");
            case 27:
                db.execSQL(ElrorixUVRightsIDMappingDataSource.getTableCreationString());
            case 28:
                db.execSQL("ALTER TABLE content_lockers"
                        + " ADD " + ContentDataSource.CONTENT_LOCKER_COLUMNS.COLUMN_RUNTIME + " text");
            case 29:
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_ID + " text");
            case 30:
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PORTAL_KEY_ID + " text");
            case 31:
                // Reaching this case by falling through from 30 or earlier has already added the
                // portal key id column, so this step runs only for databases stored at 31. A
                // failure, such as the column already existing, is logged under FlxMain and the
                // upgrade carries on.
                if (oldVersion == 31) {
                    try {
                        db.execSQL("ALTER TABLE drm_download_info"
                                + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PORTAL_KEY_ID + " text");
                    } catch (SQLException e) {
                        ElrorixLogger.e("FlxMain", e.getLocalizedMessage());
                    }
                }
            case 32:
                db.execSQL("ALTER TABLE drm_download_info"
                        + " ADD " + DrmDownloadInfoDataSource.DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PROFILE + " text");
            case 33:
                db.execSQL(PicassoCannotResetDataSource.getTableCreationString());
            // Versions 34 to 38 share one step. content_lockers is dropped with all its rows and
            // rebuilt from the current definition, so the ALTER steps on content_lockers earlier
            // in the same run end up in a fresh table. The break keeps execution out of default.
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                db.execSQL("DROP TABLE content_lockers");
                db.execSQL(ContentDataSource.getTableCreationString());
                break;
            // The current version, so no step is needed.
            case 39:
                break;
		    // Any version not listed, such as one below 12, loses the nine tables dropped here and
		    // then gets a fresh schema from onCreate. Tables that onCreate creates but are not in
		    // this list are not dropped.
		    default:
				ElrorixLogger.w("FlxDB", "Destroying all old data");
				db.execSQL("DROP TABLE IF EXISTS content_lockers");
				db.execSQL("DROP TABLE IF EXISTS contents_to_assetS");
				db.execSQL("DROP TABLE IF EXISTS media_list_element");
				db.execSQL("DROP TABLE IF EXISTS elrorix_asset");
				db.execSQL("DROP TABLE IF EXISTS elrorix_genres");
				db.execSQL("DROP TABLE IF EXISTS elrorix_ratings");
				db.execSQL("DROP TABLE IF EXISTS elrorix_releases");
				db.execSQL("DROP TABLE IF EXISTS elrorix_talents");
				db.execSQL("DROP TABLE IF EXISTS elrorix_physical_asset");
				onCreate(db);
				break;
		}
	}

	
}
