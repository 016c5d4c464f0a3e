/*
 * Base model holding a numeric id and a server error code string that subclasses inherit.
 */
package net.elrorix.android.model.flixmodel;

public class ElrorixData {
	private long m_id;
	private String errorCode;

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		this.m_id = id;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
