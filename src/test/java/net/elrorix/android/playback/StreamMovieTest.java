/*
 * Robolectric tests of what the app does when streaming a movie fails: once when the server
 * refuses the licence, and once when the device's video player reports an error. Each test uses
 * PlaybackFixture to own offer OF-1001, open its details and watch it. The AppHost rule supplies
 * the app host and its server. Each test then checks what the user is shown and what is left on
 * the server or on screen.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.drm.WidevinePlayer;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMovieTest {

    /**
     * Gives each test its own app host and server; the expected stream address is built from that
     * server's base URL.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The stream starts in SD (this device has no native Widevine, so no definition is
     * asked), the licence is refused, the app says so and deletes the stream.
     */
    @Test
    public void refusedLicenceShowsTheAppsErrorAndDeletesTheStream() throws Exception {
        PlaybackFixture.watch(host, PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1001")));
        // The start response must name the SD file, which shows that no higher definition was
        // asked for.
        assertTrue(StreamDAO.getLastStreamingStartResponse().contains(host.server().getBaseUrl() + "/media/M1001/stream_sd.mp4"));
        PlaybackFixture.assertShows(Localizer.get(KEYS.HINT_ERROR_GENERICERRORMESSAGE));
        // No activity is started after the refusal, so the player never opens.
        assertNull(host.nextStartedActivity());
        // The server's stream list comes back empty, which shows the refused stream was deleted.
        assertEquals(0, PlaybackFixture.get(host, "/stream/all").getAsJsonArray("result_list").size());
    }

    /**
     * The LASP and definition the stream was served in is not tried again: when the device's
     * player fails and no other is left, the player shows the app's playback problem.
     */
    @Test
    public void playerErrorWithNoOtherLaspLeftShowsThePlaybackProblem() throws Exception {
        PlaybackFixture.watch(host, PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1001")));
        WidevinePlayer player = PlaybackFixture.openPlayer(host, ElrorixApplication.getCurrentContent(), 0).get();
        // Fires the error listener the player set on its surface video view, as an unknown error
        // whose extra is an I/O failure.
        shadowOf((VideoView) player.findViewById(R.id.surface_view)).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Runs the host's pending work so the outcome of the error is in place before the checks.
        host.settle();

        PlaybackFixture.assertShows(Localizer.get(KEYS.ANDROID_PLAYBACK_PROBLEM));
        // The player stays open behind the message rather than closing.
        assertFalse(player.isFinishing());
    }
}
