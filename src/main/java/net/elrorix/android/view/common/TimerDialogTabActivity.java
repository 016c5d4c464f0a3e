package net.elrorix.android.view.common;

/**
 * Base of the tabbed startup activity: DialogTabActivity's DialogBuilder dialogs on an AppCompat
 * activity.
 */
public class TimerDialogTabActivity extends DialogTabActivity {
}
