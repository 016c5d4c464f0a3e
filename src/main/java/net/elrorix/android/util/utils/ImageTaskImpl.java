/*
 * Keeps one shared list of image orders and works through it on a single Timer thread. startTask
 * schedules one long-running TimerTask 300 ms later, and that task takes orders from the front of
 * the list and fetches each URL through HttpImageHelper. For orders with a tag, it then posts
 * message 0 carrying movieView to the order's refreshHandler. orderImageLifo puts an order at the
 * front and orderImageFifo puts it at the back, so the newest Lifo order is served next. Orders
 * are accepted only while the running flag is set, so startTask must come first; stopTask clears
 * the flag, empties the list and cancels the Timer.
 */
package net.elrorix.android.util.utils;

import android.os.Message;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.elrorix.android.model.ImageOrder;
import net.elrorix.android.util.HttpImageHelper;

/**
 * Image task that downloads queued image orders in the background.
 */
public class ImageTaskImpl implements ImageTask {
    private final ArrayList<ImageOrder> mImageOrderQueue = new ArrayList<ImageOrder>();

    /**
     * Volatile so the worker loop and the order methods see a change made by stopTask without
     * taking a lock.
     */
    private volatile boolean mRunImageTask = false;
    private Timer mImageTimer = null;
    private static ImageTaskImpl instance = null;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static ImageTaskImpl instance() {
        if (instance == null) {
            instance = new ImageTaskImpl();
        }
        return instance;
    }

    public boolean isRunning() {
        return this.mRunImageTask;
    }

    /**
     * Start image task
     */
    public synchronized void startTask() {
        if (!mRunImageTask) {
            mRunImageTask = true;

            if (mImageTimer == null) {
                mImageTimer = new Timer();
            }

            TimerTask imageTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs only once and loops here until the flag drops, pausing
                    // one second each time the list has been drained.
                    while (mRunImageTask) {
                        try {
                            while (!mImageOrderQueue.isEmpty()) {
                                ImageOrder imageOrder;
                                try {
                                    synchronized (mImageOrderQueue) {
                                        // If stopTask clears the list between the emptiness check
                                        // and this removal, the IndexOutOfBoundsException ends the
                                        // inner drain instead of the thread.
                                        imageOrder = mImageOrderQueue.remove(0);
                                    }
                                    if (imageOrder == null) {
                                        break;
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    break;
                                }

                                // An IOException skips the rest of this order, is logged below,
                                // and the outer loop starts its next pass without the one-second
                                // pause.
                                HttpImageHelper.fetchImage(new URL(imageOrder.urlString));

                                // Orders without a tag are only fetched; type 9 adds a log line
                                // and nothing else.
                                if (imageOrder.tag != null) {
                                    switch (imageOrder.type) {
                                        case 9:
                                            ElrorixLogger.d("FlxMain",
                                                    "ElrorixActivity mImageOrderQueue url:"
                                                            + imageOrder.urlString);
                                            break;
                                    }

                                    // The message has what 0 and carries movieView as its obj, so
                                    // the handler knows which view to refresh.
                                    if (imageOrder.refreshHandler != null && imageOrder.movieView != null) {
                                        imageOrder.refreshHandler.sendMessage(Message.obtain(imageOrder.refreshHandler,
                                                0, imageOrder.movieView));
                                    }
                                }

                            } // end while loop

                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            ElrorixLogger.e("FlxMain", "sleep exception");
                        } catch (IOException ie) {
                            ElrorixLogger.e("FlxMain", "Failed to download a movie poster", ie);
                        }

                    } // end while loop
                }
            };

            if (mImageTimer != null) {
                // One delayed run starts the worker; it is not a repeating schedule.
                mImageTimer.schedule(imageTask, 300L);
            }
        }
    }

    /**
     * Stop image task
     */
    public synchronized void stopTask() {
        // Clearing the flag first makes the order methods reject new orders and lets the worker
        // exit after its current pass.
        mRunImageTask = false;
        synchronized (mImageOrderQueue) {
            mImageOrderQueue.clear();
        }

        if (mImageTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is nulled below and the next
            // startTask builds a new Timer.
            mImageTimer.cancel();
            mImageTimer.purge();
        }
        mImageTimer = null;
    }

    @Override
    public void orderImage(ImageOrder io) {
        // Plain ordering goes to the front of the list.
        orderImageLifo(io);
    }

    @Override
    public void orderImageLifo(ImageOrder io) {
        // When the task is not running, the order is dropped with only a warning.
        if (!mRunImageTask) {
            ElrorixLogger.w("FlxMain", "Illegal state: ImageTask has not started");
            return;
        }
        synchronized (mImageOrderQueue) {
            mImageOrderQueue.add(0, io);
        }
    }

    @Override
    public void orderImageFifo(ImageOrder io) {
        if (!mRunImageTask) {
            ElrorixLogger.w("FlxMain", "Illegal state: ImageTask has not started");
            return;
        }
        synchronized (mImageOrderQueue) {
            mImageOrderQueue.add(io);
        }
    }
}
