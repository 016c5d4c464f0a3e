/*
 * Base fragment that connects Android lifecycle callbacks to ad, analytics and image-loading
 * services. onCreateView starts AdManager, records the screen dimensions, locks phones to portrait
 * and logs a page view under the runtime class's simple name. onResume and onPause work as a pair.
 * Resume marks the fragment running, registers it as AdManager's listener, and creates the page
 * Timer and ImageTaskImpl if they are missing. Pause cancels and nulls both, so image orders reach
 * a task only between those two calls. Two Handlers let callers show or remove activity dialogs by
 * message id.
 */
package net.elrorix.android.fragment.common;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.medialets.advertising.AdManager;

import java.util.Timer;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.ComScoreAnaytics;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.model.ImageOrder;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ImageTask;
import net.elrorix.android.util.utils.ImageTaskImpl;

public class ElrorixFragment extends Fragment implements ImageTask, AdManager.ServiceListener, AdManager.SyncListener {

    protected Dialog mLoadingDialog = null;
    protected int mRetryCount = 0;
    /**
     * Uses the runtime class, so each subclass reports its own name to trackPageView; for example,
     * CollectionTabFragment logs "CollectionTabFragment".
     */
    protected final String className = getClass().getSimpleName();
    /**
     * Non-null only between onResume and onPause; the order methods check it for null, so orders
     * placed outside that window are dropped.
     */
    private ImageTaskImpl mImageTask;
    /**
     * Recreated on every resume and discarded on pause, because a cancelled Timer cannot schedule
     * tasks again.
     */
    protected Timer mPageTimer;

    protected static final int SWIPE_MIN_DISTANCE = 120;
    protected static final int SWIPE_MAX_OFF_PATH = 250;
    protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

    // Activity component keys
    protected static final String KEY_PLATFORM_ID = "PLATFORM_ID";
    protected static final String LISTSTATE_POSITION = "LISTSTATE_POSITION";

    // Dialog keys
    public static final int DIALOGKEY_NETWORKERROR = 2;
    public static final int DIALOGKEY_SORTSELECT = 5;
    public static final int DIALOGKEY_DATESELECT = 6;

    // ActivityForResult codes
    protected static final int ACTIVITY_RESULT_EMAIL = 0;
    protected static final int ACTIVITY_RESULT_INFO = 1;

    /**
     * True from onResume until onPause or onDestroy.
     */
    protected boolean isRunning;

    /**
     * Shows the activity dialog whose id is msg.what, unless the activity is finishing.
     */
    protected final Handler mShowDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dialog calls are skipped while the activity is finishing. An
            // IllegalArgumentException is logged rather than rethrown, so an id the activity
            // cannot build a dialog for does not crash the handler.
            if (!getActivity().isFinishing()) {
                try {
                    getActivity().showDialog(msg.what);
                } catch (IllegalArgumentException didNotCreateADialog) {
                    ElrorixLogger.w("FlxMain", "ElrorixActivity.mShowDialogHandler", didNotCreateADialog);
                }
            }
        }
    };

    /**
     * Removes the activity dialog whose id is msg.what, unless the activity is finishing.
     */
    protected final Handler mRemoveDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same guard as the show handler. An IllegalArgumentException here is logged and
            // swallowed.
            if (!getActivity().isFinishing()) {
                try {
                    getActivity().removeDialog(msg.what);
                } catch (IllegalArgumentException viewNotAttachedToWindowManager) {
                    ElrorixLogger.w("FlxMain", "ElrorixActivity.mRemoveDialogHandler", viewNotAttachedToWindowManager);
                }
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ElrorixLogger.w("FlxMain", "ElrorixActivity.onLowMemory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Any failure to start AdManager is printed and ignored, so view creation still goes
        // ahead.
        try {
            final AdManager adManager = AdManager.getInstance();
            adManager.start(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ElrorixApplication.setCurrentDimensions(getActivity());
        // Only phones are forced to portrait; tablets keep whatever orientation they have.
        if (!TabletUtils.isTablet()) {
            // Phones are locked to portrait
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs on every view creation, so a fragment whose view is rebuilt logs another page view.
        trackPageView();
        // Fragment's default implementation returns no view. Subclasses call this for its side
        // effects and then inflate their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ComScoreAnaytics.onEnterForeground();
        isRunning = true;
        // As in onCreateView, AdManager errors are printed and swallowed, so the timer and image
        // task below are still set up.
        try {
            final AdManager adManager = AdManager.getInstance();
            adManager.setServiceListener(this);
            adManager.setSyncListener(this);
            adManager.resume(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPageTimer == null) {
            mPageTimer = new Timer();
        }
        // The null check keeps a second resume without a pause from starting a second task.
        if (mImageTask == null) {
            ElrorixLogger.d("FlxMain", getClass().getName() + ".onResume start ImageTask");
            mImageTask = new ImageTaskImpl();
            mImageTask.startTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ComScoreAnaytics.onExitForeground();
        isRunning = false;
        // cancel stops scheduled work and purge removes the cancelled tasks. Nulling the field
        // makes the next onResume build a new Timer.
        if (mPageTimer != null) {
            mPageTimer.cancel();
            mPageTimer.purge();
            mPageTimer = null;
        }
        // Stopping and nulling the task here is what makes later image orders no-ops until the
        // next resume.
        if (mImageTask != null) {
            mImageTask.stopTask();
            mImageTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void refreshSticky() {
    }

    @Override
    public void orderImage(ImageOrder imageOrder) {
        // The default order path uses LIFO, so the most recently ordered image is served first.
        orderImageLifo(imageOrder);
    }

    @Override
    public void orderImageLifo(ImageOrder imageOrder) {
        // Silently ignored while paused, because mImageTask is null then.
        if (mImageTask != null) {
            mImageTask.orderImageLifo(imageOrder);
        }
    }

    @Override
    public void orderImageFifo(ImageOrder imageOrder) {
        // FIFO counterpart of orderImageLifo, with the same null guard.
        if (mImageTask != null) {
            mImageTask.orderImageFifo(imageOrder);
        }
    }

    /**
     * Quick method for getting a String by ID.
     * 
     * @param resourceId Android resource id for R.string.
     * @return Resource String selected by id.
     */
    protected String getResourceString(int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * Default implementation for retryAction; does nothing.
     */
    protected void retryAction() {
    }

    @Override
    public void onServiceConnected() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onServiceConnected");
    }

    @Override
    public void onSyncComplete() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncComplete");
    }

    @Override
    public void onSyncFailed(int arg0) {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncFailed");
    }

    @Override
    public void onSyncStarted() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncStarted");
    }

    protected void trackPageView() {
        // Sends the className computed at construction, not a per-call value.
        GAnalytics.trackPageViewByClassName(className);
    }

    /**
     * Movie id associated with this fragment.
     * 
     * @return the movie id, or null by default.
     */
    protected String getAssociatedMovieId() {
        return null;
    }

}
