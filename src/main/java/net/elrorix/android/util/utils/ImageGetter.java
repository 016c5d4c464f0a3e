/*
 * Downloads a URL on Worker's pool, decodes it as a Bitmap and reports the outcome through a
 * ResultListener.
 */
package net.elrorix.android.util.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;

/**
 * Fetches images in the background; also used for tracking pixels, where the image is dropped.
 */
public final class ImageGetter {

	private static final ImageGetter INSTANCE = new ImageGetter();
	/**
	 * 30 seconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MS = 30000;

	private ImageGetter() {
	}

	public static ImageGetter instance() {
		return INSTANCE;
	}

	/**
	 * Gets the URL off the main thread and hands the decoded image (null when it is not one) to
	 * the listener; a null listener only makes the request.
	 */
	public void get(final String url, final ResultListener<Bitmap> listener) {
		Worker.execute(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				try {
					// An HTTP error status makes getInputStream throw, and Worker passes that
					// exception to the listener's onException.
					InputStream in = connection.getInputStream();
					try {
						// decodeStream returns null for data it cannot decode, so the listener can
						// get a null result.
						return BitmapFactory.decodeStream(in);
					} finally {
						// The nested finally blocks close the stream and then disconnect, even
						// when reading or decoding throws.
						in.close();
					}
				} finally {
					connection.disconnect();
				}
			}
		}, listener);
	}
}
