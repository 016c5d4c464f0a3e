/*
 * Stores talent entries (name, artist type and character name) under a rights_id. addToDB treats
 * the name, the rights_id and the artist type's string form together as the key, then updates the
 * matching row through createTalent or inserts a new one. getTalentListElementsByRightsId reads
 * all rows for a rights_id back through cursorToObject. That method relies on the column positions
 * in TALENT_COLUMNS matching getTableCreationString.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.model.flixmodel.TalentListElement;

/**
 * Persists TalentListElement rows in "elrorix_talents". One row is kept per (name, rights_id,
 * artist type).
 */
public class TalentElementDataSource extends ElrorixDataSource<TalentListElement> {
	
	public static final String TABLE_TALENT = "elrorix_talents";
	
	public TalentElementDataSource(Context context) {
		super(context);
	}

	public String getDatabaseTableName()
	{
		return TalentElementDataSource.TABLE_TALENT;
	}

	@Override
	protected String[] getAllColumns() {
		return TALENT_COLUMNS.allColumns();
	}
	
	/**
	 * talent.getName(), rights_id and getType() must be non-null: the first two are bind
	 * arguments, which Android refuses as null, and the type is turned into a string. When a match
	 * exists, the first row's _id at position 0 selects the row to update.
	 */
	public void addToDB(TalentListElement talent, String rights_id)
    {
        Cursor cursor = database.rawQuery("select * from " + TABLE_TALENT + " where " + 
        		TALENT_COLUMNS.COLUMN_NAME.columnName + " = ? and " +
        		TALENT_COLUMNS.COLUMN_RIGHTS_ID.columnName + " = ? and " +
        		TALENT_COLUMNS.COLUMN_ARTIST_TYPE.columnName + " = ? ", 
        		new String[]{talent.getName(), rights_id, talent.getType().toString()});
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
        	createTalent(talent.getName(), talent.getType(), 
        			talent.getCharacter_name(), rights_id, false, 0);
        }
        else
        {
        	int col_id = cursor.getInt(TALENT_COLUMNS.COLUMN_ID.columnNumber);
        	createTalent(talent.getName(), talent.getType(), 
        			talent.getCharacter_name(), rights_id, true, col_id);
        }
        cursor.close();
    }
	
    /**
     * type is stored as its toString form, the same form addToDB searches by, so both places must
     * keep using the same conversion. A null type throws before anything is written, and a null
     * name fails the not-null column on insert.
     */
    public void createTalent(String name, TalentListElement.ARTIST_TYPE type, String character_name, 
    		String rights_id, boolean is_update, long id) {
      ContentValues values = new ContentValues();
      values.put(TALENT_COLUMNS.COLUMN_NAME.columnName, name);
      values.put(TALENT_COLUMNS.COLUMN_ARTIST_TYPE.columnName, type.toString());
      values.put(TALENT_COLUMNS.COLUMN_CHARACTOR_NAME.columnName, character_name);
      values.put(TALENT_COLUMNS.COLUMN_RIGHTS_ID.columnName, rights_id);
      
      if (!is_update)
      {
    	  database.insert(TABLE_TALENT, null, values);
      }
      else
      {
    	  database.update(TABLE_TALENT, values, TALENT_COLUMNS.COLUMN_ID.columnName + " = ?", 
    			  new String[] { Long.toString(id) });
      }
    }
	
    /**
     * Needs the cursor on a row in TALENT_COLUMNS order. The artist type is handed to the
     * constructor as the stored string, and rights_id is not copied.
     */
    @Override
	protected TalentListElement cursorToObject(Cursor cursor) {

    	String name = cursor.getString(TALENT_COLUMNS.COLUMN_NAME.columnNumber);
    	String artist_type = cursor.getString(TALENT_COLUMNS.COLUMN_ARTIST_TYPE.columnNumber);
    	String character = cursor.getString(TALENT_COLUMNS.COLUMN_CHARACTOR_NAME.columnNumber);
    	long id = cursor.getLong(TALENT_COLUMNS.COLUMN_ID.columnNumber);

		TalentListElement talent = new TalentListElement(name, artist_type, character);
		talent.setId(id);
		
		return talent;
	}
    
    /**
     * Indices 0 to 4 must follow the column order of getTableCreationString, since rows are read
     * by position.
     */
    enum TALENT_COLUMNS
    {
		COLUMN_ID("_id", 0),
		COLUMN_NAME("name", 1),
		COLUMN_ARTIST_TYPE("artist_type", 2),
		COLUMN_CHARACTOR_NAME("charactor", 3),
		COLUMN_RIGHTS_ID("rights_id", 4);
		
		public final String columnName;
		public final int columnNumber;
		
		private TALENT_COLUMNS(String name, int number)
		{
			columnName = name;
			columnNumber = number;
		}
		
		public static String[] allColumns()
		{
			String[] res = new String[values().length];
			for (int i = 0; i < res.length; i++)
			{
				res[i] = values()[i].columnName;
			}
			return res;
		}
		
		public String toString()
		{
			return columnName;
		}
    }
    
    
    /**
     * Unlike the rating and release tables, rights_id here may be null; only name is required.
     */
    public static String getTableCreationString()
    {
    	return "create table " + TABLE_TALENT + "(" + 
    		TALENT_COLUMNS.COLUMN_ID + " integer primary key autoincrement, " + 
      		TALENT_COLUMNS.COLUMN_NAME + " text not null, " +
      		TALENT_COLUMNS.COLUMN_ARTIST_TYPE + " text, " +
      		TALENT_COLUMNS.COLUMN_CHARACTOR_NAME + " text, " +
      		TALENT_COLUMNS.COLUMN_RIGHTS_ID + " text);";
    }
    
    /**
     * The filter uses the rights_id column name from ReleaseElementDataSource, which is the same
     * string, rights_id, as in this table. An empty result gives an empty list.
     */
    public List<TalentListElement> getTalentListElementsByRightsId(String rights_id)
    {
        Cursor cursor = database.rawQuery("select * from " + TABLE_TALENT + " where " + 
        		ReleaseElementDataSource.RELEASE_COLUMNS.COLUMN_RIGHTS_ID.columnName +" = ? ", 
        		new String[]{rights_id});
        cursor.moveToFirst();
    	List<TalentListElement> talents = new ArrayList<TalentListElement>();
        if (cursor.getCount() > 0)	
        {
	        while (!cursor.isAfterLast())
	        {
	        	TalentListElement talent = cursorToObject(cursor);
	        	talents.add(talent);
	            cursor.moveToNext();
	        }
        }
        cursor.close();
        return talents;
    }

}
