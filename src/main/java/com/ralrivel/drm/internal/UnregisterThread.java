/*
 * Unregisters one asset through JNI, passing the session id and this thread's hashCode. The thread
 * stays registered with TaskScheduler while the call runs.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class UnregisterThread extends SessionThread
{
	private String assetPath;
	
	public UnregisterThread(Session2 session, String assetPath)
	{
		super(session);
		this.assetPath = assetPath;
	}

	@Override
	protected final WVEvent resolveEvent(Operation operation, WVStatus status)
	{
		return WVEvent.Unregistered;
	}
	
	@Override
	public final void run()
	{
		TaskScheduler.getInstance().addTask(this);
		
		WVStatus status = WVStatus.fromValue((JNI.getInstance().unregisterAsset(getSessionId(), hashCode(), assetPath)));
		// An event is dispatched only on failure, carrying the asset path. The task is removed on
		// both paths.
		if (status != WVStatus.OK)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("WVAssetPathKey", assetPath);
			dispatchEvent(WVEvent.Unregistered, status, null, params);
			
			TaskScheduler.getInstance().removeTask(this);
			return;
		}
		
		TaskScheduler.getInstance().removeTask(this);
	}
}
