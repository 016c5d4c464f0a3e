/*
 * Pairs an Elrorix rights id with a UV rights id, together with a download right and the file
 * paths for media, captions and rights, all in final fields set once.
 */
package net.elrorix.android.model.flixmodel;

import net.elrorix.android.util.DownloadRight;

public class ElrorixUVRightsIDMapping extends ElrorixData{
	public final String elrorixRightsId;
	public final String uvRightsId;
	public final String mediaFilePath;
	public final String captionFilePath;
	public final String rightFilePath;
	public final DownloadRight downloadRight;

	
	/**
	 * The parameter order differs from the field order: downloadRight is third and the three file
	 * paths come last.
	 */
	public ElrorixUVRightsIDMapping(String flixRid, String uvRid, DownloadRight downloadRight, String mediaFilePath, String captionFilePath, String rightFilePath){
		this.elrorixRightsId = flixRid;
		this.uvRightsId = uvRid;
		this.downloadRight = downloadRight;
		this.mediaFilePath = mediaFilePath;
		this.captionFilePath = captionFilePath;
		this.rightFilePath   = rightFilePath;
	}
	

}
