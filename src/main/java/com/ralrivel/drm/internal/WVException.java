/*
 * Checked exception that carries a WVStatus with its message, so a caller can report that status
 * in an event.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

public class WVException extends Exception
{
	private final WVStatus status;

	public WVException(WVStatus status, String message)
	{
		super(message);
		this.status = status;
	}

	public WVStatus getStatus()
	{
		return status;
	}
}
