/*
 * A plain holder with public, mutable fields and no behaviour; whoever queues an order sets the
 * fields directly.
 */
package net.elrorix.android.model;

import android.os.Handler;

/**
 * One queued image request for ImageTask: the image at urlString is fetched, then, when tag is
 * set, refreshHandler is sent a message carrying movieView so the view can redraw.
 */
public class ImageOrder {
	public String urlString;
	public Handler refreshHandler;
	public Object movieView;
	public Object tag;
	public int type;
}
