/*
 * Release record whose constructor converts the raw release type string into a RELEASE_TYPE and
 * keeps the date, runtimes and locale as unparsed strings.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

public final class ReleaseListElement extends ElrorixData {
	
    @SerializedName("release_type")
	private final RELEASE_TYPE type;
	
    /**
     * Kept as raw text; no date parsing happens here.
     */
    @SerializedName("release_date")
	private final String releaseDateStr;
	
    @SerializedName("runtime")
	private final String runtime;
	
    @SerializedName("runtime_in_hrs")
	private final String runtimeInHours;
	
    @SerializedName("runtime_in_minutes")
	private final String runtimeInMinutes;
	
    @SerializedName("locale")
	private final String locale;
	
	public static enum RELEASE_TYPE {
		DVD, THEATRICAL, UNKNOWN;

		/**
		 * Case-sensitive match on constant names: "DVD" gives DVD, "THEATRICAL" gives THEATRICAL,
		 * and "dvd", null or any other value gives UNKNOWN.
		 */
		protected static RELEASE_TYPE match(String type) {
			return DVD.name().equals(type) ? DVD : THEATRICAL.name().equals(
					type) ? THEATRICAL : UNKNOWN;
		}
	}
	
	public ReleaseListElement(String type, String release_date,
			String runtime, String runtimeInHours, String runtimeInMinutes,
			String locale) {
		// Through this constructor type is never null, since match always returns a constant.
		this.type = RELEASE_TYPE.match(type);
		this.releaseDateStr = release_date;
		this.runtime = runtime;
		this.runtimeInHours = runtimeInHours;
		this.runtimeInMinutes = runtimeInMinutes;
		this.locale = locale;
	}
	public RELEASE_TYPE getType() {
		return type;
	}
	public String getReleaseDateStr() {
		return releaseDateStr;
	}
	public String getRuntime() {
		return runtime;
	}
	public String getRuntimeInHours() {
		return runtimeInHours;
	}
	public String getRuntimeInMinutes() {
		return runtimeInMinutes;
	}
	public String getLocale() {
		return locale;
	}
	
}
