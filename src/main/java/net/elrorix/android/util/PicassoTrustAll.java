/*
 * Builds one Picasso instance on first use and loads image URLs into ImageViews through it.
 */
package net.elrorix.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import net.elrorix.android.util.utils.StringHelper;

/**
 * The app's one Picasso instance for posters and images.
 */
public final class PicassoTrustAll {
	private static Picasso sInstance;

	private PicassoTrustAll() {
	}

	public static synchronized Picasso getInstance(Context context) {
		if (sInstance == null) {
			// Built on the application context, so the singleton does not keep a passed-in
			// activity; synchronized, so two threads get the same instance.
			sInstance = new Picasso.Builder(context.getApplicationContext()).build();
		}
		return sInstance;
	}

	/**
	 * Loads url into view; an empty url clears the view.
	 */
	public static void loadImageIntoView(Context context, String url, ImageView view) {
		// An empty url becomes null because Picasso rejects an empty path but takes null as no
		// image.
		getInstance(context).load(StringHelper.isEmpty(url) ? null : url).into(view);
	}
}
