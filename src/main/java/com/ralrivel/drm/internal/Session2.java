/*
 * Holds the state of one session: the event listener, the connectivity service and the application
 * info taken from the Context. It also holds an id from JNI that open() makes current and close()
 * hands back to JNI before clearing. SessionThread subclasses read the listener and the id through
 * the synchronized getters.
 */
package com.ralrivel.drm.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVEventListener;

public final class Session2
{
    /**
     * A failure to load the native library is logged and swallowed, so class initialization still
     * completes.
     */
    static
    {
        try
        {
            System.loadLibrary("WVphoneAPI");
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            Logger.logError("Load library:" + e.getMessage());
        }
    }
    
    /**
     * Stays 0 until open() copies defaultSessionId into it, and returns to 0 after close().
     */
    private int sessionId;

	private boolean initialized;
	private WVEventListener eventListener;
	private ConnectivityManager connectivityManager;
	private ApplicationInfo appInfo;
	public Session2(WVEventListener eventListener, Context context)
	{
		this.initialized = false;
		this.eventListener = eventListener;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		appInfo = context.getApplicationInfo();
	}

	public final void close()
	{
        // closeSession runs before the reset so the native side gets the current id. If open() was
        // never called, it gets 0.
        JNI.getInstance().closeSession(sessionId);
		initialized = false;
		sessionId = 0;
		eventListener = null;
	}

	/**
	 * -1 means no pending id. setPendingId ignores negative values, so the setter can never put it
	 * back to -1.
	 */
	private int pendingId = -1;

	public final void setPendingId(int newId)
	{
		if (newId < 0)
		{
			return;
		}

		pendingId = newId;
	}

	/**
	 * The field initializer runs once for each new instance, before the constructor body, so every
	 * Session2 asks JNI for its own id.
	 */
	private int defaultSessionId = JNI.getInstance().newSessionId();

    public final synchronized boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Reuses the id obtained at construction, so calling open() after close() restores the same
	 * id.
	 */
	public final synchronized void open()
	{
		sessionId = defaultSessionId;
		initialized = true;
	}

	public final synchronized WVEventListener getEventListener()
	{
		return eventListener;
	}

	public final synchronized ApplicationInfo getAppInfo()
	{
		return this.appInfo;
	}

	public final synchronized int getSessionId()
	{
		return sessionId;
	}

	public final synchronized int getDefaultSessionId()
	{
		return this.defaultSessionId;
	}

	public final int getPendingId() 
	{
		return pendingId;
	}

	/**
	 * Returns false when there is no active network, where getActiveNetworkInfo returns null, as
	 * well as when the active network is not connected.
	 */
	public final boolean isNetworkConnected()
	{
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()))
        {
            return true;
        }

        return false;
	}

    @Override
    public final String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		sb.append("===== Session =====");

		sb.append("\n");
		sb.append("Session::isInitialized = " + initialized);
		sb.append("\n");
		// Prints the id in hex with a 0x prefix; for example, 255 prints as 0xff.
		sb.append("Session::mId = " + "0x" + Integer.toHexString(sessionId));

		sb.append("\n");
		sb.append("===================");

		return sb.toString();
	}

	/**
	 * A static count shared by all instances; only incrementInstanceCount changes it, and the
	 * constructor does not.
	 */
	private static int instanceCount;
	public static void incrementInstanceCount()
	{
		instanceCount++;
	}
    
}
