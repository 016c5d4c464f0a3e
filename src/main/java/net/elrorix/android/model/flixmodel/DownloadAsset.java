/*
 * Adds a Gson-mapped download id to the StreamAsset fields and tests whether the file location
 * names an MP4.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

public class DownloadAsset extends StreamAsset {

	private static final long serialVersionUID = 6508356350991591189L;

	@SerializedName("download_id")
	public String downloadId;

	public boolean isDownloadURLMP4()
	{
        boolean downloadURLMP4 = true;
        String tempString = fileLocation; 
        // Drops any query part first, so "v/a.MP4?t=1" becomes "v/a.MP4" and passes once
        // lower-cased. A '?' at index 0 is not stripped.
        int indexURLQuery = tempString.indexOf("?");
        if (indexURLQuery > 0)
        {
        	tempString = fileLocation.substring(0, indexURLQuery);
        }
        if (!tempString.toLowerCase().endsWith(".mp4")) {
        	downloadURLMP4 = false;
        }
        return downloadURLMP4;
	}
	
}
