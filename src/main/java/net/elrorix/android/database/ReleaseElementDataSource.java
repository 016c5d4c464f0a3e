/*
 * Stores release entries, each with a type, date, runtime fields and locale as text, under a
 * rights_id. addToDB searches for a row with the same type string, locale and rights_id, then
 * calls createRelease either to insert a new row or to overwrite the match by _id.
 * getReleaseListElementsByRightsId turns every row for a rights_id into an element via
 * cursorToObject. RELEASE_COLUMNS holds the column names and cursor positions, which must match
 * the order in getTableCreationString.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.ReleaseListElement;

/**
 * Persists ReleaseListElement rows in "elrorix_releases". One row is kept per (release type,
 * locale, rights_id) triple.
 */
public class ReleaseElementDataSource extends ElrorixDataSource<ReleaseListElement> {
	
	public static final String TABLE_RELEASE = "elrorix_releases";
	
	public ReleaseElementDataSource(Context context) {
		super(context);
	}

	public String getDatabaseTableName()
	{
		return ReleaseElementDataSource.TABLE_RELEASE;
	}

	@Override
	protected String[] getAllColumns() {
		return RELEASE_COLUMNS.allColumns();
	}
	
	/**
	 * The type is compared through its toString form, the same form createRelease stores.
	 * getType(), getLocale() and rights_id must all be non-null: toString needs an object, and
	 * Android rejects null bind arguments.
	 */
	public void addToDB(ReleaseListElement release, String rights_id)
    {
        Cursor cursor = database.rawQuery("select * from " + TABLE_RELEASE + " where " + 
        		RELEASE_COLUMNS.COLUMN_RELEASE_TYPE.columnName + " = ? and " +
        		RELEASE_COLUMNS.COLUMN_LOCALE.columnName + " = ? and " +
        		RELEASE_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?" , 
        		new String[]{release.getType().toString(), release.getLocale(), rights_id});
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
        	createRelease(release.getType().toString(), 
            		release.getReleaseDateStr(), 
            		release.getRuntime(), 
            		release.getRuntimeInHours(),
            		release.getRuntimeInMinutes(),
            		release.getLocale(),
            		rights_id,
            		false,
            		0);
        }
        else
        {
        	// Only the first match's _id is used. Position 0 holds _id because select * returns
        	// columns in table order.
        	int col_id = cursor.getInt(RELEASE_COLUMNS.COLUMN_ID.columnNumber);
        	createRelease(release.getType().toString(), 
            		release.getReleaseDateStr(), 
            		release.getRuntime(), 
            		release.getRuntimeInHours(),
            		release.getRuntimeInMinutes(),
            		release.getLocale(),
            		rights_id,
            		true,
            		col_id);
        }
        cursor.close();
    }
	
    /**
     * Values are stored unchanged, so a null release_type or rights_id breaks the not-null
     * constraint and the insert adds no row. On update, id picks the single row by _id, and every
     * column, including the key columns, is rewritten.
     */
    public void createRelease(String release_type, String release_date, String runtime, 
    		String runtimeInHours, String runtimeInMinutes, String locale, String rights_id, 
    		boolean is_update, long id) {
      ContentValues values = new ContentValues();
      values.put(RELEASE_COLUMNS.COLUMN_RELEASE_TYPE.columnName, release_type);
      values.put(RELEASE_COLUMNS.COLUMN_RELEASE_DATE.columnName, release_date);
      values.put(RELEASE_COLUMNS.COLUMN_RUNTIME.columnName, runtime);
      values.put(RELEASE_COLUMNS.COLUMN_RUNTIME_IN_HOURS.columnName, runtimeInHours);
      values.put(RELEASE_COLUMNS.COLUMN_RUNTIME_IN_MINUTES.columnName, runtimeInMinutes);
      values.put(RELEASE_COLUMNS.COLUMN_LOCALE.columnName, locale);
      values.put(RELEASE_COLUMNS.COLUMN_RIGHTS_ID.columnName, rights_id);
      
      if (!is_update)
      {
    	  database.insert(TABLE_RELEASE, null, values);
      }
      else
      {
    	  database.update(TABLE_RELEASE, values, RELEASE_COLUMNS.COLUMN_ID.columnName + " = ?", 
    			  new String[] { Long.toString(id) });
      }
      
    }
	
    /**
     * Reads by fixed positions, so the cursor must be on a row with columns in RELEASE_COLUMNS
     * order. The type comes back as its stored string. The row's _id is copied, but rights_id is
     * not.
     */
    @Override
	protected ReleaseListElement cursorToObject(Cursor cursor) {

    	String release_type = cursor.getString(RELEASE_COLUMNS.COLUMN_RELEASE_TYPE.columnNumber);
    	String release_date = cursor.getString(RELEASE_COLUMNS.COLUMN_RELEASE_DATE.columnNumber);
    	String runtime = cursor.getString(RELEASE_COLUMNS.COLUMN_RUNTIME.columnNumber);
    	String	runtimeInHours = cursor.getString(RELEASE_COLUMNS.COLUMN_RUNTIME_IN_HOURS.columnNumber);
    	String runtimeInMinutes = cursor.getString(RELEASE_COLUMNS.COLUMN_RUNTIME_IN_MINUTES.columnNumber);
    	String locale = cursor.getString(RELEASE_COLUMNS.COLUMN_LOCALE.columnNumber);
    	long id = cursor.getLong(RELEASE_COLUMNS.COLUMN_ID.columnNumber);

		ReleaseListElement release = new ReleaseListElement(release_type, 
				release_date, 
				runtime, 
				runtimeInHours,
				runtimeInMinutes,
				locale);
		release.setId(id);
		
		return release;
	}
    
    /**
     * Positions 0 to 7 must match the column order in getTableCreationString, because cursors are
     * read by index rather than by name.
     */
    enum RELEASE_COLUMNS
    {
		COLUMN_ID("_id", 0),
		COLUMN_RELEASE_TYPE("release_type", 1),
		COLUMN_RELEASE_DATE("release_date", 2),
		COLUMN_RUNTIME("runtime", 3),
		COLUMN_RUNTIME_IN_HOURS("runtime_in_hours", 4),
		COLUMN_RUNTIME_IN_MINUTES("runtime_in_minutes", 5),
		COLUMN_LOCALE("locale", 6),
		COLUMN_RIGHTS_ID("rights_id", 7);
		
		public final String columnName;
		public final int columnNumber;
		
		private RELEASE_COLUMNS(String name, int number)
		{
			columnName = name;
			columnNumber = number;
		}
		
		/**
		 * Yields the eight column names in declaration order, for use as a query projection.
		 */
		public static String[] allColumns()
		{
			String[] res = new String[values().length];
			for (int i = 0; i < res.length; i++)
			{
				res[i] = values()[i].columnName;
			}
			return res;
		}
		
		/**
		 * Gives the bare column name so the constants can be joined directly into SQL.
		 */
		public String toString()
		{
			return columnName;
		}
    }
    
    
    /**
     * Only release_type and rights_id are not null; date, runtimes and locale may be null.
     */
    public static String getTableCreationString()
    {
    	return "create table " + TABLE_RELEASE + "(" + 
    		RELEASE_COLUMNS.COLUMN_ID + " integer primary key autoincrement, " + 
      		RELEASE_COLUMNS.COLUMN_RELEASE_TYPE + " text not null, " +
      		RELEASE_COLUMNS.COLUMN_RELEASE_DATE + " text, " +
      		RELEASE_COLUMNS.COLUMN_RUNTIME + " text, " +
      		RELEASE_COLUMNS.COLUMN_RUNTIME_IN_HOURS + " text, " +
      		RELEASE_COLUMNS.COLUMN_RUNTIME_IN_MINUTES + " text, " +
      		RELEASE_COLUMNS.COLUMN_LOCALE + " text, " +
      		RELEASE_COLUMNS.COLUMN_RIGHTS_ID + " text not null);";
    }
    
    /**
     * Each matching row becomes one element, in cursor order. A rights_id with no rows gives an
     * empty list, and the count check keeps the loop from reading an empty cursor.
     */
    public List<ReleaseListElement> getReleaseListElementsByRightsId(String rights_id)
    {
        Cursor cursor = database.rawQuery("select * from " + TABLE_RELEASE + " where " + 
        		RELEASE_COLUMNS.COLUMN_RIGHTS_ID.columnName +" = ? ", new String[]{rights_id});
        cursor.moveToFirst();
    	List<ReleaseListElement> releases = new ArrayList<ReleaseListElement>();
        if (cursor.getCount() > 0)
        {
	        while (!cursor.isAfterLast())
	        {
	        	ReleaseListElement release = cursorToObject(cursor);
	        	releases.add(release);
	            cursor.moveToNext();
	        }
        }
        cursor.close();
        return releases;
    }

}
