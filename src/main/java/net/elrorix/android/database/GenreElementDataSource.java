/*
 * Keeps genre strings tied to a rights id in one SQLite table, through the database handle
 * inherited from ElrorixDataSource. addToDB looks up the (genre, rights id) pair first and inserts
 * only when it is absent, so repeated calls leave one row per pair. getGenreListElementsByRightsId
 * reads those rows back, and cleanupOldRecord removes every row for a rights id. The GENRE_COLUMNS
 * enum pairs each column name with the position that cursorToObject reads, so its order must match
 * the column order in getTableCreationString.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.GenreListElement;

public class GenreElementDataSource extends ElrorixDataSource<GenreListElement> {
	public static final String TABLE_GENRE = "elrorix_genres";

	/**
	 * The positions hold because "select *" returns columns in table creation order: _id,
	 * release_type and rights_id come back as 0, 1 and 2.
	 */
	enum GENRE_COLUMNS {
		COLUMN_ID(0, "_id"), COLUMN_GENRE(1, "release_type"), COLUMN_RIGHTS_ID(
				2, "rights_id");

		public final String columnName;

		public final int columnNumber;

		private GENRE_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		public static String[] allColumns() {
			String[] retVal = new String[GENRE_COLUMNS.values().length];
			for (int i = 0; i < retVal.length; ++i) {
				retVal[i] = GENRE_COLUMNS.values()[i].columnName;
			}
			return retVal;
		}

		/**
		 * Returning the column name lets constants be concatenated straight into SQL, as
		 * cleanupOldRecord and getTableCreationString do.
		 */
		public String toString() {
			return columnName;
		}
	}

	public GenreElementDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_GENRE;
	}

	@Override
	protected String[] getAllColumns() {
		return GENRE_COLUMNS.allColumns();
	}

	public void addToDB(GenreListElement element, String rights_id) {
		Cursor cGenreElement = database.rawQuery("select * from "
				+ TABLE_GENRE + " where "
				+ GENRE_COLUMNS.COLUMN_GENRE.columnName + " = ? and "
				+ GENRE_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?",
				new String[] { element.getGenre(), rights_id });
		cGenreElement.moveToFirst();
		// Only the row count matters here; no column of a matching row is read.
		if (cGenreElement.getCount() == 0) {
			// genre not stored for these rights yet, create entry
			createGenre(element.getGenre(), rights_id, false, 0);
		}
		cGenreElement.close();
	}

	public void createGenre(String genre, String rights_id,
			boolean is_update, long elementId) {
		ContentValues values = new ContentValues();
		values.put(GENRE_COLUMNS.COLUMN_GENRE.columnName, genre);
		values.put(GENRE_COLUMNS.COLUMN_RIGHTS_ID.columnName, rights_id);

		if (is_update == false) {
			database.insert(TABLE_GENRE, null, values);
		}
	}
	
	//delete content based on rights id
	public void cleanupOldRecord(String content_id) {
		// Removes all rows whose rights_id equals content_id; when nothing matches, the table is
		// left unchanged.
		database.delete(TABLE_GENRE,
				GENRE_COLUMNS.COLUMN_RIGHTS_ID + " = ? ",
				new String[] { content_id });
	}

	@Override
	protected GenreListElement cursorToObject(Cursor cursor) {
		// Only the genre and _id columns reach the element; the row's rights id is not carried
		// over.
		String genre = cursor
				.getString(GENRE_COLUMNS.COLUMN_GENRE.columnNumber);
		long id = cursor.getLong(GENRE_COLUMNS.COLUMN_ID.columnNumber);

		GenreListElement element = new GenreListElement(genre);
		element.setId(id);
		return element;
	}

	public static String getTableCreationString() {
		return "create table " + TABLE_GENRE + "("
				+ GENRE_COLUMNS.COLUMN_ID + " integer primary key autoincrement, "
				+ GENRE_COLUMNS.COLUMN_GENRE + " text not null, "
				+ GENRE_COLUMNS.COLUMN_RIGHTS_ID + " text not null" + ");";
	}

	public List<GenreListElement> getGenreListElementsByRightsId(
			String rights_id) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_GENRE
				+ " where " + GENRE_COLUMNS.COLUMN_RIGHTS_ID.columnName
				+ " = ? ", new String[] { rights_id });
		cursor.moveToFirst();
		List<GenreListElement> elements = new ArrayList<GenreListElement>();
		// With no matching row the loop is skipped, and an empty list, never null, is returned.
		if (cursor.getCount() > 0) {
			while (cursor.isAfterLast() == false) {
				GenreListElement element = cursorToObject(cursor);
				elements.add(element);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return elements;
	}

}
