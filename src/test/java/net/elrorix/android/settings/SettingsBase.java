/*
 * Shared base for the settings tests, run under Robolectric with host as an AppHost rule for each
 * test. start launches BootstrapActivity with the manifest's launcher intent and then the main
 * screen that it started. The other helpers open drawer rows, run frames until animations end,
 * find started activities and tap dialog rows. next uses up the host's queue of started
 * activities, so the order of calls decides which intents a later call can still find.
 */
package net.elrorix.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import java.time.Duration;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps: what a person does to reach the settings screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsBase {

    @Rule
    public final AppHost host = new AppHost();

    /** Starts the app from its launcher as a person does and returns the main screen it opens. */
    Elrorix start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The main screen is taken from the activities BootstrapActivity started. If it never
        // starts Elrorix, next returns null and that null goes to launch.
        host.launch(BootstrapActivity.class, launch);
        return host.launch(Elrorix.class, next(Elrorix.class));
    }

    /** Opens the drawer with the home button, picks the row with this text and waits for the drawer to close. */
    <T> T openDrawerRow(Elrorix main, String text) {
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        animate(main);
        ListView list = (ListView) main.findViewById(R.id.drawer_main_list);
        // Every row whose text matches is clicked. If no row matches, the fragment returned is
        // whatever was current before.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter rather than read from the list, so rows that are
            // not on screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.drawer_row_text)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        animate(main);
        // The caller's type parameter decides the cast. A fragment of another type only fails when
        // the caller assigns it.
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getCurrentFragment();
        return fragment;
    }

    /** Runs the screen's frames for a second, drawing each as a device does, so animations end. */
    void animate(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Worked example: 60 steps of 16 ms cover 960 ms. Each step moves the main looper on and
        // draws the decor view into a 480x800 bitmap.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(frame));
        }
        host.settle();
    }

    /** The next started activity of the given class, skipping others the app started meanwhile. */
    Intent next(Class<?> cls) {
        Intent i;
        // Every intent passed over is taken off the queue, so a skipped activity cannot be fetched
        // later. The method returns null when nothing matches.
        while ((i = host.nextStartedActivity()) != null) {
            // Intents with no component are skipped, so implicit intents never match.
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Taps the row of the open list dialog whose text starts with the given text. */
    void pick(String text) {
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match on the start of String.valueOf of the adapter item, so the first row
            // beginning with the text wins. If no row matches, an AssertionError is thrown.
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
                // The row position is passed as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
