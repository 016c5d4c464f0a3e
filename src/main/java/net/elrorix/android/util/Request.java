/*
 * Builds a URL by plain string concatenation: the constructor seeds a builder with the base URI,
 * and each set call appends one part.
 */
package net.elrorix.android.util;

/**
 * URL builder: starts from a base URI and appends path parts as given, so
 * new JSONRequest(base).set("/rest/x/").set(id) yields base + "/rest/x/" + id.
 */
public class Request {
	protected final String uri;
	protected final StringBuilder sb;

	public Request(String uri) {
		this.uri = uri;
		this.sb = new StringBuilder(uri);
	}

	/**
	 * Appends a path part unchanged (no separator, no encoding).
	 */
	public Request set(String part) {
		sb.append(part);
		// Returns this, so chained calls share one builder.
		return this;
	}

	/**
	 * The whole URL built so far, with no suffix.
	 */
	public String toStringNoJson() {
		return sb.toString();
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
