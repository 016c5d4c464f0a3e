/*
 * Base for the session task that runs the playback proxy. Subclasses say whether the content is
 * encrypted and react when playback completes, and they decrypt each buffer through the engine
 * under the session id and this task's hash code.
 */
package com.ralrivel.drm.internal;

import java.nio.ByteBuffer;

/**
 * Base of the playback proxy. The engine decrypts the buffer in place.
 */
public abstract class BaseProxyTask extends SessionThread
{
	public BaseProxyTask(Session2 session)
	{
		super(session);
	}

	public abstract void setEncrypted(boolean encrypted);

	protected abstract void onCompleted();

	/**
	 * Returns the engine's status code, the decrypted byte count and an error message.
	 */
	protected final String[] decryptBuffer(ByteBuffer buffer, int length)
	{
		return JNI.getInstance().decryptBuffer(getSessionId(), hashCode(), buffer, length);
	}
}
