/*
 * Applies a Bitmap, or the referent of a SoftReference to one, from a Handler message to an
 * ImageView, then hides the optional progress bar, applies the optional scale type and shows the
 * view. It applies every bitmap it receives, with no check of which image the view is meant to
 * show now.
 */
package net.elrorix.android.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.SoftReference;

import net.elrorix.android.util.utils.ElrorixLogger;

public final class ImageViewHandlerProgressBar extends Handler {
	private final ImageView imageView;
	private final ImageView.ScaleType scaleType;
	private ProgressBar progressbar;

	public ImageViewHandlerProgressBar(ImageView imageView, ProgressBar progressbar) {
		this(imageView, progressbar, null);
	}
	
	public ImageViewHandlerProgressBar(ImageView imageView) {
		this(imageView, null, null);
	}

	public ImageViewHandlerProgressBar(ImageView imageView, ProgressBar progressbar, ImageView.ScaleType
			scaleType) {
		this.imageView = imageView;
		this.scaleType = scaleType;
        this.progressbar = progressbar;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap bmp=null;
		if (msg.obj instanceof Bitmap) {
			bmp = (Bitmap)msg.obj;
		} else if (msg.obj instanceof SoftReference) {
			bmp = ((SoftReference<Bitmap>)msg.obj).get();
		}
		// With no bitmap, from a cleared reference or any other object, the progress bar stays
		// visible and only an error is logged.
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			if(progressbar!=null) {
			    progressbar.setVisibility(View.GONE);
			}
			if (scaleType != null) {
				imageView.setScaleType(scaleType);
			}
			imageView.setVisibility(View.VISIBLE);
			imageView.postInvalidate();
		} else {
			ElrorixLogger.e("FlxMain", "ImageViewHandlerProgressBar.handleMessage: No Bitmap");
		}
    }
}
