/*
 * Reads user rows from an SQLite table into User objects. It also defines the columns and creation
 * SQL for that table and for a second table of user sources linked by email. cursorToObject maps
 * by position, so USER_COLUMNS indices must follow the order in getTableCreationString.
 */
package net.elrorix.android.database;

import android.content.Context;
import android.database.Cursor;

import net.elrorix.android.model.flixmodel.User;

/**
 * Maps rows of "elrorix_user" to User. The schema string also defines "elrorix_user_sources",
 * which is keyed by user_email.
 */
public class UserDataSource extends ElrorixDataSource<User> {
	
	public static final String TABLE_USER = "elrorix_user";
	public static final String TABLE_USER_SOURCES = "elrorix_user_sources";
	
	public UserDataSource(Context context) {
		super(context);
	}
	
	public String getDatabaseTableName()
	{
		return UserDataSource.TABLE_USER;
	}
	
    /**
     * Only email, first name, last name and auth token reach the User; the remaining constructor
     * arguments get fixed values of an empty string, null or false. The cursor must be on a row
     * with columns in USER_COLUMNS order.
     */
    @Override
	protected User cursorToObject(Cursor cursor) {

    	String email = cursor.getString(USER_COLUMNS.COLUMN_EMAIL.columnNumber);
    	String firstname = cursor.getString(USER_COLUMNS.COLUMN_FIRSTNAME.columnNumber);
    	String lastname = cursor.getString(USER_COLUMNS.COLUMN_LASTNAME.columnNumber);
    	cursor.getString(USER_COLUMNS.COLUMN_COUNTRY.columnNumber);
    	cursor.getString(USER_COLUMNS.COLUMN_LOCALE.columnNumber);
    	String auth_token = cursor.getString(USER_COLUMNS.COLUMN_AUTH_TOKEN.columnNumber);
    	
    	User user = new User(auth_token, email, firstname, lastname, "", null, null, false, 
    			false, null, null, null, null, null);

		return user;
	}
    
	/**
	 * The projection covers only the user table, not the sources table.
	 */
	@Override
	protected String[] getAllColumns() {
		return USER_COLUMNS.allColumns();
	}
    
    /**
     * columnNumber must equal the column's position in the elrorix_user definition.
     */
    enum USER_COLUMNS
    {
		COLUMN_ID("_id", 0),
		COLUMN_EMAIL("user_email",1), 
		COLUMN_FIRSTNAME("user_firstname",2),
		COLUMN_LASTNAME("user_lastname",3),
		COLUMN_COUNTRY("user_country",4),
		COLUMN_LOCALE("user_locale",5),
		COLUMN_AUTH_TOKEN("auth_token",6),
		COLUMN_IS_CURRENT("is_current",7);
		
		public final String columnName;
		public final int columnNumber;
		
		private USER_COLUMNS(String name, int number)
		{
			columnName = name;
			columnNumber = number;
		}
		
		/**
		 * Builds the projection in declaration order: eight names, starting with _id.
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
		 * Bare column names let the constants be joined into the creation SQL.
		 */
		public String toString()
		{
			return columnName;
		}
    }
    
    /**
     * Columns of "elrorix_user_sources". Each row is linked to a user through user_email, and
     * source, source id and email are all NOT NULL.
     */
    enum USER_SOURCES_COLUMNS
    {
		COLUMN_ID("_id", 0),
		COLUMN_EMAIL("user_email",1), 
		COLUMN_SOURCE("user_source",2), 
		COLUMN_SOURCE_ID("user_source_id",3);
		
		public final String columnName;
		public final int columnNumber;
		
		private USER_SOURCES_COLUMNS(String name, int number)
		{
			columnName = name;
			columnNumber = number;
		}
		
		/**
		 * Returns the four source column names in order: _id, user_email, user_source,
		 * user_source_id.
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
		
		public String toString()
		{
			return columnName;
		}
    }
    
    /**
     * Returns both definitions in one string, the user table first, each ending in a semicolon. In
     * the user table only the email column is required, and is_current is an integer column.
     */
    public static String getTableCreationString()
    {
    	return "create table " + TABLE_USER + "(" + 
    		USER_COLUMNS.COLUMN_ID + " integer primary key autoincrement, " + 
    		USER_COLUMNS.COLUMN_EMAIL + " text not null," +
	  		USER_COLUMNS.COLUMN_FIRSTNAME + " text," +
	  		USER_COLUMNS.COLUMN_LASTNAME + " text," +
	  		USER_COLUMNS.COLUMN_COUNTRY + " text," +
	  		USER_COLUMNS.COLUMN_LOCALE + " text," +
	  		USER_COLUMNS.COLUMN_AUTH_TOKEN+ " text," +
	  		USER_COLUMNS.COLUMN_IS_CURRENT + " integer);" +
	  		"create table " + TABLE_USER_SOURCES + "(" + 
	  		USER_SOURCES_COLUMNS.COLUMN_ID + " integer primary key autoincrement, " + 
	  		USER_SOURCES_COLUMNS.COLUMN_EMAIL + " text not null," +
	  		USER_SOURCES_COLUMNS.COLUMN_SOURCE + " text not null," +
	  		USER_SOURCES_COLUMNS.COLUMN_SOURCE_ID + " text not null);";
    }
}
