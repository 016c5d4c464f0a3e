/*
 * Keeps a set of image URLs in one SQLite table. addToDB stores a URL only when it is not there
 * yet, and getAllBadUrls returns every stored URL as a plain string list. Each row goes through
 * cursorToObject into a PicassoBadUrl before its URL is taken out.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.PicassoBadUrl;

public class PicassoCannotResetDataSource extends
		ElrorixDataSource<PicassoBadUrl> {
	public static final String TABLE_PICASSO_CANNOT_RESET = "picasso_cannot_reset_urls";

	enum PPICASSO_BAD_URL_COLUMNS {
		/**
		 * The URL is kept in a column named rights_id; positions 0 and 1 match the creation order
		 * in getTableCreationString.
		 */
		COLUMN_ID(0, "_id"), COLUMN_URL(1, "rights_id");

		public final String columnName;

		public final int columnNumber;

		private PPICASSO_BAD_URL_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		public static String[] allColumns() {
			String[] retVal = new String[PPICASSO_BAD_URL_COLUMNS.values().length];
			for (int i = 0; i < retVal.length; ++i) {
				retVal[i] = PPICASSO_BAD_URL_COLUMNS.values()[i].columnName;
			}
			return retVal;
		}

		public String toString() {
			return columnName;
		}
	}

	public PicassoCannotResetDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_PICASSO_CANNOT_RESET;
	}

	public void addToDB(String url) {
		Cursor BadUrl = database.rawQuery("select * from "
				+ TABLE_PICASSO_CANNOT_RESET + " where "
				+ PPICASSO_BAD_URL_COLUMNS.COLUMN_URL.columnName + " = ?",
				new String[] { url });
		BadUrl.moveToFirst();
		// When the URL is already present nothing is written, so each URL is stored at most once.
		if (BadUrl.getCount() == 0) {
			// create entry
			ContentValues values = new ContentValues();
			values.put(PPICASSO_BAD_URL_COLUMNS.COLUMN_URL.columnName, url);
			database.insert(TABLE_PICASSO_CANNOT_RESET, null, values);
		}
		BadUrl.close();

	}

	@Override
	protected PicassoBadUrl cursorToObject(Cursor cursor) {
		String url = cursor
				.getString(PPICASSO_BAD_URL_COLUMNS.COLUMN_URL.columnNumber);
		PicassoBadUrl badUrl = new PicassoBadUrl(url);
		return badUrl;
	}

	public static String getTableCreationString() {
		return "create table " + TABLE_PICASSO_CANNOT_RESET + "("
				+ PPICASSO_BAD_URL_COLUMNS.COLUMN_ID
				+ " integer primary key autoincrement, "
				+ PPICASSO_BAD_URL_COLUMNS.COLUMN_URL + " text not null);";
	}

	public List<String> getAllBadUrls() {
		Cursor cursor = database.rawQuery("select * from "
				+ TABLE_PICASSO_CANNOT_RESET, new String[] {});
		List<String> badUrls = new ArrayList<String>();
		// moveToFirst returns false on an empty cursor, so an empty table yields an empty list
		// without entering the loop.
		if ((cursor != null) && cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				PicassoBadUrl badUrl = cursorToObject(cursor);
				badUrls.add(badUrl.getImageUrl());
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return badUrls;
	}

	@Override
	protected String[] getAllColumns() {
		return null;
	}

}
