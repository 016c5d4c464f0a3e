/*
 * Stores physical asset records per rights id in one SQLite table. addToDB looks for a row with
 * the same audio, standard and rights id. When one exists it updates that row by _id through
 * createPhysicalAsset; otherwise it inserts, so each such triple is kept once.
 * getPhysicalsAssetsByRightsId reads all rows of a rights id, and cursorToObject turns each into a
 * PhysicalAsset. Writes fill only the apid, rights id, audio and standard columns.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.PhysicalAsset;

public class PhysicalDataSource extends ElrorixDataSource<PhysicalAsset> {
	public static final String TABLE_PHYSICAL_ASSET = "elrorix_physical_asset";
	
	/**
	 * Each constant pairs a column name with a cursor index used when reading rows, and its
	 * toString yields the name for SQL building.
	 */
	enum PHYSICAL_ASSET_COLUMNS {
		COLUMN_ID(0, "_id"), COLUMN_RIGHTS_ID(1, "rights_id"), COLUMN_APID(2,
				"apid"), COLUMN_LANGUAGE(3, "language"), COLUMN_AUDIO(4,
				"audio"), COLUMN_IS_DELETED(5, "is_deleted"), COLUMN_STANDARD(
				6, "standard"), COLUMN_LOCAL_PATH(7, "local_path"), COLUMN_DRM_FRAMEWORK(
				8, "drm_frame_work"), COLUMN_LASP_VERSION(9, "lasp_version");

		public final String columnName;

		public final int columnNumber;

		private PHYSICAL_ASSET_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		public static String[] allColumns() {
			String[] retVal = new String[PHYSICAL_ASSET_COLUMNS.values().length];
			for (int i = 0; i < retVal.length; ++i) {
				retVal[i] = PHYSICAL_ASSET_COLUMNS.values()[i].columnName;
			}
			return retVal;
		}

		public String toString() {
			return columnName;
		}
	}

	public PhysicalDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_PHYSICAL_ASSET;
	}
	
	@Override
	protected PhysicalAsset cursorToObject(Cursor cursor) {
		String apid = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_APID.columnNumber);
		String rightsID = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnNumber);
		long id = cursor.getLong(PHYSICAL_ASSET_COLUMNS.COLUMN_ID.columnNumber);
		String language = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_LANGUAGE.columnNumber);
		String audio = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_AUDIO.columnNumber);
		boolean isDeleted = Boolean
				.getBoolean(cursor
						.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_IS_DELETED.columnNumber));
		// This column is found by name through getColumnIndex, unlike the others, which use the
		// fixed enum position.
		String standard = cursor
				.getString(cursor.getColumnIndex(PHYSICAL_ASSET_COLUMNS.COLUMN_STANDARD.columnName));
		String localPath = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_LOCAL_PATH.columnNumber);
		String drmFramework = cursor
				.getString(PHYSICAL_ASSET_COLUMNS.COLUMN_DRM_FRAMEWORK.columnNumber);

		// Only apid, audio, standard and the DRM framework value reach the asset; the last
		// constructor argument is passed as null.
		PhysicalAsset pAsset = new PhysicalAsset(apid, audio, standard, drmFramework, null);
		return pAsset;

	}

	@Override
	protected String[] getAllColumns() {
		return null;
	}
	
	/**
	 * Puts only four columns into the values. An insert leaves the others null, and an update
	 * leaves them as they were. elementId is read only when is_update is true.
	 */
	public void createPhysicalAsset(String apid, String rights_id,
			String audio, String standard, boolean is_update, long elementId) {
		ContentValues values = new ContentValues();
		values.put(PHYSICAL_ASSET_COLUMNS.COLUMN_APID.columnName, apid);
		values.put(PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName, rights_id);
		values.put(PHYSICAL_ASSET_COLUMNS.COLUMN_AUDIO.columnName, audio);
		values.put(PHYSICAL_ASSET_COLUMNS.COLUMN_STANDARD.columnName, standard);

		if (is_update == false) {
			database.insert(TABLE_PHYSICAL_ASSET, null, values);
		} else {
			// For example, elementId 7 rewrites apid, rights_id, audio and standard of the row
			// whose _id is 7 and touches no other row.
			int recordsUpdated = database.update(TABLE_PHYSICAL_ASSET, values,
					PHYSICAL_ASSET_COLUMNS.COLUMN_ID + " =?",
					new String[] { Long.toString(elementId) });
		}
	}

	public void addToDB(PhysicalAsset element, String rights_id) {
		Cursor cPAsset = database.rawQuery("select * from "
				+ TABLE_PHYSICAL_ASSET + " where "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_AUDIO.columnName + " = ? and "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_STANDARD.columnName + " = ? and "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?",
				new String[] { element.getAudio(), element.getStandard(), rights_id });
		cPAsset.moveToFirst();
		// A second call with the same audio, standard and rights id takes this branch and updates
		// the first matching row instead of adding another.
		if (cPAsset.getCount() > 0) {
			// record already exists, update it
			createPhysicalAsset(element.getCid(), rights_id, element
					.getAudio(), element.getStandard(), true, 
					cPAsset.getLong(PHYSICAL_ASSET_COLUMNS.COLUMN_ID.columnNumber));
		} else {
			// no record yet, create entry
			createPhysicalAsset(element.getCid(), rights_id, element
					.getAudio(), element.getStandard(), false, 0);

		}
		cPAsset.close();

	}
	
	public List<PhysicalAsset> getPhysicalsAssetsByRightsId(String rightsId) {
		Cursor cursor = database.rawQuery("select * from "
				+ TABLE_PHYSICAL_ASSET + " where "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName
				+ " = ? ", new String[] { rightsId });
		cursor.moveToFirst();
		List<PhysicalAsset> assets = new ArrayList<PhysicalAsset>();
		// When the rights id has no rows, the loop is skipped and an empty list is returned.
		if (cursor.getCount() > 0) {
			while (cursor.isAfterLast() == false) {
				PhysicalAsset asset = cursorToObject(cursor);
				assets.add(asset);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return assets;
	}

	public static String getTableCreationString() {
		// rights_id and apid are declared not null, so an insert with either one null is rejected;
		// SQLiteDatabase.insert reports that by returning -1 rather than throwing.
		return "create table " + TABLE_PHYSICAL_ASSET + "("
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_RIGHTS_ID
				+ " text not null, "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_APID
				+ " text not null, "
				+ PHYSICAL_ASSET_COLUMNS.COLUMN_LANGUAGE
				+ " text, " + PHYSICAL_ASSET_COLUMNS.COLUMN_AUDIO
				+ " text, " + PHYSICAL_ASSET_COLUMNS.COLUMN_STANDARD
				+ " text, " + PHYSICAL_ASSET_COLUMNS.COLUMN_LOCAL_PATH
				+ " text, " + PHYSICAL_ASSET_COLUMNS.COLUMN_IS_DELETED
				+ " text, " + PHYSICAL_ASSET_COLUMNS.COLUMN_DRM_FRAMEWORK
				+ " text);";
	}

}
