/*
 * Rating record whose four strings come from the constructor, with a choice between a short and a
 * full display label.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import net.elrorix.android.util.utils.StringHelper;

public final class RatingListElement extends ElrorixData {
	
    @SerializedName("name")
	private final String name;
	
    @SerializedName("description")
	private final String description;
	
    @SerializedName("rating_board")
	private final String board;
	
    @SerializedName("display_name")
	private final String displayName;
	
    public RatingListElement(String name, String description, String board, String displayName) {
		this.name = name;
		this.description = description;
		this.board = board;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getBoard() {
		return board;
	}
	
	public String getDisplayName(){
	    return getDisplayName(false);
	}
	
	/**
	 * The short form prefers name and falls back to displayName when StringHelper.isEmpty(name);
	 * the no-argument overload passes false, so it always returns displayName. With name "R" and
	 * displayName "Restricted", true gives "R" and false gives "Restricted".
	 */
	public String getDisplayName(boolean bShortForm){
	    return bShortForm && !StringHelper.isEmpty(name) ? name : displayName;
	}
}
