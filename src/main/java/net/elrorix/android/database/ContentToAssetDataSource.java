/*
 * Keeps a many-to-many link table of rights id and image URL pairs. addToDB inserts a pair only
 * when it is not already present, and getRightsIdByURL lists the rights ids linked to one URL,
 * which AssetDataSource.dataBaseUpgrade uses to copy an asset once per rights id. cursorToObject
 * returns null, so the base class getAllDataRecords yields an empty list for this table.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.ElrorixData;

public class ContentToAssetDataSource extends ElrorixDataSource<ElrorixData> {

    public static final String TABLE_CONTENTS_TO_ASSETS = "contents_to_assetS";
    public static final String STREAM_MEDIA = "stream_media";
    public static final String DOWNLOAD_MEDIA = "download_media";
    /**
     * Column numbers follow the create statement order, so select * cursors can be read by
     * columnNumber; the URL column shares its name, image_url, with the asset table.
     */
    enum CONTENT_TO_ASSETS {
        COLUMN_ID(0, "_id"), 
        COLUMN_RIGHTS_ID(1, "rights_id"), 
        COLUMN_ASSET_URL(2, "image_url");
        
        public final String columnName;
        public final int columnNumber;

        CONTENT_TO_ASSETS(int columnNumber, String columnName) {
            this.columnName = columnName;
            this.columnNumber = columnNumber;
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

    public ContentToAssetDataSource(Context context) {
        super(context);
    }

    @Override
    protected String[] getAllColumns() {
        return CONTENT_TO_ASSETS.allColumns();
    }

    @Override
    public String getDatabaseTableName() {
        return TABLE_CONTENTS_TO_ASSETS;
    }

    @Override
    protected ElrorixData cursorToObject(Cursor cursor) {
        return null;
    }

    /**
     * Looks for an identical rights id and URL pair first, so repeating a call adds no second row;
     * the key is left for SQLite to assign.
     */
    public void addToDB(String rights_id, String image_url) {
        Cursor cursor = database.rawQuery("select * from " + TABLE_CONTENTS_TO_ASSETS + " where "
                + CONTENT_TO_ASSETS.COLUMN_RIGHTS_ID.columnName + " = ? and "
                + CONTENT_TO_ASSETS.COLUMN_ASSET_URL.columnName + " = ?",
                new String[] { rights_id, image_url });
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(CONTENT_TO_ASSETS.COLUMN_RIGHTS_ID.columnName, rights_id);
            values.put(CONTENT_TO_ASSETS.COLUMN_ASSET_URL.columnName, image_url);
            database.insert(TABLE_CONTENTS_TO_ASSETS, null, values);
        }
        cursor.close();
    }

    /**
     * Collects the rights id of each row linked to image_url; no match gives an empty list.
     */
    public List<String> getRightsIdByURL(String image_url) {
        List<String> urls = new ArrayList<String>();
        Cursor cursor = database.rawQuery("select * from " + TABLE_CONTENTS_TO_ASSETS + " where "
                + CONTENT_TO_ASSETS.COLUMN_ASSET_URL.columnName + " = ?", new String[] { image_url, });
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                String rightId = cursor.getString(CONTENT_TO_ASSETS.COLUMN_RIGHTS_ID.columnNumber);
                urls.add(rightId);
                cursor.moveToNext();
            }
        }
        cursor.close();
        
        return urls;
    }

    /**
     * Both data columns are not null, so an insert with a null rights id or URL fails.
     */
    public static String getTableCreationString() {

        return "create table " + TABLE_CONTENTS_TO_ASSETS + "(" 
        + CONTENT_TO_ASSETS.COLUMN_ID + " integer primary key," 
        + CONTENT_TO_ASSETS.COLUMN_RIGHTS_ID + " text not null,"
        + CONTENT_TO_ASSETS.COLUMN_ASSET_URL + " text not null);";

    }
}
