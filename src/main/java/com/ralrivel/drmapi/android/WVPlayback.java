/*
 * Public entry point for one DRM playback session, holding the session and the current proxy as
 * shared state. initialize opens a Session2 and applies the credentials. Each asset call first
 * checks that the session is initialized, then starts a dedicated task thread and returns OK at
 * once; the listener receives the real outcome as an event. play stops any running proxy and asks
 * the engine to open the asset. It then starts a loopback HTTP server thread and returns that
 * server's URL. stop closes the proxy, and terminate also drops the session, so later calls report
 * NotInitialized.
 */
package com.ralrivel.drmapi.android;

import android.content.Context;

import com.ralrivel.drm.internal.JNI;
import com.ralrivel.drm.internal.LicenseRequestTask;
import com.ralrivel.drm.internal.LocalHostProxy;
import com.ralrivel.drm.internal.Operation;
import com.ralrivel.drm.internal.QueryStatusTask;
import com.ralrivel.drm.internal.RegisterTask;
import com.ralrivel.drm.internal.Session2;
import com.ralrivel.drm.internal.TerminateThread;
import com.ralrivel.drm.internal.UnregisterThread;
import com.ralrivel.drm.internal.WVException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * One DRM playback session. Asset calls start a task and return at once; their outcome arrives
 * as an event. play serves the asset to the local player through a loopback proxy.
 */
public class WVPlayback
{
	/**
	 * Paths checked by isRooted; if any one of them exists, the device counts as rooted.
	 */
	private static final String[] ROOT_FILES = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

	private Session2 session;
	private PlaybackProxy proxy;

	public WVStatus initialize(Context context, HashMap<String, Object> settings, WVEventListener listener)
	{
		// A session that exists but is not initialized is replaced with a fresh one.
		if (session != null && session.isInitialized())
		{
			return WVStatus.AlreadyInitialized;
		}
		session = new Session2(listener, context);
		session.open();
		// The returned status and the later Initialized or InitializeFailed event both come from
		// this one setCredentials result.
		final WVStatus status = setCredentials(settings);
		final WVEventListener eventListener = listener;
		// The engine reports the outcome from its own thread, after initialize has returned.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The event always carries WVStatusKey, as WVEventListener requires.
				params.put("WVStatusKey", status);
				eventListener.onEvent(status == WVStatus.OK ? WVEvent.Initialized : WVEvent.InitializeFailed, params);
			}
		}).start();
		return status;
	}

	public WVStatus setCredentials(HashMap<String, Object> settings)
	{
		if (session == null)
		{
			return WVStatus.NotInitialized;
		}
		return WVStatus.fromCode(JNI.getInstance().setCredentials(session.getSessionId(), settings));
	}

	public WVStatus terminate()
	{
		if (session == null)
		{
			return WVStatus.NotInitialized;
		}
		// Stopping first closes the proxy's server socket before the session is handed to
		// TerminateThread.
		stop();
		new TerminateThread(session).start();
		// Cleared at once, without waiting for TerminateThread, so any later call sees
		// NotInitialized.
		session = null;
		return WVStatus.OK;
	}

	public boolean isRooted()
	{
		for (String path : ROOT_FILES)
		{
			if (new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}

	public static WVStatus deleteAssetDB(Context context)
	{
		// Static, so it needs no session; the engine's result code is mapped through fromCode.
		return WVStatus.fromCode(JNI.getInstance().deleteAssetDB());
	}

	public WVStatus registerAsset(String assetPath)
	{
		if (!isInitialized())
		{
			return WVStatus.NotInitialized;
		}
		// The task thread does the work; OK here means only that the thread was started.
		new RegisterTask(session, assetPath).start();
		return WVStatus.OK;
	}

	public WVStatus unregisterAsset(String assetPath)
	{
		if (!isInitialized())
		{
			return WVStatus.NotInitialized;
		}
		new UnregisterThread(session, assetPath).start();
		return WVStatus.OK;
	}

	public WVStatus queryAssetStatus(String assetPath)
	{
		if (!isInitialized())
		{
			return WVStatus.NotInitialized;
		}
		new QueryStatusTask(session, assetPath).start();
		return WVStatus.OK;
	}

	public WVStatus requestLicense(String assetPath)
	{
		if (!isInitialized())
		{
			return WVStatus.NotInitialized;
		}
		new LicenseRequestTask(session, assetPath).start();
		return WVStatus.OK;
	}

	/**
	 * Returns the local URL the player should open, or null when the asset cannot be played; the
	 * reason then arrives as a PlayFailed event. A playback already running is stopped first.
	 */
	public String play(String assetPath)
	{
		if (!isInitialized())
		{
			return null;
		}
		// Any earlier proxy is stopped and closed before a new one is built, so at most one proxy
		// is kept.
		stop();
		try
		{
			PlaybackProxy p = new PlaybackProxy(session, assetPath);
			// open has already reported the refusal and closed the proxy, so nothing more is
			// reported here.
			if (!p.open())
			{
				return null;
			}
			p.setEncrypted(true);
			// Stored before start, so that stop can reach this proxy while it runs.
			proxy = p;
			p.start();
			return p.getProxyUrl();
		}
		catch (WVException e)
		{
			// The constructor's failure is reported with its status, message and asset path, the
			// same keys the proxy uses in its own events.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("WVStatusKey", e.getStatus());
			params.put("WVErrorKey", e.getMessage());
			params.put("WVAssetPathKey", assetPath);
			session.getEventListener().onEvent(WVEvent.PlayFailed, params);
			return null;
		}
	}

	public WVStatus stop()
	{
		if (proxy == null)
		{
			return WVStatus.NotPlaying;
		}
		// stopPlayback with OK reports a normal stop. Closing the server socket next makes a
		// blocked accept throw, which ends the loop in run.
		proxy.stopPlayback(WVStatus.OK, null);
		proxy.close();
		proxy = null;
		return WVStatus.OK;
	}

	private boolean isInitialized()
	{
		return session != null && session.isInitialized();
	}

	/**
	 * Serves the asset over HTTP on loopback: each request's clear byte range is mapped to the
	 * source, read from the file or URL and decrypted chunk by chunk.
	 */
	private static final class PlaybackProxy extends LocalHostProxy
	{
		/**
		 * The superclass takes the session and asset path and may throw WVException, which play
		 * reports as PlayFailed.
		 */
		PlaybackProxy(Session2 session, String path) throws WVException
		{
			super(session, path);
		}

		/**
		 * Asks the engine to open the asset for playback; a refusal is dispatched as PlayFailed.
		 */
		boolean open()
		{
			// The asset is opened under this proxy's hash code, the id the engine is given with
			// each call.
			WVStatus result = WVStatus.fromCode(JNI.getInstance().openPlayback(getSessionId(), hashCode(), assetPath));
			if (result != WVStatus.OK)
			{
				fail(result, "Playback refused: " + result);
				dispatchEvent(resolveEvent(Operation.Play, result), result, errorMessage, pathParams());
				// The server socket is closed here because run never starts for a refused asset.
				close();
				// An asset without a licence gets one requested; the answer arrives as a licence event.
				if (result == WVStatus.NotLicensed)
				{
					new LicenseRequestTask(session, assetPath).start();
				}
				return false;
			}
			return true;
		}

		void close()
		{
			try
			{
				// Closing an already closed ServerSocket does nothing, and any IOException is
				// ignored, so open, stop and the end of run can all call this.
				serverSocket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}

		@Override
		public void run()
		{
			active = true;
			// The success event is sent once, when the thread starts, and not once per request.
			dispatchEvent(resolveEvent(Operation.Play, WVStatus.OK), WVStatus.OK, null, pathParams());
			// Connections are served one at a time on this thread, so a second request from the
			// player waits until the first socket is closed.
			while (canContinue())
			{
				try
				{
					Socket client = serverSocket.accept();
					try
					{
						serve(client);
					}
					finally
					{
						// Each response sends Connection: close, so the socket is closed after
						// every request, even when serving it throws.
						client.close();
					}
				}
				catch (SocketTimeoutException e)
				{
					// no request yet; keep listening
				}
				catch (IOException e)
				{
					// An IOException after stop or close is expected and is not reported; only one
					// raised while the proxy should still run is recorded as a failure.
					if (canContinue())
					{
						fail(WVStatus.LostConnection, e.getMessage());
					}
				}
			}
			// After the loop, a recorded failure is reported through stopPlayback with its status
			// and message.
			if (errored)
			{
				stopPlayback(status, errorMessage);
			}
			close();
		}

		private void serve(Socket client) throws IOException
		{
			// Reads only up to the blank line that ends the headers; a GET has no body.
			String header = readHeader(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// Only the random path handed to the player is served.
			if (!header.startsWith("GET /" + pathToken + " "))
			{
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
				return;
			}
			long total = getTotalLength();
			// The range starts as the whole asset, 0 to total-1. parseRangeHeader narrows it and
			// reports whether the request was partial.
			long[] range = new long[] {0, total - 1};
			boolean partial = parseRangeHeader(header, range);
			// start and end keep the clear range for the response headers. They are copied before
			// queryByteRange rewrites range in place with source offsets.
			long start = range[0];
			long end = range[1];
			queryByteRange(range);

			String status = partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + total
					: "HTTP/1.1 200 OK";
			out.write((status + "\r\nContent-Length: " + (end - start + 1) + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));

			// Reading starts at the mapped source offset. left counts source bytes, so the loop
			// ends at the source end of the range even when decryption yields fewer clear bytes.
			InputStream in = openSource(range[0]);
			byte[] bytes = new byte[65536];
			long left = range[1] - range[0] + 1;
			int n;
			try
			{
				// Each read takes at most 65536 bytes and never more than what is left. For
				// example, 150000 source bytes can take reads of 65536, 65536 and 18928.
				while (left > 0 && canContinue() && (n = in.read(bytes, 0, (int) Math.min(bytes.length, left))) > 0)
				{
					left -= n;
					// decryptChunk works on the buffer in place. Only the count it returns is
					// written, from the start of the buffer, so a result of zero or less writes
					// nothing.
					int clear = decryptChunk(bytes, n);
					if (clear > 0)
					{
						out.write(bytes, 0, clear);
					}
				}
			}
			finally
			{
				in.close();
			}
			out.flush();
			// Completion is reported only when every source byte was read and the request reached
			// the asset's last byte. A range that stops early, or a loop cut short by canContinue,
			// does not count.
			if (left <= 0 && end >= total - 1)
			{
				onCompleted();
			}
		}

		private InputStream openSource(long offset) throws IOException
		{
			// Any path that starts with http, including https, is fetched with an HTTP Range
			// request from the offset to the end.
			if (assetPath.startsWith("http"))
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(assetPath).openConnection();
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
				return connection.getInputStream();
			}
			// Local files are positioned by skipping. skip can move fewer bytes than asked, so it
			// is repeated until the offset is reached.
			InputStream in = new FileInputStream(assetPath);
			long skipped = 0;
			while (skipped < offset)
			{
				long s = in.skip(offset - skipped);
				// At end of file skip returns 0 and the loop stops, so reading then begins
				// wherever the stream stands.
				if (s <= 0)
				{
					break;
				}
				skipped += s;
			}
			return in;
		}

		private static String readHeader(InputStream in) throws IOException
		{
			StringBuilder sb = new StringBuilder();
			int c;
			// Reads one byte at a time so nothing past the header is consumed; each byte becomes
			// one char, which suits ASCII headers.
			while ((c = in.read()) != -1)
			{
				sb.append((char) c);
				// Stops right after the first CRLF CRLF. A stream that ends first returns whatever
				// was read, possibly empty text, which then fails the GET check.
				if (sb.length() >= 4 && sb.lastIndexOf("\r\n\r\n") == sb.length() - 4)
				{
					break;
				}
			}
			return sb.toString();
		}

		/**
		 * Every proxy event carries the asset path under WVAssetPathKey.
		 */
		private HashMap<String, Object> pathParams()
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("WVAssetPathKey", assetPath);
			return params;
		}
	}
}
