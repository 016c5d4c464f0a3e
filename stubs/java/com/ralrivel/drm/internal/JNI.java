// Stand-in for the native DRM engine (libWVphoneAPI) behind JNI: sessions, credentials, the asset
// database and status queries live in its own memory; it holds no keys, so a licence is never
// granted, licence requests are refused and nothing is decrypted.
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class JNI
{
	private static final JNI instance = new JNI();

	private int lastSessionId = 0;
	private final Set<Integer> sessions = new HashSet<Integer>();
	private final HashMap<Integer, HashMap<String, Object>> credentials = new HashMap<Integer, HashMap<String, Object>>();
	private final Set<String> assets = new LinkedHashSet<String>();

	public static JNI getInstance()
	{
		return instance;
	}

	public synchronized int newSessionId()
	{
		sessions.add(++lastSessionId);
		return lastSessionId;
	}

	public synchronized void closeSession(int sessionId)
	{
		sessions.remove(sessionId);
		credentials.remove(sessionId);
	}

	public synchronized int setCredentials(int sessionId, HashMap<String, Object> settings)
	{
		if (!sessions.contains(sessionId))
		{
			return WVStatus.NotInitialized.ordinal();
		}
		if (settings == null || settings.get("WVPortalKey") == null)
		{
			return WVStatus.MandatorySettingAbsent.ordinal();
		}
		credentials.put(sessionId, new HashMap<String, Object>(settings));
		return WVStatus.OK.ordinal();
	}

	public int registerAsset(int sessionId, int taskHash, String assetPath)
	{
		synchronized (this)
		{
			if (!sessions.contains(sessionId))
			{
				return WVStatus.NotInitialized.ordinal();
			}
			if (!assets.add(assetPath))
			{
				return WVStatus.AlreadyRegistered.ordinal();
			}
		}
		report(taskHash, Operation.Register, WVStatus.OK, assetPath);
		return WVStatus.OK.ordinal();
	}

	public int unregisterAsset(int sessionId, int taskHash, String assetPath)
	{
		synchronized (this)
		{
			if (!sessions.contains(sessionId))
			{
				return WVStatus.NotInitialized.ordinal();
			}
			if (!assets.remove(assetPath))
			{
				return WVStatus.NotRegistered.ordinal();
			}
		}
		report(taskHash, Operation.Unregister, WVStatus.OK, assetPath);
		return WVStatus.OK.ordinal();
	}

	public synchronized int deleteAssetDB()
	{
		assets.clear();
		return WVStatus.OK.ordinal();
	}

	/**
	 * A registered asset is never licensed here.
	 */
	public synchronized int queryStatus(int sessionId, int taskHash, String assetPath, long startOffset, long endOffset, long length)
	{
		if (!sessions.contains(sessionId))
		{
			return WVStatus.NotInitialized.ordinal();
		}
		return assets.contains(assetPath) ? WVStatus.NotLicensed.ordinal() : WVStatus.NotRegistered.ordinal();
	}

	/**
	 * Reports each registered asset, then the end of the list.
	 */
	public int queryAllStatus(int sessionId, int taskHash)
	{
		List<String> all;
		synchronized (this)
		{
			if (!sessions.contains(sessionId))
			{
				return WVStatus.NotInitialized.ordinal();
			}
			all = new ArrayList<String>(assets);
		}
		for (String assetPath : all)
		{
			report(taskHash, Operation.QueryAll, WVStatus.NotLicensed, assetPath);
		}
		report(taskHash, Operation.QueryAllEndOfList, WVStatus.OK, null);
		return WVStatus.OK.ordinal();
	}

	/**
	 * Status, license flag, system id, asset id, key id; or status and message on failure.
	 */
	public synchronized String[] queryAssetInfo(int sessionId, int taskHash, String assetPath)
	{
		if (!sessions.contains(sessionId))
		{
			return new String[] {Integer.toString(WVStatus.NotInitialized.ordinal()), "Session not open"};
		}
		// Streams are played by URL without registration.
		if (!assets.contains(assetPath) && !assetPath.startsWith("http"))
		{
			return new String[] {Integer.toString(WVStatus.NotRegistered.ordinal()), "Asset not registered"};
		}
		return new String[] {"0", "0", "0", "0", "0"};
	}

	/**
	 * No license is ever held, so none is pending renewal.
	 */
	public synchronized String[] queryPendingLicenses(int sessionId, int taskHash)
	{
		if (!sessions.contains(sessionId))
		{
			return new String[] {Integer.toString(WVStatus.NotInitialized.ordinal()), "Session not open"};
		}
		return new String[] {Integer.toString(WVStatus.OK.ordinal()), ""};
	}

	public synchronized int requestLicenseByPath(int sessionId, int taskHash, String assetPath, String keyData)
	{
		return sessions.contains(sessionId) ? WVStatus.LicenseDenied.ordinal() : WVStatus.NotInitialized.ordinal();
	}

	public synchronized int requestLicenseByIds(int sessionId, int taskHash, String assetPath, long systemId, long assetId, long keyId)
	{
		return requestLicenseByPath(sessionId, taskHash, assetPath, null);
	}

	public void cancelRequest(int sessionId, int taskHash, String assetPath)
	{
		// requests are answered at once, so none is left to cancel
	}

	/**
	 * Playback needs a license, which is never granted.
	 */
	public synchronized int openPlayback(int sessionId, int taskHash, String assetPath)
	{
		return sessions.contains(sessionId) ? WVStatus.NotLicensed.ordinal() : WVStatus.NotInitialized.ordinal();
	}

	public void translateByteRange(int sessionId, int taskHash, int[] range)
	{
		// no asset is ever opened here, so the range is left as asked
	}

	/**
	 * No asset is ever opened here, so its length is unknown (0).
	 */
	public void queryTotalLength(int sessionId, int taskHash, int[] length)
	{
		length[0] = 0;
		length[1] = 0;
	}

	/**
	 * Without a key nothing is decrypted; code 100 tells the proxy the license is missing.
	 */
	public String[] decryptBuffer(int sessionId, int taskHash, ByteBuffer buffer, int length)
	{
		return new String[] {"100", "0", "No license"};
	}

	private void report(int taskHash, Operation operation, WVStatus status, String assetPath)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (assetPath != null)
		{
			params.put("WVAssetPathKey", assetPath);
		}
		TaskScheduler.getInstance().onNativeEvent(taskHash, operation.ordinal(), status.ordinal(), null, params);
	}
}
