/*
 * Checks the trailer path from a movie's details screen. The trailer button there must start
 * TrailerPlayer, whose video view is pointed at the movie's trailer file on the host's server. The
 * test then drives the prepared and completed states by hand through the view's shadow listeners.
 * It expects playback to start on preparation and the player to finish itself at the end.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.elrorix.video.R;

import net.elrorix.android.drm.TrailerPlayer;
import net.elrorix.android.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TrailerTest {

    @Rule
    public final AppHost host = new AppHost();

    /** The details' trailer button opens the trailer player, which plays it to the end. */
    @Test
    public void trailerButtonPlaysTheTrailer() throws Exception {
        Activity details = PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1001"));
        View button = details.findViewById(R.id.play_trailer_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        // The click only records the intent; the test launches the player itself from that intent.
        Intent intent = host.nextStartedActivity();
        assertEquals(TrailerPlayer.class.getName(), intent.getComponent().getClassName());
        TrailerPlayer player = host.launch(TrailerPlayer.class, intent);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
        // The video address must be the trailer file under the movie's media path on the host's
        // server.
        assertEquals(host.server().getBaseUrl() + "/media/M1001/trailer_iphone.mp4", video.getVideoURIString());

        // Preparation alone must move the view to its started state, with no other call.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion is what closes the player.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
