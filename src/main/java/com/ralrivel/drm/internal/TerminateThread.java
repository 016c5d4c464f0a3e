/*
 * Sends Terminated with OK to the listener first, then closes the session, because close() clears
 * the listener.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

public final class TerminateThread extends SessionThread
{
	public TerminateThread(Session2 session)
	{
		super(session);
	}
	
	@Override
	protected final WVEvent resolveEvent(Operation operation, WVStatus status)
	{
		return WVEvent.Terminated;
	}
	
	@Override
	public final void run()
	{
		dispatchEvent(WVEvent.Terminated, WVStatus.OK, null, null);
		
		session.close();
	}
}
