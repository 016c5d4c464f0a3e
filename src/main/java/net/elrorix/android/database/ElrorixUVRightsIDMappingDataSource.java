/*
 * Stores and looks up rows pairing an Elrorix rights id with a UV rights id and the media, caption
 * and rights file paths for that content. Rows are written in bulk from maps keyed by the Elrorix
 * rights id, deleted by either id, and read back by either id through cursorToObject. When asked,
 * cursorToObject also deletes a row whose media file is gone from disk. The database handle and
 * deleteDataById are inherited from ElrorixDataSource.
 */
package net.elrorix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elrorix.android.model.flixmodel.ElrorixUVRightsIDMapping;
import net.elrorix.android.util.DownloadRight;
import net.elrorix.android.util.utils.StringHelper;

/**
 * Data source for the mapping between Elrorix rights ids and UltraViolet rights ids.
 */

public class ElrorixUVRightsIDMappingDataSource extends ElrorixDataSource{


    public static final String TABLE_FLIX_UV_RIDS_MAP = "elrorix_uv_rids_map";
    
    /**
     * Enumerator for the rights id mapping table
     */
    enum FLIX_UV_RIDS_MAP_COLUMNS {
        /**
         * Column numbers are positions read from select * results, so they must match the order in
         * getTableCreationString.
         */
        COLUMN_ID(0, "_id"),
        COLUMN_FLIX_RID(1, "flix_rid"),
        COLUMN_UV_RID(2, "uv_rid"),
        COLUMN_MEDIA_FILE_PATH (3, "media_file_path"),
        COLUMN_CAPTION_FILE_PATH(4, "caption_file_path"),
        COLUMN_RIGHTS_FILE_PATH(5, "rights_file_path");
        
        public final String columnName;
        public final int columnNumber;
        
        private FLIX_UV_RIDS_MAP_COLUMNS(int columnNumber, String columnName){
            this.columnName = columnName;
            this.columnNumber = columnNumber;
        }
        
        /**
         * Builds the names in declaration order: [_id, flix_rid, uv_rid, media_file_path,
         * caption_file_path, rights_file_path].
         */
        public static String[] allColumns () {
            String [] columns = new String[FLIX_UV_RIDS_MAP_COLUMNS.values().length];
            for (int i=0; i < columns.length; i++) {
                columns[i] = FLIX_UV_RIDS_MAP_COLUMNS.values()[i].columnName;
            }
            return columns;
        }

        /**
         * Returning the column name lets the constants be appended straight into SQL text, as
         * getTableCreationString and the delete clauses do.
         */
        @Override
        public String toString() {
            return this.columnName;
        }
    }

    /**
     * "if not exists" lets the same statement run from onCreate and from the version 27 upgrade
     * step without failing on an existing table. The Elrorix id, UV id and media path are
     * required; the caption and rights paths may be null.
     */
    public static String getTableCreationString () {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLE_FLIX_UV_RIDS_MAP);
        sb.append("(");
        //append the individual column builders
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_ID).append(" integer primary key autoincrement, ");
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID).append(" text not null,");  //Elrorix content rightsId
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_UV_RID).append(" text not null,");    //ultra violet right id
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_MEDIA_FILE_PATH).append(" text not null,");
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_CAPTION_FILE_PATH).append(" text,");
        sb.append(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_RIGHTS_FILE_PATH).append(" text");
        sb.append(");");
        return sb.toString();
    }
    
    public ElrorixUVRightsIDMappingDataSource(Context context) {
        super(context);
    }
    @Override
    public String getDatabaseTableName() {
        return TABLE_FLIX_UV_RIDS_MAP;
    }

    /**
     * Removes every row with that UV id; a value that matches nothing deletes nothing.
     */
    public void deleteMappingByUVRightsId(String uvRightsId) {
        database.delete(TABLE_FLIX_UV_RIDS_MAP, FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_UV_RID + "=?", new String[] {uvRightsId});
    }
    public void deleteMappingByFlixRightsId(String flxRightsId) {
        database.delete(TABLE_FLIX_UV_RIDS_MAP, FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID + "=?", new String[] {flxRightsId});
    }

    /**
     * Iterates ridMap (Elrorix id to UV id) and looks up the other three maps by the same Elrorix
     * key. An entry is skipped when its UV id is empty or it has no media path, because that
     * column is not null. Missing caption or rights paths are stored as null. For example, {a:u1,
     * b:""} with a media path only for a inserts one row, for a. Neither id has a unique
     * constraint, so repeated calls add repeat rows.
     */
    public void addRidsMappingIntoDB(HashMap <String, String> ridMap, HashMap<String, String> mediaFileMap, HashMap<String, String> captionFileMap, HashMap<String, String> rightFileMap) {
        Iterator<Map.Entry<String, String>> entries = ridMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> thisEntry = entries.next();
            String flixRid = thisEntry.getKey();
            String uvRid = thisEntry.getValue();
            if(StringHelper.isEmpty(uvRid))
            {
                continue;
            }
            final ContentValues values = new ContentValues();
            values.put(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID.columnName, flixRid);
            values.put(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_UV_RID.columnName, uvRid);
            
            String mediaFilePath = mediaFileMap.get(flixRid);
            if(StringHelper.isEmpty(mediaFilePath)) {
                continue;
            }

            values.put(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_MEDIA_FILE_PATH.columnName, mediaFileMap.get(flixRid));
            values.put(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_CAPTION_FILE_PATH.columnName, captionFileMap.get(flixRid));
            values.put(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_RIGHTS_FILE_PATH.columnName, rightFileMap.get(flixRid));
            database.insert(TABLE_FLIX_UV_RIDS_MAP, null, values);
        }
    }
    
    /**
     * Removes from the given list, in place, every Elrorix rights id that already has a mapping,
     * then returns the same list. A null or empty list is returned as is. For example, [a, b, c]
     * with rows for a and c leaves [b]. Each table row removes at most one occurrence.
     */
    public List<String> filterNonTranslatedRids(List<String> flixRightsIds) {
        if (flixRightsIds!= null && flixRightsIds.size()>0) {
              // Reads the whole table and checks each stored Elrorix id against the list in Java
              // instead of filtering in SQL.
              Cursor cursor = database.rawQuery("select * from " + TABLE_FLIX_UV_RIDS_MAP, new String [] {});
              cursor.moveToFirst();
              if (cursor.getCount() > 0) {
                  while (!cursor.isAfterLast()) {
                      final String thisFlixRid = cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID.columnNumber);
                      if (flixRightsIds.contains(thisFlixRid)) {
                          flixRightsIds.remove(thisFlixRid);
                      }
                      cursor.moveToNext();
                  }
              }
              cursor.close();
        }
        return flixRightsIds;
    }

    /**
     * Returns null for an empty id, for the literal EMPTY_CONTENT_ID, or when no row matches. With
     * several matches only the first row is used. This lookup checks for the media file on disk,
     * so it can delete the row and return null.
     */
    public ElrorixUVRightsIDMapping getRidMappingByUVRid(String uvRightsId) {
        ElrorixUVRightsIDMapping result=null;
        if (!StringHelper.isEmpty(uvRightsId) && !"EMPTY_CONTENT_ID".equals(uvRightsId)) {
            Cursor cursor = database.rawQuery("select * from " + TABLE_FLIX_UV_RIDS_MAP + " where " + FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_UV_RID.columnName + " = ?", new String [] {uvRightsId});
            cursor.moveToFirst();
            
            if (cursor.getCount() > 0) {
                result=cursorToObject(cursor);
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * Works like the UV lookup but is keyed on the Elrorix id and skips the disk check, so a row
     * whose media file is missing is still returned.
     */
    public ElrorixUVRightsIDMapping getRidMappingByElrorixRid(String ftRid) {
        ElrorixUVRightsIDMapping result=null;
        if (!StringHelper.isEmpty(ftRid)) {
            Cursor cursor = database.rawQuery("select * from " + TABLE_FLIX_UV_RIDS_MAP + " where " + FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID.columnName + " = ?", new String [] {ftRid});
            cursor.moveToFirst();
            
            if (cursor.getCount() > 0) {
                result=cursorToObject(cursor,false);
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Assumes the cursor's column order matches the order of the database
     * columns.
     */
    @Override
    protected ElrorixUVRightsIDMapping cursorToObject (Cursor cursor) {
        return cursorToObject (cursor, true);
    }
    
    /**
     * Returns null whenever the rights file path is empty, without deleting anything. With
     * bCheckFileExists set, a missing media file deletes the row by its _id and also returns null.
     * Otherwise it returns the full mapping, with a DownloadRight built from the Elrorix id and
     * the rights path.
     */
    protected ElrorixUVRightsIDMapping cursorToObject (Cursor cursor, boolean bCheckFileExists) {
        ElrorixUVRightsIDMapping displayVO = null;
        final String thisFlixRid = cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_FLIX_RID.columnNumber);
        final String thisUVRid= cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_UV_RID.columnNumber);
        final String mediaFilePath= cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_MEDIA_FILE_PATH.columnNumber);
        final String captionFilePath= cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_CAPTION_FILE_PATH.columnNumber);
        final String rightFilePath= cursor.getString(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_RIGHTS_FILE_PATH.columnNumber);
        if (!StringHelper.isEmpty(rightFilePath)) {
            final DownloadRight downloadRight = new DownloadRight(thisFlixRid, rightFilePath);
            boolean isFileStillexist=true;
            if (bCheckFileExists && !new File(mediaFilePath).exists()){
                    isFileStillexist=false;
            } 
            if(isFileStillexist){
                displayVO = new ElrorixUVRightsIDMapping(thisFlixRid, thisUVRid, downloadRight, mediaFilePath,captionFilePath,rightFilePath);
            }else{//clean up the DB record if path not exist
                deleteDataById(cursor.getLong(FLIX_UV_RIDS_MAP_COLUMNS.COLUMN_ID.columnNumber));
            }
        }
        return displayVO; 
    }
    
    /**
     * Supplies the column list in the same order as the column numbers above.
     */
    @Override
    protected String[] getAllColumns () {
        return FLIX_UV_RIDS_MAP_COLUMNS.allColumns ();
    }
    
}
