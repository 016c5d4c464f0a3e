/*
 * Persists DRM download details (download URI, lasp, DRM server URL, device, download and portal
 * key ids, profile) under a rights id, and keeps a static map from rights id to DrmDownloadInfo
 * that every instance shares. addToDB upserts a row and then puts the object in the map;
 * getDrmDownloadInfo(ContentLocker) looks in the map under the rights id, then under the ES rights
 * id, and only then queries the table for either id. Only addToDB fills the map, so lookups
 * answered from the table are not cached, and deleteFromDB removes rows and map entries together.
 * Like the other data sources it needs open() to have run first.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.utils.StringHelper;

public class DrmDownloadInfoDataSource extends ElrorixDataSource<DrmDownloadInfo> {

	public static final String TABLE_DRM_DOWNLOAD_INFO = "drm_download_info";

	/**
	 * Static and keyed by rights id, so it outlives any instance and is seen by all of them;
	 * entries hold the very objects passed to addToDB.
	 */
	private static final HashMap<String, DrmDownloadInfo> drmDownloadInfoMap = new HashMap<String, DrmDownloadInfo>();

	/**
	 * Column numbers must match the column order in the create statement, since cursorToObject
	 * reads select * rows by position.
	 */
	enum DRM_DOWNLOAD_INFO_COLUMNS {
		COLUMN_ID(0, "_id"), 
		COLUMN_RIGHTS_ID(1, "rights_id"), 
		COLUMN_DOWNLOAD_URI(2, "download_uri"), 
		COLUMN_LASP(3, "lasp"), 
		COLUMN_DRM_SERVER_URL(4, "drm_server_url"), 
		COLUMN_DEVICE_ID(5, "device_id"), 
		COLUMN_DOWNLOAD_ID(6, "download_id"), 
		COLUMN_PORTAL_KEY_ID(7, "WVPortalKey"),
		COLUMN_PROFILE(8,"profile");

		public final String columnName;
		public final int columnNumber;

		DRM_DOWNLOAD_INFO_COLUMNS(int column_num, String column_name) {
			columnNumber = column_num;
			columnName = column_name;
		}

		public static String[] allColumns() {
			String[] columns = new String[values().length];
			for (int n = 0; n < columns.length; n++)
				columns[n] = values()[n].columnName;
			return columns;
		}

		@Override
		public String toString() {
			return columnName;
		}

	}

	public DrmDownloadInfoDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_DRM_DOWNLOAD_INFO;
	}
	/**
	 * With if not exists the statement does nothing when the table is already there; rights_id has
	 * no unique constraint, so one row per rights id rests on writes going through the lookup in
	 * addToDB.
	 */
	public static String getTableCreationString() {
		return "create table if not exists " + TABLE_DRM_DOWNLOAD_INFO
				+ "(" + DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_URI + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_LASP + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DRM_SERVER_URL + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DEVICE_ID + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_ID + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PORTAL_KEY_ID + " text, "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PROFILE + " text );";
	}

	/**
	 * check if exist first, then insert or update
	 * 
	 * @param drmDlInfo
	 */
	public void addToDB(DrmDownloadInfo drmDlInfo) {
		// Only the first row with this rights id is looked at: when none exists moveToFirst
		// returns false and a new row is inserted, otherwise that row is updated by its _id.
		Cursor cursor = database.rawQuery("select * from "
				+ TABLE_DRM_DOWNLOAD_INFO + " where "
				+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
				+ " = ?", new String[] { drmDlInfo.getRightsId() });
		if (cursor.moveToFirst() == false) {
			createDrmDownloadInfo(drmDlInfo, false, 0L);
		} else {
			long id = cursor
					.getLong(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID.columnNumber);
			createDrmDownloadInfo(drmDlInfo, true, id);
		}
		cursor.close();
		getDrmDownloadInfo(drmDlInfo.getRightsId());
		if (!drmDownloadInfoMap.containsKey(drmDlInfo.getRightsId())) {
			drmDownloadInfoMap.remove(drmDlInfo.getRightsId());
		}
		// put replaces any earlier entry for the rights id, so after this call the map returns
		// this object for it.
		drmDownloadInfoMap.put(drmDlInfo.getRightsId(), drmDlInfo);
	}

	/**
	 * (isUpdate == false) => insert; (true) => update
	 * 
	 * @param drmDlInfo
	 * @param isUpdate
	 * @param id
	 */
	public void createDrmDownloadInfo(DrmDownloadInfo drmDlInfo,
			boolean isUpdate, long id) {
		// A null lasp is stored as UNKNOWN and a null or NONE profile as NONE, so those two
		// columns are written on every call. Device id, download id and portal key are put only
		// when non-empty: on insert they stay null, and on update an empty value keeps the stored
		// one, e.g. updating with an empty portal key leaves the old key in place.
		ContentValues values = new ContentValues();
		values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName,
				drmDlInfo.getRightsId());
		values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_URI.columnName,
				drmDlInfo.getDownloadUri());
		values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_LASP.columnName, drmDlInfo
				.getLasp() != null ? drmDlInfo.getLasp().toString()
				: ContentLocker.Lasp.UNKNOWN.toString());
		values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DRM_SERVER_URL.columnName,
				drmDlInfo.getDrmServerUrl());
		if (!StringHelper.isEmpty(drmDlInfo.getDeviceId())) {
			values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DEVICE_ID.columnName,
					drmDlInfo.getDeviceId());
		}
		if (!StringHelper.isEmpty(drmDlInfo.getDownloadId())) {
			values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_ID.columnName,
					drmDlInfo.getDownloadId());
		}
		if (!StringHelper.isEmpty(drmDlInfo.getPortalKey())) {
			values.put(
					DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PORTAL_KEY_ID.columnName,
					drmDlInfo.getPortalKey());
		}
		if (drmDlInfo.getProfile() != null && !PhysicalAsset.Definition.NONE.equals(drmDlInfo.getProfile())) {
			values.put(
					DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PROFILE.columnName,
					drmDlInfo.getProfile().toString());
		}else{
			values.put(
					DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PROFILE.columnName,
					PhysicalAsset.Definition.NONE.toString());
		}

		if (!isUpdate) {
			database.insert(TABLE_DRM_DOWNLOAD_INFO, null, values);
		} else {
			database.update(TABLE_DRM_DOWNLOAD_INFO, values,
					DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID + " = ?",
					new String[] { Long.toString(id) });
		}
	}

	@Override
	protected DrmDownloadInfo cursorToObject(Cursor cursor) {
		// Reads every column by position from the current row and restores _id through setId; the
		// lasp and profile strings are turned back into enums by Lasp.match and Definition.parse.
		long id = cursor.getLong(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID.columnNumber);
		String rightsId = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnNumber);
		String downloadUri = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_URI.columnNumber);
		String lasp = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_LASP.columnNumber);
		String drmServerUrl = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DRM_SERVER_URL.columnNumber);
		String deviceId = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DEVICE_ID.columnNumber);
		String downlaodId = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_DOWNLOAD_ID.columnNumber);
		String potralKey = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PORTAL_KEY_ID.columnNumber);
		String profile = cursor.getString(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_PROFILE.columnNumber);
		
		/** Rows without a lasp value default to WB */
		if (StringHelper.isEmpty(lasp)) {
			lasp = ContentLocker.Lasp.WB.toString();
		}
		DrmDownloadInfo drmDlInfo = new DrmDownloadInfo(rightsId, downloadUri, ContentLocker.Lasp.match(lasp), drmServerUrl,
				deviceId, downlaodId, potralKey, PhysicalAsset.Definition.parse(profile));
		drmDlInfo.setId(id);
		return drmDlInfo;
	}

	@Override
	protected String[] getAllColumns() {
		return DRM_DOWNLOAD_INFO_COLUMNS.allColumns();
	}

	/**
	 * Returns the first row stored under rightsId, or null when StringHelper finds the id empty or
	 * no row matches; the map is neither read nor filled here.
	 */
	public DrmDownloadInfo getDrmDownloadInfo(String rightsId) {
		DrmDownloadInfo drmDlInfo = null;
		Cursor cursor = null;
		if (!StringHelper.isEmpty(rightsId)) {
			cursor = database
					.rawQuery(
							"select * from "
									+ TABLE_DRM_DOWNLOAD_INFO
									+ " where "
									+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
									+ " = ?", new String[] { rightsId });
		}
		if (cursor != null && cursor.moveToFirst()) {
			drmDlInfo = cursorToObject(cursor);
			cursor.close();
		}
		return drmDlInfo;
	}

	/**
	 * Moves the first row stored under oldRightsId to newRightsId by its _id, and does nothing for
	 * an empty old id. The map is not touched, so an entry cached under the old id stays there.
	 */
	public void updateDrmDownloadInfoRightsId(String oldRightsId, String newRightsId){
		if(!StringHelper.isEmpty(oldRightsId)){
			Cursor cursor = database
					.rawQuery(
							"select * from "
									+ TABLE_DRM_DOWNLOAD_INFO
									+ " where "
									+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
									+ " = ?", new String[] { oldRightsId });
			if(cursor != null && cursor.moveToFirst()){
				long id = cursor.getLong(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID.columnNumber);
				ContentValues values = new ContentValues();
				values.put(DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName, newRightsId);
				database.update(TABLE_DRM_DOWNLOAD_INFO, values, DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
			}
			cursor.close();
		}
	}
	
	/**
	 * @param content
	 * @return DrmDownloadInfo
	 */
	public DrmDownloadInfo getDrmDownloadInfo(ContentLocker content) {
		// Map hits come before the table: for rights id A and ES rights id B, a cached A wins,
		// then a cached B, and only then is the table queried for rights_id A or B, returning
		// whichever matching row the cursor yields first.
		DrmDownloadInfo drmDlInfo = null;
		Cursor cursor = null;
		if (drmDownloadInfoMap.containsKey(content.getRightsId())) {
			drmDlInfo = drmDownloadInfoMap.get(content.getRightsId());
		} else if (drmDownloadInfoMap.containsKey(content.getESRightsId())) {
			drmDlInfo = drmDownloadInfoMap.get(content.getESRightsId());
		} else {
			if (!StringHelper.isEmpty(content.getESRightsId())) {
				cursor = database
						.rawQuery(
								"select * from "
										+ TABLE_DRM_DOWNLOAD_INFO
										+ " where "
										+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
										+ " = ?" + " or "
										+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
										+ " = ?",
								new String[] { content.getRightsId(),
										content.getESRightsId() });
			}else{
				// Without an ES rights id the query matches the rights id alone.
				cursor = database
						.rawQuery(
								"select * from "
										+ TABLE_DRM_DOWNLOAD_INFO
										+ " where "
										+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID.columnName
										+ " = ?",
								new String[] { content.getRightsId()});
			}
			if (cursor != null && cursor.moveToFirst()) {
				drmDlInfo = cursorToObject(cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return drmDlInfo;
	}

	/**
	 * remove from database
	 * @param content
	 */
	public void deleteFromDB(ContentLocker content) {
		// Deletes rows stored under either id. Cache entries keyed by either id are
		// removed.
		if (!StringHelper.isEmpty(content.getESRightsId())) {
			database.delete(
					TABLE_DRM_DOWNLOAD_INFO,
					DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID + " = ? or "
							+ DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID
							+ " = ?",
					new String[] { content.getRightsId(),
							content.getESRightsId() });
			drmDownloadInfoMap.remove(content.getESRightsId());
		} else {
			database.delete(TABLE_DRM_DOWNLOAD_INFO,DRM_DOWNLOAD_INFO_COLUMNS.COLUMN_RIGHTS_ID + " = ?",new String[] { content.getRightsId() });
		}
		if(drmDownloadInfoMap.containsKey(content.getRightsId())){
			drmDownloadInfoMap.remove(content.getRightsId());
		}
	}
}
