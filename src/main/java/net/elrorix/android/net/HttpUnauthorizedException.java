/*
 * Marks an HTTP 401 reply. As an IOException subclass, it passes through HttpHelper's throws
 * IOException clauses and is caught by any IOException handler.
 */
package net.elrorix.android.net;

import java.io.IOException;

/**
 * Thrown by HttpHelper when the server answers HTTP 401: the auth token is missing, expired or
 * revoked. DaoException maps it to USER_ACCT, which logs the user out.
 */
public class HttpUnauthorizedException extends IOException {
	private static final long serialVersionUID = 4011977010437126401L;

	public HttpUnauthorizedException(String message) {
		super(message);
	}
}
