/*
 * Stores one row per user email and upgrade key, recording when that row was last written and the
 * app version code at that moment. addToDB looks for an existing row with the same email and key
 * and passes its _id to createUserUpdateData, which updates that row or inserts a new one, so
 * repeated calls keep one row per pair. Reads select every column and map rows through
 * cursorToObject, whose fixed column indexes come from the column enum and match the column order
 * in the table creation string.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.UserUpgradeData;
import net.elrorix.android.util.utils.StringHelper;

public class UserUpgradeDataSource extends ElrorixDataSource<UserUpgradeData> {
	public static final String TABLE_USER_UPGRADE_DATA = "elrorix_user_upgrade_data"; // in the db so don't change this value
	
	public UserUpgradeDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_USER_UPGRADE_DATA;
	}
	
	@Override
	protected String[] getAllColumns() {
		return USER_UPGRADE_DATA_COLUMNS.allColumns();
	}
	
	/**
	 * Reads each value by its fixed index, which works because select * returns columns in the
	 * order the table was created with.
	 */
	@Override
	protected UserUpgradeData cursorToObject(Cursor cursor) {
		String userEmail = cursor.getString(USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL.columnNumber);
		String upgradeKey = cursor.getString(USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_KEY.columnNumber);
		String upgradeDate = cursor.getString(USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_DATE.columnNumber);
		int appVersionCode = cursor.getInt(USER_UPGRADE_DATA_COLUMNS.COLUMN_APP_VERSION_NUMBER.columnNumber);
		UserUpgradeData userUpgradeData = new UserUpgradeData(userEmail,upgradeKey,appVersionCode, upgradeDate);
		return userUpgradeData;
	}
	
	
	/**
	 * Binds the email and the key's toString value as query arguments, and returns only the first
	 * matching row, or null when none matches.
	 */
	public UserUpgradeData getUserUpgradeData(String userEmail, UserUpgradeData.UpgradeKey upgradeKey) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_USER_UPGRADE_DATA
				+ " where " + USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL.columnName + " = ? "
				+ "and " + USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_KEY.columnName + " = ?", new String[]{userEmail, upgradeKey.toString()});
		UserUpgradeData userUpdateData = null;
		if (cursor.moveToFirst()) {
			userUpdateData = cursorToObject(cursor);
		}
		cursor.close();

		return userUpdateData;
	}
	
	/**
	 * Collects every row for the email in cursor order, so no match gives an empty list rather
	 * than null.
	 */
	public List<UserUpgradeData> getUserUpgradeDataList(String userEmail) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_USER_UPGRADE_DATA
				+ " where " + USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL.columnName + " = ? ", new String[]{userEmail});
		cursor.moveToFirst();

		List<UserUpgradeData> userUpgradeDataList = new ArrayList<UserUpgradeData>();
		if (cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) {
				userUpgradeDataList.add(cursorToObject(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();

		return userUpgradeDataList;
	}
	
	/**
	 * Only the email and key of the given object are used; the date and version code are taken
	 * fresh in createUserUpdateData, so adding an existing pair again refreshes both. For example,
	 * if the pair already sits in the row with _id 3, row 3 is updated and no second row appears.
	 */
	public void addToDB(UserUpgradeData userUpgradeData) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_USER_UPGRADE_DATA
				+ " where " + USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL.columnName + " = ? "
				+ "and " + USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_KEY.columnName + " = ?", new String[]{userUpgradeData.getUserEmail(), userUpgradeData.getUpgradeKey().toString()});
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			// if this is an update case, grab the existing row
			long rowId = cursor.getLong(USER_UPGRADE_DATA_COLUMNS.COLUMN_ID.columnNumber);
			createUserUpdateData(userUpgradeData.getUserEmail(),userUpgradeData.getUpgradeKey().toString(), true, rowId);
		} else {
			createUserUpdateData(userUpgradeData.getUserEmail(),userUpgradeData.getUpgradeKey().toString(), false, 0);
		}
		cursor.close();
	}
	
	/**
	 * When is_update is false rowId is ignored and a new row is inserted; when it is true, the row
	 * whose _id equals rowId is overwritten.
	 */
	public void createUserUpdateData(String userEmail,String upgradeKey, boolean is_update, long rowId) {
		// The timestamp is taken in UTC and formatted by UserUpgradeData, so stored dates do not
		// depend on the device time zone.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date nowDate = now.getTime();
		String upgradeDate = UserUpgradeData.formatDateToString(nowDate);

		ContentValues values = new ContentValues();
		values.put(USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL.columnName, userEmail);
		values.put(USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_KEY.columnName, upgradeKey);
		values.put(USER_UPGRADE_DATA_COLUMNS.COLUMN_APP_VERSION_NUMBER.columnName, Integer.valueOf(ElrorixApplication.getVersionCode()));
		// The date column is written only when the formatted string is non-empty; on an update, a
		// column left out keeps its stored value.
		if(!StringHelper.isEmpty(upgradeDate)) {
			values.put(USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_DATE.columnName, upgradeDate);
		}
		if (!is_update) {
			database.insert(TABLE_USER_UPGRADE_DATA, null, values);
		} else {
			database.update(TABLE_USER_UPGRADE_DATA, values, USER_UPGRADE_DATA_COLUMNS.COLUMN_ID.columnName + " =?", new String[]{Long.toString(rowId)});
		}
	}
	
	/**
	 * Column names come from the enum's toString, and this column order must match each constant's
	 * columnNumber, because cursorToObject reads by index. The if not exists clause lets this
	 * statement run again on a database that already has the table.
	 */
	public static String getTableCreationString() {
		return "create table if not exists " + TABLE_USER_UPGRADE_DATA + "("
				+ USER_UPGRADE_DATA_COLUMNS.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ USER_UPGRADE_DATA_COLUMNS.COLUMN_EMAIL + " text not null,"
				+ USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_KEY + " text not null,"
				+ USER_UPGRADE_DATA_COLUMNS.COLUMN_APP_VERSION_NUMBER + " integer not null,"
				+ USER_UPGRADE_DATA_COLUMNS.COLUMN_UPGRADE_DATE + " text not null);";
	}

	/**
	 * Pairs a cursor index with a column name; the index must equal the constant's declaration
	 * position, since allColumns builds its array in that order.
	 */
	enum USER_UPGRADE_DATA_COLUMNS {
		COLUMN_ID(0,"_id"), 
		COLUMN_EMAIL(1,"user_email"), 
		COLUMN_UPGRADE_KEY(2,"upgrade_key"),
		COLUMN_APP_VERSION_NUMBER(3,"app_version_number"),
		COLUMN_UPGRADE_DATE(4, "upgrade_date");

		public final String columnName;
		public final int columnNumber;

		private USER_UPGRADE_DATA_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		/**
		 * Returns the names in declaration order, so index 0 is _id and index 4 is upgrade_date.
		 */
		public static String[] allColumns() {
			String[] allColumns = new String[USER_UPGRADE_DATA_COLUMNS.values().length];
			for (int i = 0; i < allColumns.length; i++) {
				allColumns[i] = USER_UPGRADE_DATA_COLUMNS.values()[i].columnName;
			}
			return allColumns;
		}

		@Override
		public String toString() {
			return columnName;
		}

	}
}
