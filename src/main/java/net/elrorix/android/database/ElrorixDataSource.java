package net.elrorix.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.ElrorixData;

/**
 * This class is a "helper" class( called by Activities or somewhere which need to deal with database)
 * which must be initiated before to use any method.
 * The usage should be in the order like this:
 *      dBSource = new XXXDBSource(context)
 *      dBSource.open();
 *      do some actions here
 *      dBSource.close();
 *
 * @param <T> the record type stored by the data source
 */
public abstract class ElrorixDataSource<T extends ElrorixData> {
    /**
     * Static, so every subclass and instance shares one database handle, and open on any of them
     * sets it for all.
     */
    protected static SQLiteDatabase database;
    protected static ElrorixSQLiteOpenHelper dbHelper;

    public ElrorixDataSource(Context context) {
        // Each constructor reassigns the shared helper from the singleton getInstance.
        dbHelper = ElrorixSQLiteOpenHelper.getInstance(context);
    }

    /**
     * Must run before any query, since database stays null until the first open. Opening and
     * closing lock the class, not the instance: the handle and its open count are shared, and a
     * close that brings the count to zero must not fall between another open's two steps.
     */
    public void open() throws SQLException {
        synchronized (ElrorixDataSource.class) {
            database = dbHelper.getWritableDatabase();
            dbHelper.incrementOpenCount();
        }
    }

    public void close() {
        synchronized (ElrorixDataSource.class) {
            dbHelper.close();
        }
    }

    /**
     * Rows that cursorToObject maps to null are skipped. An empty table gives an empty list.
     */
    public List<T> getAllDataRecords() {

        List<T> assets = new ArrayList<T>();
        Cursor cursor = database.query(getDatabaseTableName(), getAllColumns(), null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                T asset = cursorToObject(cursor);
                if (asset != null) {
                    assets.add(asset);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return assets;
    }

    public void deleteDataById(long id) {
        System.out.println("Comment deleted with id: " + id);
        // id is a long, so it is embedded as a plain number, for example _id = 42.
        database.delete(getDatabaseTableName(), "_id = " + id, null);
    }

    /**
     * Removes every row but keeps the table. A failed delete is thrown on to the caller, so it
     * is not taken for an emptied table.
     */
    public void purgeAllData() {
        database.execSQL("delete from " + getDatabaseTableName() + ";");
    }

    /**
     * Opens and closes around the purge, so the caller need not hold the database open.
     */
    public void cleanupDB() {
        open();
        purgeAllData();
        close();
    }

    protected abstract T cursorToObject(Cursor cursor);

    /**
     * implements to get all columns from the corresponding Column Enum
     * Example:
     * protected String[] getAllColumns() {
     *      return ASSET_COLUMNS.allColumns();
     *  }
     */
    protected abstract String[] getAllColumns();

    /**
     * implements to get dataBaseTableName
     */
    public abstract String  getDatabaseTableName();
}
