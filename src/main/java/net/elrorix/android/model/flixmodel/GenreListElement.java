/*
 * Holds one genre name, which Gson reads from the JSON key "type" and not "genre".
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

public final class GenreListElement extends ElrorixData {
	@SerializedName("type")
	private final String genre;

	public GenreListElement(String genre) {
		this.genre = genre;
	}

	public String getGenre() {
		return genre;
	}
}
