/*
 * Casts an owned movie and checks what reaches the TV and the server. `castAndPlay` sets `movie`
 * and `player`, which `bootstrap`-free helpers such as `bookmark` and the stop test use. The test
 * server's `/stream` endpoints are read to check the open stream and the bookmark. `drag` sends
 * real touch events to the seek bar, so seeking goes through the player's own listener.
 */
package net.elrorix.android.cast;

import static net.elrorix.android.cast.CastSteps.tv;
import static net.elrorix.android.cast.CastSteps.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.MediaRouteButton;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.elrorix.video.R;
import com.google.android.gms.cast.MediaMetadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.view.CastPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CastMovieTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The title being cast; `bookmark` uses its rights id to start a fresh stream.
     */
    private ContentLocker movie;
    /**
     * Kept so that a test can drive the player's lifecycle to the end after it finishes.
     */
    private ActivityController<CastPlayerActivity> player;

    @After
    public void leaveTheTv() {
        CastSteps.stopCasting();
    }

    /** Route button, the one TV, watch; the player streams for Chromecast and the TV plays the title. */
    @Test
    public void castsAnOwnedMovieToTheTv() throws Exception {
        CastPlayerActivity screen = castAndPlay();
        assertEquals(movie.getName(), screen.getTitle().toString());
        assertEquals(movie.getName(), tv().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The server lists the user's open streams: exactly one, for this movie's rights.
        JsonArray streams = CastSteps.call(host, "GET", "/stream/all", null).getAsJsonArray("result_list");
        assertEquals(1, streams.size());
        JsonObject stream = streams.get(0).getAsJsonObject();
        assertEquals(movie.getRightsId(), stream.get("rights_id").getAsString());
        JsonObject asset = stream.getAsJsonArray("stream_asset_list").get(0).getAsJsonObject();
        // The TV is given the first asset's file location as its content id.
        assertEquals(asset.get("file_location").getAsString(), tv().getMediaInfo().getContentId());
    }

    @Test
    public void playPauseSeekAndCaptionsReachTheTv() throws Exception {
        CastPlayerActivity screen = castAndPlay();
        ImageView playPause = (ImageView) screen.findViewById(R.id.cast_playpause);
        playPause.performClick();
        until(host, "the TV to pause", () -> tv().isPaused()
                && shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_play_flat_large);

        // Half the bar's length lands at 50,000 on the TV, so the test title runs 100,000 ms.
        drag((SeekBar) screen.findViewById(R.id.cast_seek), 0.5f);
        assertEquals(50000, tv().getApproximateStreamPosition());

        screen.findViewById(R.id.cast_cc_toggle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView tracks = CastSteps.find(popup.getContentView(), ListView.class);
        // Item 1 of the caption list is English, and selecting it makes track 1 the TV's only
        // active track.
        assertEquals("English", tracks.getAdapter().getItem(1));
        tracks.performItemClick(null, 1, 1);
        assertArrayEquals(new long[] {1}, tv().getMediaStatus().getActiveTrackIds());
    }

    /** Stop casting from the player's route button: the player closes, keeps the bookmark and ends the stream. */
    @Test
    public void stoppingKeepsTheBookmarkAndEndsTheStream() throws Exception {
        CastPlayerActivity screen = castAndPlay();
        // Pauses first, so the position set by the drag does not move on before it is noted.
        screen.findViewById(R.id.cast_playpause).performClick();
        drag((SeekBar) screen.findViewById(R.id.cast_seek), 0.5f);
        final long end = System.currentTimeMillis() + 1000;
        // Waits one second of wall-clock time while settling, giving the player time to record the
        // new position.
        until(host, "the player to note the position", () -> System.currentTimeMillis() > end);

        // In the player, the route button opens the connected-route dialog, whose positive button
        // stops casting.
        CastSteps.find(screen.getWindow().getDecorView(), MediaRouteButton.class).performClick();
        host.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertTrue(screen.isFinishing());
        // `finish()` alone does not take a controller-built activity through its lifecycle, so
        // pause, stop and destroy are run here.
        player.pause().stop().destroy();
        until(host, "the stream to end", () -> CastSteps.call(host, "GET", "/stream/all", null)
                .getAsJsonArray("result_list").size() == 0);
        // A bookmark of 50 means 50 seconds, which matches the 50,000 ms seek above.
        until(host, "the bookmark at 50 s", () -> bookmark() == 50);
    }

    /** The position a new stream of the movie starts from; that stream is ended again. */
    private int bookmark() {
        // Starts a new Chromecast stream for the same rights; the position it starts from is the
        // stored bookmark.
        JsonObject next = CastSteps.call(host, "POST", "/stream/start", "{\"rights_id\":\"" + movie.getRightsId()
                + "\",\"client_info\":{\"device_type\":\"CHROMECAST\"}}").getAsJsonObject("result");
        // The probe stream is deleted by its id, so it does not stay among the user's open
        // streams.
        CastSteps.call(host, "POST", "/stream/delete", "{\"play_position\":0,\"stream_id\":\""
                + next.getAsJsonArray("stream_asset_list").get(0).getAsJsonObject().get("stream_id").getAsString() + "\"}");
        return next.get("play_position").getAsInt();
    }

    private CastPlayerActivity castAndPlay() throws Exception {
        movie = CastSteps.ownAndFind(host, "OF-1001");
        player = CastSteps.castAndPlay(host, movie);
        return player.get();
    }

    /** A finger drags the seek bar to a fraction of its length. */
    private void drag(SeekBar bar, float fraction) {
        // The bar's usable track lies between its paddings. With a width of 200, paddings of 10
        // and a fraction of 0.5, x = 10 + 180 × 0.5 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at the left end of the track, moves and lifts at x, with the events
        // 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.settle(50);
    }
}
