/*
 * Downloads one image over a new connection and decodes it to a Bitmap. The stream and the
 * connection are closed in finally blocks on every path.
 */
package net.elrorix.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpImageHelper {
	private static final int TIMEOUT = 20000;

	private HttpImageHelper() {
	}

	/**
	 * Downloads and decodes an image; null when the data is no image. A failed request throws.
	 */
	public static Bitmap fetchImage(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// There is no separate status check: for error statuses getInputStream throws an
			// IOException, so an error reply is never decoded.
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
