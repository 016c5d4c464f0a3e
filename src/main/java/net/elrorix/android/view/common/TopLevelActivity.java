/*
 * Base lifecycle layer that registers the activity with a shared holder, counts resumes across all
 * instances and keeps a pausing flag. onCreate and onResume store the level the holder returns,
 * and onDestroy removes the activity by that level. Subclasses compare a resume count captured
 * before background work with getResumeCtr, and check isPausing, to detect stale results.
 */
package net.elrorix.android.view.common;

import android.os.Bundle;

import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.ElrorixLogger;

public class TopLevelActivity extends TimerActivity {
	protected final String className = this.getClass().getSimpleName();
	/**
	 * Static, so one counter is shared by every instance. Starting at -1 makes the first resume
	 * log -1 and then raise it to 0.
	 */
	private static int resumeCtr = -1;
    /**
     * Volatile, so reads from other threads see the latest lifecycle write.
     */
    private volatile boolean isPausing;
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElrorixLogger.d("FlxMain", this.className + ".onCreate");
        level = ActivityHolder.instance().setTopLevelActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElrorixLogger.d("FlxMain", this.className + ".onResume #" + getResumeCtr());
        // Overwrites the level with the holder's latest value, which onDestroy uses to remove this
        // activity.
        level = ActivityHolder.instance().setTopLevelActivity(this);
        // Incremented after logging, so the log shows the value from before this resume.
        TopLevelActivity.resumeCtr++;
        this.isPausing = false;
        trackPageView();
        
    }
    
    protected void trackPageView() {
    	GAnalytics.trackPageViewByClassName(this.className);
    }
    
    protected String getAssociatedMovieId() {
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ElrorixLogger.d("FlxMain", this.className + ".onPause");
        this.isPausing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ElrorixLogger.d("FlxMain", this.className + ".onDestroy");
        ActivityHolder.instance().removeTopLevelActivity(level);
    }

    protected boolean isPausing() {
        return isPausing;
    }

    protected static int getResumeCtr() {
        return resumeCtr;
    }

    /**
     * Lets subclasses move the counter without a resume, which makes previously captured counts
     * stale.
     */
    protected static void incrementResumeCtr() {
        TopLevelActivity.resumeCtr++;
    }
}
