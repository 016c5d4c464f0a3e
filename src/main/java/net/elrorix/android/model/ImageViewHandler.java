/*
 * Applies a bitmap delivered in a Handler message to one ImageView, but only while the view's tag
 * under R.id.imageView_title_poster still equals the URL this handler was built with. A reused
 * view therefore ignores late results for an earlier URL. Each constructor writes that tag, and
 * handleMessage takes a Bitmap, a SoftReference to one, or an optional default drawable, then
 * fades the view in.
 */
package net.elrorix.android.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elrorix.video.R;

import java.lang.ref.SoftReference;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Handles asynchronous loading of Bitmaps into ImageViews.
 * SoftReference results are also suppported.
 * 
 */
public class ImageViewHandler extends Handler {
	private final ImageView imageView;
	private final String imageURL;
	private final ImageView.ScaleType scaleType;
	private final BitmapDrawable defaultDrwable;

	/**
	 * Passes a null scale type and an empty URL, so the view's scale type is left as it is.
	 */
	public ImageViewHandler(ImageView imageView) {
		this(imageView, null, "");
	}

	public ImageViewHandler(ImageView imageView, ImageView.ScaleType scaleType, String imageURL) {
		super();
		ElrorixLogger.d("FlxMain", "ImageViewHandler created: " + imageURL);
		this.imageView = imageView;
		// Used for ensuring bitmap result is for correct view
		this.imageView.setTag(R.id.imageView_title_poster, imageURL);
		this.imageURL = imageURL;
		this.scaleType = scaleType;
		this.defaultDrwable = null;
	}

	public ImageViewHandler(ImageView imageView, ImageView.ScaleType scaleType, String imageURL, BitmapDrawable defaultDrwable) {
		super();
		this.imageView = imageView;
		// Used for ensuring bitmap result is for correct view
		this.imageView.setTag(R.id.imageView_title_poster, imageURL);
		this.imageURL = imageURL;
		this.scaleType = scaleType;
		this.defaultDrwable = defaultDrwable;
	}

	@Override
	public void handleMessage(Message msg) {
		
		Bitmap bmp = null;
		// If another handler has since retagged the view, the message is dropped without any log.
		if (imageURL.equals(imageView.getTag(R.id.imageView_title_poster))) {
			if (msg.obj instanceof Bitmap) {
				bmp = (Bitmap)msg.obj;
			} else if (msg.obj instanceof SoftReference) {
				bmp = ((SoftReference<Bitmap>)msg.obj).get();
			} else if(defaultDrwable != null) {
				ElrorixLogger.e("FlxMain", "ImageViewHandler.handleMessage: No Bitmap");
				bmp = defaultDrwable.getBitmap();
			}


			if (bmp != null) {
				imageView.setImageDrawable(new BitmapDrawable(bmp));
				Animation anim = AnimationUtils.loadAnimation(ElrorixApplication.getContext(), R.anim.fade_in);
				imageView.setAnimation(anim);
				// A null scale type keeps whatever the view already uses.
				if (scaleType != null) {
					imageView.setScaleType(scaleType);
				}
				imageView.setVisibility(View.VISIBLE);
				imageView.postInvalidate();
	    	} else {
	    		ElrorixLogger.e("FlxMain", "ImageViewHandler.handleMessage: No Bitmap");
	    	}
		}
    }
}
