/*
 * Stores rating entries in an SQLite table, each tied to a rights_id string. addToDB looks up an
 * existing row for the rights_id and hands createRating either an insert or an update.
 * getRatingListElementsByRightsId reads rows back through cursorToObject. The RATING_COLUMNS enum
 * supplies both the column names used in queries and the column positions used to read cursors,
 * and getTableCreationString builds the table in the same order, so all three must stay aligned.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.RatingListElement;

/**
 * Persists RatingListElement rows in "elrorix_ratings". addToDB keeps at most one row per
 * rights_id by updating an existing match instead of inserting.
 */
public class RatingElementDataSource extends ElrorixDataSource<RatingListElement> {
	
	public static final String TABLE_RATING = "elrorix_ratings";
	
	public RatingElementDataSource(Context context) {
		super(context);
	}

	public String getDatabaseTableName()
	{
		return RatingElementDataSource.TABLE_RATING;
	}

	@Override
	protected String[] getAllColumns() {
		return RATING_COLUMNS.allColumns();
	}
	
	/**
	 * rights_id must not be null, since Android rejects null query bind arguments. When matching
	 * rows exist, only the first one's _id is used. It is read from position 0 because select *
	 * returns columns in table order.
	 */
	public void addToDB(RatingListElement rating, String rights_id) {

        Cursor cursor = database.rawQuery("select * from " + TABLE_RATING + " where " + 
        		RATING_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ?", new String[]{rights_id});
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
        	// The id 0 is ignored on the insert path, because SQLite assigns the new _id.
        	createRating(rating.getName(),
            		rating.getDescription(),
            		rating.getBoard(),
            		rating.getDisplayName(),
            		rights_id,
            		false,
            		0);
        }
        else
        {
        	int col_id = cursor.getInt(RATING_COLUMNS.COLUMN_ID.columnNumber);
        	createRating(rating.getName(),
            		rating.getDescription(),
            		rating.getBoard(),
            		rating.getDisplayName(),
            		rights_id,
            		true,
            		col_id);
        }
        cursor.close();
	}
	
    /**
     * With is_update false a new row is inserted and id is unused; with true the row whose _id
     * equals id is overwritten, e.g. id 7 gives the where clause _id = '7'. Null name, description
     * and board become empty strings, which keeps the not-null name column satisfied; displayname
     * is stored as given.
     */
    public void createRating(String name, String description, String board, 
    		String displayname, String rights_id, boolean is_update, long id) {
      ContentValues values = new ContentValues();
      values.put(RATING_COLUMNS.COLUMN_NAME.columnName, name != null ? name : "");
      values.put(RATING_COLUMNS.COLUMN_DESCRIPTION.columnName, description != null ? description : "");
      values.put(RATING_COLUMNS.COLUMN_BOARD.columnName, board != null ? board: "");
      values.put(RATING_COLUMNS.COLUMN_DISPLAYNAME.columnName, displayname);
      values.put(RATING_COLUMNS.COLUMN_RIGHTS_ID.columnName, rights_id);
      
      if (!is_update)
      {
    	  database.insert(TABLE_RATING, null, values);
      }
      else
      {
    	  database.update(TABLE_RATING, values, RATING_COLUMNS.COLUMN_ID.columnName + " = ?", 
    			  new String[] { Long.toString(id) });
      }
    }
	
    /**
     * Expects the cursor on a row whose columns come in RATING_COLUMNS order. The row's _id is
     * copied into the element, but rights_id is not.
     */
    @Override
	protected RatingListElement cursorToObject(Cursor cursor) {

    	String name = cursor.getString(RATING_COLUMNS.COLUMN_NAME.columnNumber);
    	String description = cursor.getString(RATING_COLUMNS.COLUMN_DESCRIPTION.columnNumber);
    	String board = cursor.getString(RATING_COLUMNS.COLUMN_BOARD.columnNumber);
    	String displayname = cursor.getString(RATING_COLUMNS.COLUMN_DISPLAYNAME.columnNumber);
    	long id = cursor.getLong(RATING_COLUMNS.COLUMN_ID.columnNumber);

		RatingListElement rating = new RatingListElement(name, 
				description, 
				board, 
				displayname);
		rating.setId(id);
		
		return rating;
	}
    
    /**
     * Each constant pairs a column name with its index in select * results, and the indices follow
     * the order of getTableCreationString.
     */
    enum RATING_COLUMNS
    {
		COLUMN_ID("_id", 0),
		COLUMN_NAME("name", 1),
		COLUMN_DESCRIPTION("description", 2),
		COLUMN_BOARD("board", 3),
		COLUMN_DISPLAYNAME("displayname", 4),
		COLUMN_RIGHTS_ID("rights_id", 5);
		
		public final String columnName;
		public final int columnNumber;
		
		private RATING_COLUMNS(String name, int number)
		{
			columnName = name;
			columnNumber = number;
		}
		
		/**
		 * Returns the names in declaration order: _id, name, description, board, displayname,
		 * rights_id.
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
		 * Returning the bare name lets the constants be concatenated straight into SQL text.
		 */
		public String toString()
		{
			return columnName;
		}
    }
    
    
    public static String getTableCreationString()
    {
    	return "create table " + TABLE_RATING + "(" + 
    		RATING_COLUMNS.COLUMN_ID + " integer primary key autoincrement, " + 
      		RATING_COLUMNS.COLUMN_NAME + " text not null, " +
      		RATING_COLUMNS.COLUMN_DESCRIPTION + " text, " +
      		RATING_COLUMNS.COLUMN_BOARD + " text, " +
      		RATING_COLUMNS.COLUMN_DISPLAYNAME + " text, " +
      		RATING_COLUMNS.COLUMN_RIGHTS_ID + " text not null);";
    }
    
    /**
     * Returns an empty list when no row matches. Otherwise it returns one element per row, in
     * cursor order, each carrying its _id.
     */
    public List<RatingListElement> getRatingListElementsByRightsId(String rights_id)
    {
        Cursor cursor = database.rawQuery("select * from " + TABLE_RATING + " where " + 
        		RATING_COLUMNS.COLUMN_RIGHTS_ID.columnName +" = ? ", new String[]{rights_id});
        cursor.moveToFirst();
    	List<RatingListElement> ratings = new ArrayList<RatingListElement>();
    	if (cursor.getCount() > 0)
    	{
	        while (!cursor.isAfterLast())
	        {
	        	RatingListElement rating = cursorToObject(cursor);
	        	ratings.add(rating);
	            cursor.moveToNext();
	        }
    	}
        cursor.close();
        return ratings;
    }

}
