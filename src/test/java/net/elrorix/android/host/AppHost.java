/*
 * A JUnit rule that, before each test, starts a StubServer on the loopback address with the seed
 * file, points the app's local environment at it and resets app statics that outlive Robolectric's
 * per-test application; after the test it stops the server. Tests then drive screens through
 * launch and settle, which pump the main looper until both it and every worker thread in the app's
 * package have gone quiet. nextStartedActivity, started and dialogText read back what the app
 * asked the system for or showed, consuming it as they go.
 */
package net.elrorix.android.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.database.DrmDownloadInfoDataSource;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.view.DialogBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Starts the replacement server on 127.0.0.1 with a free port, points the app at it through its own
 * environment setting (LOCAL_MODE and the local server address), and runs the main looper while the
 * app's background work answers, as a device would.
 */
public class AppHost extends ExternalResource {

    /**
     * A relative path, so Paths.get resolves it against the JVM's working directory.
     */
    public static final String SEED = "stubs/server/seed.json";
    /**
     * Prefix matched against stack frames by appThreadBusy; the StubServer's threads run classes
     * in package stubserver and so never count as app work.
     */
    private static final String APP = "net.elrorix.android.";

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the operating system choose a free port; the base URL the server reports is
        // the only place the real port appears.
        server = StubServer.start("127.0.0.1", 0, Paths.get(SEED));
        // The server must already be running for its URL to exist, and both settings are made
        // before any screen of the test is launched.
        ElrorixApplication.setLocalServerSite(server.getBaseUrl());
        ElrorixApplication.setAppEnvironment("LOCAL_MODE");
        newProcess();
    }

    /**
     * Robolectric makes a new application and empty storage for each test but keeps the app's
     * statics: set back those a new process would not have (earlier tests' screens, a deep link,
     * an open error dialog's flag, translations loaded by an earlier start, and the lockers and
     * download records cached by rights id, which each new server hands out again).
     */
    private static void newProcess() throws Exception {
        // Screens held from an earlier test would otherwise still look open to the app.
        ActivityHolder.instance().clear();
        ElrorixApplication.setDeepLinkData(null);
        set(DialogBuilder.class, "isGenericErrorDialogShown", false);
        set(Localizer.class, "sTexts", Collections.emptyMap());
        set(Localizer.class, "sLoadedLocale", null);
        ((Map<?, ?>) field(ContentDataSource.class, "contentLockersMap").get(null)).clear();
        ((Map<?, ?>) field(DrmDownloadInfoDataSource.class, "drmDownloadInfoMap").get(null)).clear();
    }

    /**
     * Writes a private static field; a renamed field makes getDeclaredField throw
     * NoSuchFieldException, so every test fails in before().
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, not inherited ones.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StubServer server() {
        return server;
    }

    /** Builds and starts an activity as the system would for this intent. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; settle then lets
        // the screen's first server calls answer before the activity is handed back.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper until the app has been quiet for a while (no looper work, no other
     * thread in the app's code): background calls to the server post their answers to it.
     */
    public void settle() {
        // 600 ms without looper work or app threads counts as quiet.
        settle(600);
    }

    public void settle(long quietMillis) {
        // quietSince moves forward whenever work is seen, while end stays fixed: with work every
        // 100 ms for 2 s the call returns after about 2.6 s, and after 30 s it returns whatever
        // the state, without failing.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < end) {
            // idle() runs only tasks due at the looper's current clock; delayed posts wait until
            // the clock is advanced, as PlayerCaptionsTest does with idleFor.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (appThreadBusy()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                // Real time passes here, which is what lets worker threads and the server make
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and leaves settle early, possibly
                // before the app is quiet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The next activity the app asked the system to start, or null. */
    public Intent nextStartedActivity() {
        // Robolectric removes the intent it returns, so each started activity is reported once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity the screen asked for (skipping others started meanwhile), with its request code. */
    public static ShadowActivity.IntentForResult started(Activity from, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult r;
        // Every intent read is consumed, including ones for other classes, which later calls will
        // no longer see; intents without a component are passed over.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) {
                return r;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " was started");
    }

    /**
     * Whether a thread other than the main one is running the app's code (a call to the server, a
     * database write); one that sleeps or waits in it is not.
     */
    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread blocked in a socket read still reports RUNNABLE, so a pending server call
            // counts as busy, while one in sleep or wait is TIMED_WAITING or WAITING and is
            // skipped.
            if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            // Any frame counts, not just the top one, so a library call made from app code keeps
            // the thread busy.
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith(APP)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Text of the dialog now showing, after which the person taps its first button. */
    public static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        // String.valueOf turns a dialog without a message into the text "null".
        String text = String.valueOf(shadowOf(d).getMessage());
        // Order of preference: a dialog whose only visible button is positive gets that one
        // clicked; a dialog with no visible button is read but not tapped.
        for (int b : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) {
                d.getButton(b).performClick();
                // Runs the work the click handler posted before the test continues.
                shadowOf(Looper.getMainLooper()).idle();
                break;
            }
        }
        // Without this the next getLatestAlertDialog would return this same dialog again.
        ShadowAlertDialog.reset();
        return text;
    }
}
