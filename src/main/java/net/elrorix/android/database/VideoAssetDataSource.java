/*
 * Stores video assets under a rights id, each with a type, an optional subtype, a thumbnail URL
 * and an asset URL. addToDB searches for a row with the same rights id, type and subtype, and
 * createVideoAsset then inserts a new row or overwrites the found one by _id, so each such triple
 * keeps one row. getVideoAssetsByRightsId reads every asset for a rights id through
 * cursorToObject, which reads columns by the fixed indexes defined in the column enum.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.VideoAsset;

public class VideoAssetDataSource extends ElrorixDataSource<VideoAsset> {
	public static final String TABLE_VIDEO_ASSET = "elrorix_video_asset";

	public VideoAssetDataSource(Context context) {
		super(context);
	}
	
	@Override
	public String getDatabaseTableName() {
		return TABLE_VIDEO_ASSET;
	}
	
	@Override
	protected String[] getAllColumns() {
		return VIDEO_ASSET_COLUMNS.allColumns();
	}
	
	
	public void addToDB(VideoAsset videoAsset, String rightId) {
		String subType = videoAsset.getSubType();
		// SQL equality never matches NULL, so a null subtype switches the clause to is null and
		// binds only two arguments; a non-null subtype adds a third bound argument.
		Cursor cursor = database.rawQuery("select * from " + TABLE_VIDEO_ASSET
				 + " where " + VIDEO_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?"
				 + " and " + VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_TYPE.columnName + " = ?"
				 + " and " + VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_SUB_TYPE.columnName + (subType == null ? " is null" : " =?"), 
				 subType == null ? new String[]{rightId, videoAsset.getType()} : new String[]{rightId, videoAsset.getType(), subType});
		
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			createVideoAsset(videoAsset, rightId, false, 0);
		} else {
			// If several rows match, the first row's _id is the one updated.
			int rowId = cursor.getInt(VIDEO_ASSET_COLUMNS.COLUMN_ID.columnNumber);
			createVideoAsset(videoAsset, rightId, true, rowId);
		}
		cursor.close();
	}
	
	/**
	 * Every column except _id is written, so an update replaces the subtype, thumbnail and URL
	 * with the new object's values, nulls included.
	 */
	public void createVideoAsset(VideoAsset videoAsset, String rightId, boolean is_update, long rowId) {
		ContentValues values = new ContentValues();
		values.put(VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_TYPE.columnName, videoAsset.getType());
		values.put(VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_SUB_TYPE.columnName, videoAsset.getSubType());
		values.put(VIDEO_ASSET_COLUMNS.COLUMN_THUMBNAIL.columnName, videoAsset.getThumbnailURL());
		values.put(VIDEO_ASSET_COLUMNS.COLUMN_URL.columnName, videoAsset.getAssetURL());
		values.put(VIDEO_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName, rightId);

		
		if (!is_update) {
			database.insert(TABLE_VIDEO_ASSET, null, values);
		} else {
			database.update(TABLE_VIDEO_ASSET, values, VIDEO_ASSET_COLUMNS.COLUMN_ID.columnName + " = ?", new String[]{Long.toString(rowId)});
		}
	}
	
	/**
	 * The rights id is not copied into the VideoAsset; the row's _id is set on it instead, so
	 * callers get the database id.
	 */
	@Override
	protected VideoAsset cursorToObject(Cursor cursor) {
		String videoAssetType = cursor.getString(VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_TYPE.columnNumber);
		String videoAssetSubtype = cursor.getString(VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_SUB_TYPE.columnNumber);
		String thumbnail = cursor.getString(VIDEO_ASSET_COLUMNS.COLUMN_THUMBNAIL.columnNumber);
		String url = cursor.getString(VIDEO_ASSET_COLUMNS.COLUMN_URL.columnNumber);
		long rowId = cursor.getLong(VIDEO_ASSET_COLUMNS.COLUMN_ID.columnNumber);
		VideoAsset videoAsset = new VideoAsset(videoAssetType,videoAssetSubtype,url,thumbnail);
		videoAsset.setId(rowId);
		return videoAsset;
	}
	
	/**
	 * Returns an empty list, not null, when no row has this rights id.
	 */
	public List<VideoAsset> getVideoAssetsByRightsId(String rightId) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_VIDEO_ASSET
				+ " where " + VIDEO_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? ", new String[]{rightId});
		cursor.moveToFirst();
		List<VideoAsset> videoAssetList = new ArrayList<VideoAsset>();
		if (cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) {
				videoAssetList.add(cursorToObject(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return videoAssetList;
	}
	
	
	/**
	 * Without if not exists this statement fails when the table is already there, so it must run
	 * only on a database lacking it. Only the type column is not null; subtype, thumbnail, URL and
	 * rights id accept null.
	 */
	public static String getTableCreationString() {
		return "create table " + TABLE_VIDEO_ASSET + "("
		+ VIDEO_ASSET_COLUMNS.COLUMN_ID + " integer primary key autoincrement, "
		+ VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_TYPE + " text not null,"
		+ VIDEO_ASSET_COLUMNS.COLUMN_VIDEO_ASSET_SUB_TYPE + " text," 
		+ VIDEO_ASSET_COLUMNS.COLUMN_THUMBNAIL + " text,"
		+ VIDEO_ASSET_COLUMNS.COLUMN_URL + " text,"
		+ VIDEO_ASSET_COLUMNS.COLUMN_RIGHTS_ID + " text);";
	}
	
	/**
	 * Each columnNumber must equal the column's position in the created table, since
	 * cursorToObject reads values by index from select *.
	 */
	enum VIDEO_ASSET_COLUMNS {
		COLUMN_ID(0, "_id"),
		COLUMN_VIDEO_ASSET_TYPE(1, "video_asset_type"),
		COLUMN_VIDEO_ASSET_SUB_TYPE(2, "video_asset_sub_type"),
		COLUMN_THUMBNAIL(3, "thumbnail"),
		COLUMN_URL(4, "url"),
		COLUMN_RIGHTS_ID(5, "rights_id");
		

		public final String columnName;
		public final int columnNumber;

		private VIDEO_ASSET_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		/**
		 * Returns the names in declaration order, so index 0 is _id and index 5 is rights_id.
		 */
		public static String[] allColumns() {
			String[] allColumns = new String[VIDEO_ASSET_COLUMNS.values().length];
			for (int i = 0; i < allColumns.length; i++) {
				allColumns[i] = VIDEO_ASSET_COLUMNS.values()[i].columnName;
			}
			return allColumns;
		}

		@Override
		public String toString() {
			return columnName;
		}

	}
}
