/*
 * Base class for worker threads tied to one Session2. Subclasses do their work in run() and report
 * the result through dispatchEvent, which calls the session's listener and then the onFinished
 * hook.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public abstract class SessionThread extends Thread
{
	protected Session2 session;

	public SessionThread(Session2 session)
	{
		this.session = session;
	}

	protected void onStateChanged(boolean taskRunning)
	{
	}

	protected void onStart()
	{
	}

	protected void onFinished()
	{
	}

	protected abstract WVEvent resolveEvent(Operation operation, WVStatus status);

	/**
	 * A null params map is replaced with a new one, and the status is always stored under
	 * WVStatusKey. The stacktrace is added only when it is non-empty. With no listener the event
	 * is dropped, but onFinished still runs.
	 */
	protected final void dispatchEvent(WVEvent event, WVStatus status, String stacktrace, HashMap<String, Object> params)
	{
		if (params == null)
		{
			params = new HashMap<String, Object>();
		}

		params.put("WVStatusKey", status);
		if (stacktrace != null && stacktrace.length() > 0)
		{
			params.put("WVErrorKey", stacktrace);
		}

		if (session.getEventListener() != null)
		{
			session.getEventListener().onEvent(event, params);
		}

		onFinished();
	}

	public final int getSessionId()
	{
		return session.getSessionId();
	}

	protected final boolean isNetworkConnected()
	{
		return session.isNetworkConnected();
	}
}
