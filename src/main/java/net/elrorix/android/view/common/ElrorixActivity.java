/*
 * Common activity base that adds ad-service lifecycle calls, background image loading, orientation
 * locking, transition animations, retry handling and option-menu visibility on top of the tabbed
 * dialog layer. onCreate starts the ad manager and locks orientation. onResume attaches the ad
 * listeners, creates a page timer and starts an image task, and onPause cancels and nulls both, so
 * image orders made while paused are dropped. Exit animations play only when a flag set by finish,
 * back or the home item is already set when onPause runs. Subclasses implementing the option-items
 * interface decide which menu items appear.
 */
package net.elrorix.android.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.medialets.advertising.AdManager;

import java.util.Calendar;
import java.util.Timer;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.ComScoreAnaytics;
import net.elrorix.android.analytics.Trackers;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.model.ImageOrder;
import net.elrorix.android.util.DialogUtils;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ErrorDialog;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ImageTask;
import net.elrorix.android.util.utils.ImageTaskImpl;
import net.elrorix.android.view.AbstractStartupActivity;

public class ElrorixActivity extends TabbedActivity implements  ImageTask, AdManager.ServiceListener, AdManager.SyncListener{
    protected Dialog mLoadingDialog = null;
    /**
     * Counts consecutive retries in retryLogic. It is reset to 0 whenever an error dialog is
     * shown.
     */
    protected int mRetryCount = 0;
    public static final int DIALOGKEY_NETWORKERROR = 2;
    public static final int DIALOGKEY_SORTSELECT = 5;
    public static final int DIALOGKEY_DATESELECT = 6;
    protected final static String KEY_PLATFORM_ID = "PLATFORM_ID";
    protected Timer mPageTimer;
    protected final static String LISTSTATE_POSITION = "LISTSTATE_POSITION";
    protected final static int SWIPE_MIN_DISTANCE = 120;
    protected final static int SWIPE_MAX_OFF_PATH = 250;
    protected final static int SWIPE_THRESHOLD_VELOCITY = 200;
    private ImageTaskImpl mImageTask;
    protected boolean isRunning;

    private Menu mOptionsMenu;
    protected static final int ACTIVITY_RESULT_EMAIL = 0;
    protected static final int ACTIVITY_RESULT_INFO = ACTIVITY_RESULT_EMAIL + 1;
    /**
     * Set by the home item, finish and back, and cleared on resume. onPause plays the out
     * animations only while it is true.
     */
    boolean bEndableExitAnimation = false;
    /**
     * Read in onCreate. When false, the requested orientation is left unchanged.
     */
    protected boolean bShouldLockOrientation = true;

    // Shows the dialog whose id is carried in msg.what, unless the activity is finishing
    protected final Handler mShowDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!ElrorixActivity.this.isFinishing()) {
                try {
                    // The platform throws IllegalArgumentException when no dialog is created for
                    // the id. It is logged here instead of propagating.
                    ElrorixActivity.this.showDialog(msg.what);
                } catch (IllegalArgumentException didNotCreateADialog) {
                    ElrorixLogger.w("FlxMain", "ElrorixActivity.mShowDialogHandler", didNotCreateADialog);
                }
            }
        }
    };

    // Removes the dialog whose id is carried in msg.what, unless the activity is finishing
    protected final Handler mRemoveDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!ElrorixActivity.this.isFinishing()) {
                try {
                    // Failures here are logged rather than rethrown.
                    ElrorixActivity.this.removeDialog(msg.what);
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
    
    protected int[] getTransitOutAnimations() {
    	return new int[] {R.anim.push_right_in, R.anim.push_right_out};
    }
    
    protected int[] getTransitInAnimations(){
    	return new int[] {R.anim.push_left_in, R.anim.push_left_out};
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      	// Index 0 is the entering animation and index 1 the exiting one.
      	overridePendingTransition(getTransitInAnimations()[0], getTransitInAnimations()[1]);
        // Ad manager failures are printed and do not stop the activity from being created.
        try{
			AdManager adManager = AdManager.getInstance();
            adManager.start(this);
        }
        catch(Exception ex){
			ex.printStackTrace();
        }

        ElrorixApplication.setCurrentDimensions(this);
        if(bShouldLockOrientation){
        	// Phones are locked to portrait. Tablets are locked to sensor landscape only when the
        	// startup activity asks for it, and are otherwise left free.
        	if(!TabletUtils.isTablet())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else {
            	if(AbstractStartupActivity.getInstance().shouldLockLandscapeForTable())
            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } 
        }
        
    }

    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes with the exit animation. Other items go to the option-items
		// interface when this activity implements it; otherwise they are reported as unhandled.
		if (item.getItemId() == android.R.id.home) {
			bEndableExitAnimation = true;
			finish();	        	
		} else {
			if(this instanceof ElrorixOptionItemsResponseInterface){
				return ((ElrorixOptionItemsResponseInterface)this).onSelectItem(item);
			}
			return false;
		}
		return true;
	}

	@Override
    protected void onResume() {
        super.onResume();
        ComScoreAnaytics.onEnterForeground();
        // Cleared so that leaving through something other than finish, back or home does not reuse
        // an old exit animation.
        bEndableExitAnimation = false;
        isRunning = true;
     	try{
			AdManager adManager = AdManager.getInstance();
			adManager.setServiceListener(this);
			adManager.setSyncListener(this);
			adManager.resume(this);
        }
        catch(Exception ex){
			ex.printStackTrace();
        }
        // onPause cancels and nulls the timer and image task, so each resume creates fresh ones.
        // Repeated resumes without a pause reuse the existing ones.
        if (mPageTimer == null) {
            mPageTimer = new Timer();
        }
        if (mImageTask == null) {
            ElrorixLogger.d("FlxMain", this.className + ".onResume start ImageTask");
            this.mImageTask = new ImageTaskImpl();
            this.mImageTask.startTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ComScoreAnaytics.onExitForeground();
        if (bEndableExitAnimation) {
            // Overrides the default transition with the out animations, index 0 entering and index
            // 1 exiting.
            overridePendingTransition(getTransitOutAnimations()[0], getTransitOutAnimations()[1]);
        }
        isRunning = false;
        if (mPageTimer != null) {
            mPageTimer.cancel();
            mPageTimer.purge();
            mPageTimer = null;
        }
        if (mImageTask != null) {
            // Once the task is null, orderImageLifo and orderImageFifo silently ignore new orders
            // until the next resume.
            mImageTask.stopTask();
            mImageTask = null;
        }
    }

    protected int getOptionMenuId(){
    	return R.menu.main_phone_menu;
    }
    
    public boolean onPrepareOptionsMenu (Menu menu) {
		boolean result = true;
		// Inflates only while mOptionsMenu is null. After that, calls return true without touching
		// the menu. TabbedActivity returns false before reaching this method while offline.
		if (mOptionsMenu == null) {
			getMenuInflater().inflate(getOptionMenuId(), menu);
			mOptionsMenu = menu;
	        result = super.onCreateOptionsMenu(menu);
		}
		return result;		
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad manager is stopped here, matching the start in onCreate. Failures are printed and
        // ignored.
        this.isRunning = false;
    	try{
			AdManager adManager = AdManager.getInstance();
            adManager.stop(this);
        }
        catch(Exception ex){
			ex.printStackTrace();
        }

    }
    
    @Override
    public void finish() {
        super.finish();
        // Set after super.finish but before onPause runs, so onPause still sees it and plays the
        // out animations.
        bEndableExitAnimation = true;
    }
    
    
    
    @Override
    public void onBackPressed() {
        bEndableExitAnimation = true;
        // onBackpressed belongs to current's Activity parent
        Activity parent = this.getParent();
        // When hosted inside a parent activity, back is forwarded to the parent so the parent
        // handles navigation.
        if (parent == null) {
            super.onBackPressed();
        }
        else {          
        	parent.onBackPressed();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOGKEY_NETWORKERROR:
            dialog = new AlertDialog.Builder(this)
                         .setMessage(
                         "The network connection failed. Press Retry to make another attempt.")
                         .setTitle("Network Error")
                         .setCancelable(true)
                         .setPositiveButton(
                             "Retry",
                             new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Retry calls onResume directly. This reruns the whole resume chain,
                            // including the resume-counter increment and analytics, with no pause
                            // in between.
                            ElrorixActivity.this.onResume();
                        }
                    }
                ).setNegativeButton(getResources().getString(R.string.label_cancel), null)
                         .create();
            break;
        case DIALOGKEY_DATESELECT:
            dialog = new AlertDialog.Builder(ElrorixActivity.this).setTitle(
                getResourceString(R.string.select_date)).setItems(DialogUtils.getShowtimesDateOptions(this),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ElrorixLogger.d(
                            "FlxMain",
                            "ShowtimesList DIALOG_DATE_SELECT which:" + which);
                        Calendar date = Calendar.getInstance();
                  
                        
                         // The chosen index is added as days to the current date, so index 2
                         // stores the date two days from now.
                         date.add(Calendar.DATE, which);
                         ElrorixLogger.d(
                        	            "FlxMain",
                        	            "ShowtimesList DIALOG_DATE_SELECT date:" + date.getTime());
                        ElrorixApplication.setShowtimesDate(date.getTime());
                        Trackers.instance().track("/showtimes/selectDate",
                        "Select Date");
                        // Reruns the resume chain so screens reading the stored date reload. The
                        // dialog is then removed so its options are rebuilt next time.
                        ElrorixActivity.this.onResume();
                        removeDialog(DIALOGKEY_DATESELECT);
                    }
                }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public void refreshSticky() {
    }

    public void orderImage(ImageOrder io) {
    	// The default order is last-in-first-out, so the most recent request is served first.
    	orderImageLifo(io);
    }
    
    public void orderImageLifo(ImageOrder io) {
        if (this.mImageTask != null) {
            this.mImageTask.orderImageLifo(io);
        }
    }
    
    public void orderImageFifo(ImageOrder io) {
        if (this.mImageTask != null) {
            this.mImageTask.orderImageFifo(io);
        }
    }

    protected String getResourceString(int resourceId) {
    	return getResources().getString(resourceId);
    }
    
    /**
     * When offline, the counter is reset and the error shows at once. When online, retryAction
     * runs while the count is below 3: counts 0, 1 and 2 each retry, and a failure at count 3
     * resets the count and shows the error.
     */
    protected void retryLogic(DaoException de) {
        if (!ElrorixApplication.isConnected()) {
            this.mRetryCount = 0;
            ErrorDialog.handleException(de, this);
        }
        else if (this.mRetryCount < 3) {
            this.mRetryCount++;
            retryAction();
        }
        else {
            this.mRetryCount = 0;
            ErrorDialog.handleException(de, this);
        }
    }

    protected void retryAction() {
        // Default retry action.
    }

    public void onServiceConnected() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onServiceConnected");
    }

    public void onSyncComplete() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncComplete");
    }

    public void onSyncFailed(int errorCode) {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncFailed");
    }

    public void onSyncStarted() {
        ElrorixLogger.i("FlxAd", "ElrorixActivity Medialets onSyncStarted");
    }

    /**
     * Returns true when the activity is pausing or the shared resume count has moved since the
     * caller captured it. For example, a task captured at 4 is skipped after another resume raises
     * the count to 5.
     */
    protected boolean shouldSkipBackgroundTask(final int currResumeCtr) {
        if (!isPausing()) {
            if (currResumeCtr == getResumeCtr()) {
                // NOOP
            } else {
                ElrorixLogger.w("FlxMain", className + ".shouldSkipBackgroundTask #" + currResumeCtr);
                return true;
            }
        } else {
            ElrorixLogger.w("FlxMain", className + ".shouldSkipBackgroundTask #" + currResumeCtr);
            return true;
        }
        return false;
    }

    public void clearSearch() {
        // no op
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed, so it does nothing here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
           
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Stores the menu so that resetMenuItems can change its items later.
        getMenuInflater().inflate(getOptionMenuId(), menu);
        mOptionsMenu = menu;
         try{
	         if(AbstractStartupActivity.ENABLE_CHROMECAST){
	        	 CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
	                 menu, R.id.menuChromecast);
	         } 
         }catch(Exception ex){
         	// cast button setup failures are ignored
         }
         resetMenuItems();
        return true;
    }
    
    
    public void resetMenuItems() {
    	// Runs only for activities that implement the option-items interface and already have a
    	// menu. Otherwise the menu is left as inflated.
    	if(mOptionsMenu!=null && this instanceof ElrorixOptionItemsResponseInterface){
        	 
	    if(mOptionsMenu!=null){
	      	 int i=0;
             MenuItem mi=null;
             for(i=0;i<ElrorixOptionItemsResponseInterface.allMenuItems.length;i++){	
                	mi=mOptionsMenu.findItem(ElrorixOptionItemsResponseInterface.allMenuItems[i]);
                	// Every item is hidden first, so items missing from getVisibleMenuItems stay
                	// hidden and disabled.
                	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                	mi.setVisible(false);
                	mi.setEnabled(false); 
             }
    
		    if(!(this instanceof ElrorixOptionItemsResponseInterface))return;
		    int[] visibleItems=((ElrorixOptionItemsResponseInterface)this).getVisibleMenuItems();
		    
		    
     		if(visibleItems!=null && visibleItems.length >0){
     			
     			for(i=0;i< visibleItems.length;i++){
     				mi=mOptionsMenu.findItem(visibleItems[i]);
                    // Search is always shown as a collapsible action view and the cast button is
                    // always shown. Other visible items are shown only when there is room.
                    if(mi.getItemId() == R.id.menuSearch) {
                    	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW|MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    else if (mi.getItemId() == R.id.menuChromecast) {
                    	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }else{
                    	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                	mi.setVisible(true);
                	mi.setEnabled(true); 
     			}
     		}
	    }
	    // Makes the platform rebuild the menu so the new visibility takes effect.
	    invalidateOptionsMenu();
	}
    }
    
}
