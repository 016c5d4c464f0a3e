/*
 * Wraps a shared Picasso instance for prefetching, for loading bitmaps in the background and
 * handing them to a Handler, and for loading into ImageViews with placeholder, error and
 * transformation options. setContext must run before any other method, because picasso stays null
 * until then. The ImageView loads, except the single-url shorthand, fit the image and center it
 * inside the view.
 */
package net.elrorix.android.util.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;

import net.elrorix.android.util.PicassoTrustAll;

/**
 * Image request wrapper around Picasso.
 */
public class ImageWrapper {

    /**
     * Created eagerly, so instance() never returns null, though its picasso may still be null.
     */
    private static final ImageWrapper INSTANCE = new ImageWrapper();

    // set via #setContext
    private Picasso picasso;

    private ImageWrapper() {
    }

    public static ImageWrapper instance() {
        return INSTANCE;
    }

    public static void setContext(Context context) {
        // Replaces the Picasso used by every caller of instance().
        INSTANCE.picasso = PicassoTrustAll.getInstance(context);
    }

    /**
     * Expose access to Picasso in case you need anything we haven't implemented
     * a wrapper method for yet.
     */
    public Picasso picasso() {
        return picasso;
    }

    /**
     * Fetches an image without keeping it in the memory cache.
     */
    public void fetchAndForget(String url) {
        // The download runs with no target, and skipMemoryCache keeps the result out of the memory
        // cache.
        picasso.load(url).skipMemoryCache().fetch();
    }

    public void prefetch(String url) {
        picasso.load(url).fetch();
    }

    public void getBitmap(final String url, final Handler handler) {
        // Zero sizes mean the four-argument version skips resizing.
        getBitmap(url, handler, 0, 0);
    }

    /**
     * Gets the bitmap from the image url in the background, then sends the
     * bitmap in a message to the handler.
     */
    public void getBitmap(final String url, final Handler handler, final int scaleWidthRes,
            final int scaleHeightRes) {
        AsyncTask<String, Void, Bitmap> loadTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                try {
                    RequestCreator rc = picasso.load(params[0]);
                    // Both dimension resource ids must be positive to resize; with a height of 0
                    // the image loads at full size.
                    if (scaleWidthRes > 0 && scaleHeightRes > 0) {
                        rc = rc.resizeDimen(scaleWidthRes, scaleHeightRes).centerInside();
                    }
                    // get() blocks while loading, which is why it runs in doInBackground.
                    bitmap = rc.get();
                } catch (IOException e) {
                    ElrorixLogger.w("FlxMain", "ImageWrapper.getBitmap exception", e);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Runs on the main thread; obj is null when loading failed, so the handler must
                // accept a null bitmap.
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        };
        loadTask.execute(url);
    }

    /** Shorthand into the target via method. */
    public void loadInto(String url, ImageView into) {
        picasso.load(url).into(into);
    }

    /** Loads the placeholder when no url is given. */
    public void loadInto(String url, ImageView into, int placeholderResId) {
        // A null or empty url loads the placeholder resource itself, fitted and centered.
        if (url == null || "".equals(url)) {
            picasso.load(placeholderResId).fit().centerInside().into(into);
        } else {
            picasso.load(url).placeholder(placeholderResId).error(placeholderResId).fit()
                    .centerInside().into(into);
        }
    }

    /** Loads the error image when no url is given. */
    public void loadInto(String url, ImageView into, int placeholderResId,
            int errorResId) {
        if (url == null || "".equals(url)) {
            // Unlike the three-argument version, a missing url shows the error image rather than
            // the placeholder.
            picasso.load(errorResId).fit().centerInside().into(into);
        } else {
            picasso.load(url).placeholder(placeholderResId).error(errorResId).fit().centerInside()
                    .into(into);
        }
    }

    public void loadInto(String url, ImageView into, Transformation transformer) {
        // No placeholder or url check here; the transformer is added to the request along with fit
        // and centerInside.
        picasso.load(url).transform(transformer).fit().centerInside().into(into);
    }
}
