/*
 * Runs a license request for one session task. A request call marks the task pending and gives the
 * engine this task's hash code, so that the engine's answer can come back through TaskScheduler to
 * onLicenseResult. Every outcome passes through onLicenseResult: an immediate refusal, a later
 * answer from the engine, or a cancellation. It clears the pending flag, dispatches exactly one
 * event and then signals the subclass that it is done.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * Base of the license tasks. A request is pending from the call until the engine answers or the
 * request is cancelled; each outcome is dispatched with the subclass's event map.
 */
public abstract class LicenseTask extends SessionThread
{
	/**
	 * Volatile, so that a change made by one thread is seen by any thread that calls
	 * hasPendingRequest.
	 */
	private volatile boolean pending = false;

	public LicenseTask(Session2 session)
	{
		super(session);
	}

	protected abstract HashMap<String, Object> buildEventMap();

	protected abstract void signalDone();

	protected final boolean hasPendingRequest()
	{
		return pending;
	}

	protected final void requestLicenseByPath(String assetPath, String keyData)
	{
		// Set before the engine call, because a refusal inside checkRequest clears it again
		// through onLicenseResult.
		pending = true;
		checkRequest(JNI.getInstance().requestLicenseByPath(getSessionId(), hashCode(), assetPath, keyData));
	}

	protected final void requestLicenseByIds(String assetPath, long systemId, long assetId, long keyId)
	{
		pending = true;
		checkRequest(JNI.getInstance().requestLicenseByIds(getSessionId(), hashCode(), assetPath, systemId, assetId, keyId));
	}

	/**
	 * Gives up on a request that got no answer, and reports it as failed.
	 */
	protected final void cancelRequest(String assetPath, Operation operation)
	{
		JNI.getInstance().cancelRequest(getSessionId(), hashCode(), assetPath);
		onLicenseResult(operation, WVStatus.CantConnectToDrmServer, "License request timed out");
	}

	final void onLicenseResult(Operation operation, WVStatus status, String error)
	{
		pending = false;
		dispatchEvent(resolveEvent(operation, status), status, error, buildEventMap());
		signalDone();
	}

	/**
	 * A request the engine refuses at once ends here; an accepted one ends with the engine's answer.
	 */
	private void checkRequest(int code)
	{
		WVStatus status = WVStatus.fromCode(code);
		if (status != WVStatus.OK)
		{
			onLicenseResult(Operation.RequestLicense, status, "License request refused");
		}
	}
}
