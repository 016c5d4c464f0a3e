package net.elrorix.android.view.common;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the activity chain (TopLevelActivity and below). An AppCompat activity, so subclasses
 * get the support action bar and the support fragment manager.
 */
public class TimerActivity extends AppCompatActivity {
}
