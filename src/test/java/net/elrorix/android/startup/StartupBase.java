/*
 * Base class for the start-up tests. Before each test it gives the test its own AppHost and
 * applies the test's device language. It builds a launcher intent or a link intent for the splash,
 * and startMain takes that intent from the splash to the main activity. The started() helpers read
 * the host's queue of started intents in order, and each lookup uses up every intent it passes
 * over.
 */
package net.elrorix.android.startup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.bootstrap.BootstrapActivity;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/** Shared setup: a fresh logged-out install started from the launcher or a flxvid link. */
abstract class StartupBase {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void freshStart() {
        // The device language of this test (Robolectric's qualifiers), as the app takes it up.
        ElrorixApplication.setLanguageIsChanged(true);
        // The flag is true only during this call and is false again afterwards, so nothing later
        // in the test sees it raised.
        ElrorixApplication.setLocalization();
        ElrorixApplication.setLanguageIsChanged(false);
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClass(RuntimeEnvironment.getApplication(), BootstrapActivity.class);
    }

    /** Starts the splash with this intent and then the main screen it opens. */
    Elrorix startMain(Intent intent) {
        host.launch(BootstrapActivity.class, intent);
        Intent next = host.nextStartedActivity();
        // The test fails here if the first activity the splash starts is anything other than the
        // main activity.
        assertEquals(Elrorix.class.getName(), next.getComponent().getClassName());
        return host.launch(Elrorix.class, next);
    }

    /** True when no activity of this class was started, once background answers have come. */
    boolean noneStarted(Class<?> cls) {
        host.settle(1500);
        return started(cls) == null;
    }

    /** The next started activity of this class, skipping others, or null. */
    Intent started(Class<?> cls) {
        // Intents of other classes, and intents with no component, are taken off the queue and
        // lost, so a later lookup never sees them.
        for (Intent i = host.nextStartedActivity(); i != null; i = host.nextStartedActivity()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
