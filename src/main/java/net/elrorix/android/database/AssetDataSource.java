/*
 * Stores image asset rows (type, sub type, image URL and rights id) in one SQLite table through
 * the static database handle of ElrorixDataSource, so open() must have run before any method here
 * queries. addToDB and createAsset write rows, and getAssetsByRightsId reads them back as Asset
 * objects through cursorToObject. dataBaseUpgrade uses the URL to rights id links of
 * ContentToAssetDataSource to give each stored asset one row per rights id.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.Asset;

public class AssetDataSource extends ElrorixDataSource<Asset> {

    public static final String TABLE_ASSET = "elrorix_asset";

    /**
     * Each column number is the column's position in the create statement and in allColumns, so
     * cursors from select * or getAllColumns can be read with getString(columnNumber); adding or
     * reordering a constant must keep all three in step.
     */
    enum ASSET_COLUMNS {
        COLUMN_ID(0, "_id"), COLUMN_ASSET_TYPE(1, "asset_type"), COLUMN_ASSET_SUB_TYPE(2, "asset_sub_type"),
        COLUMN_IMAGE_URL(3, "image_url"), COLUMN_LOCAL_PATH(4, "local_path"), COLUMN_RIGHTS_ID(5, "rights_id");

        public final String columnName;
        public final int columnNumber;

        ASSET_COLUMNS(int columnNumber, String columnName) {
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

    public AssetDataSource(Context context) {
        super(context);
    }

    @Override
    public String getDatabaseTableName() {
        return TABLE_ASSET;
    }

    @Override
    protected String[] getAllColumns() {
        return ASSET_COLUMNS.allColumns();
    }

    /**
     * Spreads each stored asset over the rights ids linked to its image URL: the first rights id
     * is written into the existing row by its _id, and each further one is inserted as a new row
     * with the same type, sub type and URL. For example a row whose URL links to r1, r2 and r3
     * becomes the r1 row plus two new rows, while a URL with no link leaves its row untouched.
     */
    public void dataBaseUpgrade() {
        ContentToAssetDataSource cToADS = new ContentToAssetDataSource(ElrorixApplication.getContext());
        cToADS.open();
        Cursor cursor = database.query(TABLE_ASSET, getAllColumns(), null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                String type = cursor.getString(ASSET_COLUMNS.COLUMN_ASSET_TYPE.columnNumber);
                String subType = cursor.getString(ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnNumber);
                String imageURL = cursor.getString(ASSET_COLUMNS.COLUMN_IMAGE_URL.columnNumber);
                long id = cursor.getLong(ASSET_COLUMNS.COLUMN_ID.columnNumber);
                List<String> rightsIds = cToADS.getRightsIdByURL(imageURL);
                for (int i = 0; i < rightsIds.size(); i++) {
                    if (i == 0) {
                        createAsset(type, subType, imageURL, rightsIds.get(i), true, id);
                    } else {
                        createAsset(type, subType, imageURL, rightsIds.get(i), false, 0L);
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        cToADS.close();
    }

    /**
     * Upserts on image URL, sub type and rights id together: with no match a row is inserted,
     * otherwise the first matching row is rewritten in place, so a second call with the same
     * values keeps a single row.
     */
    public void addToDB(Asset asset, String rightId) {

        Cursor cursor = database.rawQuery("select * from " + TABLE_ASSET + " where "
                + ASSET_COLUMNS.COLUMN_IMAGE_URL.columnName + " = ? and " + ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnName
                + " =? and " + ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName + " =?",
                new String[] { asset.getAssetUrl(), asset.getAssetSubType().toString(), rightId });
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            createAsset(asset.getAssetType().toString(),
                    asset.getAssetSubType().toString(), asset.getAssetUrl(), rightId, false, 0L);
        } else {
            int rowId = cursor.getInt(ASSET_COLUMNS.COLUMN_ID.columnNumber);
            createAsset(asset.getAssetType().toString(),
                    asset.getAssetSubType().toString(), asset.getAssetUrl(), rightId, true, rowId);
        }
        cursor.close();
    }

    /**
     * With is_update false rowId is ignored and a row is inserted; with true the row whose _id
     * equals rowId is overwritten, and an id that matches nothing changes no row. local_path is
     * never set here, so inserted rows leave it null.
     */
    public void createAsset(String asset_type, String asset_sub_type, String image_url,
            String rightId, boolean is_update, long rowId) {
        ContentValues values = new ContentValues();
        values.put(ASSET_COLUMNS.COLUMN_ASSET_TYPE.columnName, asset_type);
        values.put(ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnName, asset_sub_type);
        values.put(ASSET_COLUMNS.COLUMN_IMAGE_URL.columnName, image_url);
        values.put(ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName, rightId);

        if (!is_update) {
            database.insert(TABLE_ASSET, null, values);
        } else {
            database.update(TABLE_ASSET, values, ASSET_COLUMNS.COLUMN_ID.columnName + " = ?",
                    new String[] { Long.toString(rowId) });
        }
    }

    /**
     * Builds the Asset from type, sub type, URL and _id only; rights id and local path are not
     * read, and the fourth constructor argument is passed as null.
     */
    @Override
    protected Asset cursorToObject(Cursor cursor) {
        String type = cursor.getString(ASSET_COLUMNS.COLUMN_ASSET_TYPE.columnNumber);
        String subType = cursor.getString(ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE.columnNumber);
        String imageURL = cursor.getString(ASSET_COLUMNS.COLUMN_IMAGE_URL.columnNumber);
        long id = cursor.getLong(ASSET_COLUMNS.COLUMN_ID.columnNumber);

        Asset asset = new Asset(type, subType, imageURL, null);
        asset.setId(id);
        return asset;
    }

    /**
     * Returns every asset stored under the given rights id, or an empty list when none matches.
     */
    public List<Asset> getAssetsByRightsId(String rightId) {
        Cursor cursor = database.rawQuery("select * from " + TABLE_ASSET + " where "
                + ASSET_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? ", new String[] { rightId });

        cursor.moveToFirst();
        List<Asset> assets = new ArrayList<Asset>();
        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                Asset asset = cursorToObject(cursor);
                assets.add(asset);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return assets;
    }

    /**
     * The enum constants print as their column names, so concatenating them yields the schema;
     * asset_type is the only not null column besides the key.
     */
    public static String getTableCreationString() {

        return "create table " + TABLE_ASSET
                + "(" + ASSET_COLUMNS.COLUMN_ID + " integer primary key autoincrement, "
                + ASSET_COLUMNS.COLUMN_ASSET_TYPE + " text not null,"
                + ASSET_COLUMNS.COLUMN_ASSET_SUB_TYPE + " text,"
                + ASSET_COLUMNS.COLUMN_IMAGE_URL + " text,"
                + ASSET_COLUMNS.COLUMN_LOCAL_PATH + " text,"
                + ASSET_COLUMNS.COLUMN_RIGHTS_ID + " text);";
    }
}
