/*
 * Two tests of the saved play position. In the first, the player is left at 754000 ms and the
 * position is checked on the device, in a reopened player and as the server's bookmark after
 * another Watch that fails. In the second, the player is left after playing to the end and the
 * stored position must be 0. The player is always opened through PlaybackFixture and torn down
 * with pause, stop and destroy, then settled.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.elrorix.video.R;

import java.util.concurrent.atomic.AtomicReference;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.drm.WidevinePlayer;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.Stream;
import net.elrorix.android.util.concurrent.ResultListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Leaving the player keeps the position on the device and as the server's bookmark;
     * the player resumes there, and a later failed attempt leaves the bookmark as it was.
     */
    @Test
    public void leavingThePlayerKeepsThePositionForTheNextPlay() throws Exception {
        Activity details = PlaybackFixture.openDetails(host, PlaybackFixture.own(host, "OF-1001"));
        ContentLocker locker = ElrorixApplication.getCurrentContent();
        PlaybackFixture.watch(host, details);
        ActivityController<WidevinePlayer> player = PlaybackFixture.openPlayer(host, locker, 0);
        // 754000 ms is 12 minutes 34 seconds into the 90-minute movie.
        PlaybackFixture.prepared(player.get(), 754000);
        // Running the full teardown is what lets the player save its position.
        player.pause().stop().destroy();
        // Lets any server call the teardown started finish before the position is read.
        host.settle();

        // Stored in seconds: 754000 ms becomes 754.
        assertEquals(754, PlaybackManager.loadPlayPosition(locker.getRightsId()));
        // With LOCAL_PLAYBACK_STARTTIME in place of a position, the player takes the stored one;
        // it is prepared at 0 yet must be at 754000 ms, so it seeks from 754 seconds.
        WidevinePlayer again = PlaybackFixture.openPlayer(host, locker, WidevinePlayer.LOCAL_PLAYBACK_STARTTIME).get();
        PlaybackFixture.prepared(again, 0);
        assertEquals(754000, ((VideoView) again.findViewById(R.id.surface_view)).getCurrentPosition());

        // Another Watch on the same screen, which gets no licence, must leave the server's
        // bookmark at 754.
        PlaybackFixture.watch(host, details);
        assertEquals(754, bookmarkOnServer(locker));
    }

    /** A title watched to its end starts from the beginning the next time. */
    @Test
    public void watchingToTheEndStartsTheNextPlayAtTheBeginning() throws Exception {
        ContentLocker locker = PlaybackFixture.own(host, "OF-1001");
        ActivityController<WidevinePlayer> player = PlaybackFixture.openPlayer(host, locker, 0);
        // Prepared at 5400000 ms, the movie's full length, then completion is reported as the
        // device would at the end.
        MediaPlayer mp = PlaybackFixture.prepared(player.get(), 5400000);
        shadowOf((VideoView) player.get().findViewById(R.id.surface_view)).getOnCompletionListener().onCompletion(mp);
        player.pause().stop().destroy();
        host.settle();
        assertEquals(0, PlaybackManager.loadPlayPosition(locker.getRightsId()));
    }

    /** The play position a new stream of the title starts from, as the server answers it. */
    private int bookmarkOnServer(ContentLocker locker) {
        // Holds the answer delivered to the listener; it is read only after settle has let the
        // request finish.
        final AtomicReference<Stream> stream = new AtomicReference<Stream>();
        StreamDAO.streamStart(locker, null, PhysicalAsset.Definition.SD, "PDF", "en_US", new ResultListener<Stream>() {
            @Override
            public void onResult(Stream result) {
                stream.set(result);
            }

            @Override
            public <E extends Exception> void onException(E exception) {
            }
        });
        host.settle();
        // Seconds, as the comparison with 754 shows.
        return stream.get().playPosition;
    }
}
