/*
 * Shows that captions follow the player's state: the title is owned and Watch tapped, then the
 * player opens at 2000 ms with captions off and is reported prepared. A media controller anchored
 * to the video turns captions on and off, and then picks the en_US subtitle. After each change the
 * captions are given time to load and roll forward before the bottom line is checked.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;

import java.time.Duration;
import java.util.Arrays;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.WidevinePlayer;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.ElrorixMediaController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerCaptionsTest {

    @Rule
    public final AppHost host = new AppHost();

    /** The controller's caption button and its subtitle choice drive the player's captions. */
    @Test
    public void captionButtonAndSubtitleChoiceShowTheCaptions() throws Exception {
        PlaybackFixture.watch(host, PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1001")));
        ContentLocker locker = ElrorixApplication.getCurrentContent();
        // Opens and prepares at the same 2000 ms, so the captions are read from that point on.
        WidevinePlayer player = PlaybackFixture.openPlayer(host, locker, 2000).get();
        PlaybackFixture.prepared(player, 2000);
        // Once prepared, the video view anchors its controller, as on a device.
        ElrorixMediaController controller = new ElrorixMediaController(player);
        controller.setAnchorView(player.findViewById(R.id.surface_view));
        View cc = controller.findViewById(R.id.fmc_cc);
        // caption3 is the line checked for the caption text.
        TextView bottom = (TextView) player.findViewById(R.id.caption3);

        // The first click turns captions on; roll lets the caption file load and the text move to
        // the current time.
        cc.performClick();
        roll();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals("The Quiet Harbor", bottom.getText().toString());
        cc.performClick();
        // Hiding takes effect at once, with no roll needed.
        assertEquals(View.INVISIBLE, bottom.getVisibility());

        // Keeps the current audio track and selects the index of en_US, which is -1 if the list
        // lacks it.
        controller.onAudioSubtitleSelected(player.getSelectedAudioIndex(),
                Arrays.asList(player.getSubtitleList()).indexOf("en_US"));
        roll();
        assertTrue(player.isSubtitleOn());
        assertEquals("The Quiet Harbor", bottom.getText().toString());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    /** The captions load from the server, then roll with the player's clock. */
    private void roll() {
        host.settle();
        // settle runs only tasks already due, so the looper clock is moved 400 ms to run the
        // delayed caption updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
