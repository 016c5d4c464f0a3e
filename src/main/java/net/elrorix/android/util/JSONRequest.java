/*
 * Final Request subclass that passes the URI up and overrides toString.
 */
package net.elrorix.android.util;

public final class JSONRequest extends Request {
	public JSONRequest(String uri) {
		super(uri);
	}

	@Override
	public String toString() {
		return this.sb.toString();
	}
}
