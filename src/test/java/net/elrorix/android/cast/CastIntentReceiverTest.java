/*
 * Checks that a play/pause media button broadcast reaches the cast player through the receiver the
 * manifest declares. The test casts an owned title until the TV plays, then finds that receiver by
 * class name in the package's manifest and builds it with its no-argument constructor, as the
 * system would. It then delivers the same key intent to it twice. The first delivery must pause
 * the TV and switch the player's icon to play, and the second must resume playing.
 */
package net.elrorix.android.cast;

import static net.elrorix.android.cast.CastSteps.tv;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.elrorix.video.R;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.view.CastPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastIntentReceiverTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void leaveTheTv() {
        CastSteps.stopCasting();
    }

    /** The play/pause media button, delivered to the manifest's cast media receiver, pauses and resumes the TV. */
    @Test
    public void mediaButtonPausesAndResumesTheTv() throws Exception {
        CastPlayerActivity screen = CastSteps.castAndPlay(host, CastSteps.ownAndFind(host, "OF-1001")).get();
        // The class is found in the manifest rather than constructed directly, so the test also
        // fails if the receiver is not declared there.
        BroadcastReceiver receiver = manifestReceiver("net.elrorix.android.net.CastIntentReceiver");
        // Only a key-down event is sent; the same intent is reused for both presses.
        Intent playPause = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        final ImageView icon = (ImageView) screen.findViewById(R.id.cast_playpause);

        receiver.onReceive(RuntimeEnvironment.getApplication(), playPause);
        // Waits for both the TV's state and the player's icon, since they update separately.
        CastSteps.until(host, "the TV to pause", () -> tv().isPaused()
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_play_flat_large);
        receiver.onReceive(RuntimeEnvironment.getApplication(), playPause);
        // The resume is checked straight away, without waiting.
        assertTrue(tv().isPlaying());
    }

    /** The receiver the manifest names, made as the system makes it for an intent addressed to it. */
    private static BroadcastReceiver manifestReceiver(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the receivers the package declares; if no entry's name matches exactly, an
        // `AssertionError` is thrown instead.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            if (info.name.equals(name)) {
                return (BroadcastReceiver) Class.forName(info.name).getDeclaredConstructor().newInstance();
            }
        }
        throw new AssertionError(name + " is not in the manifest");
    }
}
