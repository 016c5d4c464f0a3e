/*
 * Caches media list entries in one SQLite table: URL, bitrate, profile, media and transfer type,
 * file type, apid, a stream flag and a profile name. addToDB keys rows on URL plus stream flag. It
 * inserts when no row matches; otherwise it overwrites the first match by calling
 * createMediaListElement with is_update true and that row's _id. Entries are read back by URL or
 * by apid and stream flag, and cursorToObject turns each row into an object. Reads go by column
 * index, so the positions in MEDIALIST_COLUMNS must follow the order in getTableCreationString.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.MediaListElement;

public class MediaListElementDataSource extends ElrorixDataSource<MediaListElement> {
	public static final String TABLE_MEDIA_LIST_ELEMENT = "media_list_element";

	enum MEDIALIST_COLUMNS {
		/**
		 * Indexes 0 to 9 follow the column order in getTableCreationString, which is the order
		 * "select *" returns; "birate" is the column name actually used in every query and in the
		 * table.
		 */
		COLUMN_ID(0, "_id"), COLUMN_URL(1, "url"), COLUMN_BITRATE(2, "birate"), COLUMN_BITRATE_PROFILE(
				3, "bitrate_profile"), COLUMN_MEDIA_TYPE(4, "media_type"), COLUMN_MEDIA_TRANSFER_TYPE(
				5, "media_transfer_type"), COLUMN_FILE_TYPE(6, "file_type"), COLUMN_APID(7, "apid"), COLUMN_IS_STREAM_MEDIA(8,
				"isStreamMedia"), COLUMN_PROFILE_NAME(9, "profile_name");

		public final String columnName;

		public final int columnNumber;

		private MEDIALIST_COLUMNS(int columnNumber, String columnName) {
			this.columnName = columnName;
			this.columnNumber = columnNumber;
		}

		public static String[] allColumns() {
			String[] retVal = new String[MEDIALIST_COLUMNS.values().length];
			for (int i = 0; i < retVal.length; ++i) {
				retVal[i] = MEDIALIST_COLUMNS.values()[i].columnName;
			}
			return retVal;
		}

		public String toString() {
			return columnName;
		}
	}

	public MediaListElementDataSource(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseTableName() {
		return TABLE_MEDIA_LIST_ELEMENT;
	}

	@Override
	protected String[] getAllColumns() {
		return MEDIALIST_COLUMNS.allColumns();
	}
	
	
	public void addToDB(MediaListElement element, String apid, boolean isStreamingURL) {
		Cursor cMediaListElement = database.rawQuery("select * from "
				+ TABLE_MEDIA_LIST_ELEMENT + " where "
				+ MEDIALIST_COLUMNS.COLUMN_URL.columnName + " = ? and "
				+ MEDIALIST_COLUMNS.COLUMN_IS_STREAM_MEDIA + " =?",
				new String[] { element.getUrl(), Boolean.toString(isStreamingURL) });
		cMediaListElement.moveToFirst();
		if (cMediaListElement.getCount() == 0) {
			// url not stored yet, create entry
			createMediaListElement(element.getUrl(), element.getBitrate(),
					element.getBitrate_profile().toString(), element.getMedia_type()
							.toString(), element.getMedia_transfer_type().toString(),
					element.getFileType().toString(), apid, isStreamingURL, element.getProfileName(), false, 0);
		} else {
			// Only the _id of the first matching row is taken, so the update rewrites that single
			// row.
			long rowId = cMediaListElement.getLong(MEDIALIST_COLUMNS.COLUMN_ID.columnNumber);
			createMediaListElement(element.getUrl(), element.getBitrate(),
					element.getBitrate_profile().toString(), element.getMedia_type()
					.toString(), element.getMedia_transfer_type().toString(),
					element.getFileType().toString(), apid, isStreamingURL, element.getProfileName(), true, rowId);
		}

		cMediaListElement.close();
		}


	/**
	 * Builds values for every column except _id. With is_update false it inserts a new row and
	 * ignores rowId; with is_update true it rewrites the row whose _id equals rowId, including its
	 * apid.
	 */
	public void createMediaListElement(String url, int bitrate,
			String bitrate_profile, String media_type,
			String media_transfer_type, String file_type, String apid, boolean isStreamURL, String profile_name,
			boolean is_update, long rowId) {
		ContentValues values = new ContentValues();
		values.put(MEDIALIST_COLUMNS.COLUMN_URL.columnName, url);
		values.put(MEDIALIST_COLUMNS.COLUMN_BITRATE.columnName, bitrate);
		values.put(MEDIALIST_COLUMNS.COLUMN_BITRATE_PROFILE.columnName,
				bitrate_profile);
		values.put(MEDIALIST_COLUMNS.COLUMN_MEDIA_TYPE.columnName, media_type);
		values.put(MEDIALIST_COLUMNS.COLUMN_MEDIA_TRANSFER_TYPE.columnName,
				media_transfer_type);
		values.put(MEDIALIST_COLUMNS.COLUMN_FILE_TYPE.columnName, file_type);
		values.put(MEDIALIST_COLUMNS.COLUMN_APID.columnName, apid);
		// Stored as text so it compares equal to the Boolean.toString arguments passed to the
		// select queries.
		values.put(MEDIALIST_COLUMNS.COLUMN_IS_STREAM_MEDIA.columnName, Boolean.toString(isStreamURL));
		values.put(MEDIALIST_COLUMNS.COLUMN_PROFILE_NAME.columnName, profile_name);
		if (!is_update) {
			database.insert(TABLE_MEDIA_LIST_ELEMENT, null, values);
		} else {
			database.update(TABLE_MEDIA_LIST_ELEMENT,
					values,
					MEDIALIST_COLUMNS.COLUMN_ID + 
					" = ? ",
					new String[] { Long.toString(rowId) });
		}
	}
	
	@Override
	protected MediaListElement cursorToObject(Cursor cursor) {
		// Columns are read by fixed position. The apid and stream flag stay in the row and are not
		// passed to the element.
		String url = cursor.getString(MEDIALIST_COLUMNS.COLUMN_URL.columnNumber);
		int bitrate = cursor.getInt(MEDIALIST_COLUMNS.COLUMN_BITRATE.columnNumber);
		String bitrate_profile = cursor.getString(MEDIALIST_COLUMNS.COLUMN_BITRATE_PROFILE.columnNumber);
		String media_type = cursor.getString(MEDIALIST_COLUMNS.COLUMN_MEDIA_TYPE.columnNumber);
		String media_transfer_type = cursor.getString(MEDIALIST_COLUMNS.COLUMN_MEDIA_TRANSFER_TYPE.columnNumber);
		String file_type = cursor.getString(MEDIALIST_COLUMNS.COLUMN_FILE_TYPE.columnNumber);
		String profile_name = cursor.getString(MEDIALIST_COLUMNS.COLUMN_PROFILE_NAME.columnNumber);
		long id = cursor.getLong(MEDIALIST_COLUMNS.COLUMN_ID.columnNumber);

		MediaListElement mediaListItem = new MediaListElement(url, bitrate, bitrate_profile, media_type
				, media_transfer_type, file_type, profile_name);
		mediaListItem.setId(id);
		return mediaListItem;
	}
	
	/**
	 * Matches on URL alone, without the stream flag. If both a streaming and a non-streaming row
	 * share the URL, the one read is whichever SQLite returns first, since the query has no
	 * ordering.
	 */
	public MediaListElement getMediaListElementByUrl(String media_url) {
		Cursor cursor = database.rawQuery("select * from "
				+ TABLE_MEDIA_LIST_ELEMENT + " where "
				+ MEDIALIST_COLUMNS.COLUMN_URL.columnName + " = ?",
				new String[] { media_url });
		cursor.moveToFirst();
		MediaListElement listElement = cursorToObject(cursor);
		cursor.close();
		return listElement;

	}
	
	
	public List<MediaListElement> getMediaListElementsByApid(String apid,  boolean isStreamURL) {
		Cursor cursor = database.rawQuery("select * from " + TABLE_MEDIA_LIST_ELEMENT
				+ " where " + MEDIALIST_COLUMNS.COLUMN_APID.columnName
				+ " = ? and " + MEDIALIST_COLUMNS.COLUMN_IS_STREAM_MEDIA.columnName + " = ?",
				new String[] { apid, Boolean.toString(isStreamURL)});

		cursor.moveToFirst();
		List<MediaListElement> listElements = new ArrayList<MediaListElement>();
		// When no row has this apid and flag, the loop is skipped and an empty list is returned.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.isAfterLast() == false) {
				MediaListElement mediaListItem = cursorToObject(cursor);
				listElements.add(mediaListItem);
				cursor.moveToNext();
			}
		}
			
		cursor.close();
		return listElements;
	}

	/**
	 * Only _id and url are required. The bitrate is the one integer column, and the stream flag is
	 * kept as text like the rest.
	 */
	public static String getTableCreationString() {
		return "create table " + TABLE_MEDIA_LIST_ELEMENT + "("  
                + MEDIALIST_COLUMNS.COLUMN_ID.columnName + " integer primary key autoincrement, "
                + MEDIALIST_COLUMNS.COLUMN_URL.columnName + " text not null,"
                + MEDIALIST_COLUMNS.COLUMN_BITRATE.columnName + " integer,"
                + MEDIALIST_COLUMNS.COLUMN_BITRATE_PROFILE.columnName + " text,"
                + MEDIALIST_COLUMNS.COLUMN_MEDIA_TYPE.columnName + " text,"
                + MEDIALIST_COLUMNS.COLUMN_MEDIA_TRANSFER_TYPE.columnName + " text,"
                + MEDIALIST_COLUMNS.COLUMN_FILE_TYPE.columnName + " text, "
                + MEDIALIST_COLUMNS.COLUMN_APID.columnName + " text, "
                + MEDIALIST_COLUMNS.COLUMN_IS_STREAM_MEDIA.columnName + " text, "
                + MEDIALIST_COLUMNS.COLUMN_PROFILE_NAME.columnName + " text" + ");";
	}

}
