/*
 * Static steps the playback tests chain: own signs in and redeems a server-issued code,
 * openDetails opens the title's screen, and watch taps Watch. openPlayer and prepared then act as
 * the DRM manager starting the player and the device finishing media preparation, which never
 * happens on its own here. assertShows and get read back the dialog and the server's view. Each
 * step settles the host, so the app's server calls have answered before the next step runs.
 */
package net.elrorix.android.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.elrorix.video.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.TokenDAO;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.drm.WidevinePlayer;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.ContentLocker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Shared steps: the main user signs in and owns a title through a code the server issued. */
final class PlaybackFixture {

    private PlaybackFixture() {
    }

    static ContentLocker own(AppHost host, String offer) throws Exception {
        // Clears any user signed in by an earlier step before this one signs in.
        ElrorixApplication.logout(false);
        // Translations are requested with a handler on the main looper, and the settle after it
        // lets them arrive, so Localizer.get returns text in later assertions.
        Localizer.loadTranslations(new Handler(Looper.getMainLooper()));
        host.settle();
        UserDao.login("user@example.com", "Passw0rd!", true);
        // The same offer id is used to have the server issue a code and to redeem it; the
        // resulting locker must name content.
        ContentLocker locker = TokenDAO.consumeToken(host.server().issueCode(offer), offer, false, null);
        assertNotNull(locker.getContentId());
        return locker;
    }

    /** Opens the title's details as the collection does, and returns the screen; it holds the right. */
    static Activity openDetails(AppHost host, ContentLocker locker) throws Exception {
        // A bare activity serves as the launching screen; Starter's intent is only recorded by
        // Robolectric, not followed.
        Activity collection = Robolectric.buildActivity(Activity.class).setup().get();
        Starter.launchTitleDetailActivity(locker, collection);
        Intent intent = shadowOf(collection).getNextStartedActivity();
        // The target class is loaded from the recorded intent's component, so the fixture does not
        // depend on which screen the app uses; asSubclass throws ClassCastException if it is not
        // an Activity.
        return host.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static void watch(AppHost host, Activity details) {
        details.findViewById(R.id.watch_now_panel).performClick();
        host.settle();
    }

    /**
     * The player as the DRM manager starts it once it holds a licence (never, here): the stream
     * URL, the right, the start position in ms and the stream's captions, switched off.
     */
    static ActivityController<WidevinePlayer> openPlayer(AppHost host, ContentLocker locker, int positionMs) {
        // Stream, licence asset and captions all come from the server's media folder for the
        // title's content id.
        String media = host.server().getBaseUrl() + "/media/" + locker.getContentId() + "/";
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(media + "stream_sd.mp4"), "video/*")
                .setClass(RuntimeEnvironment.getApplication(), WidevinePlayer.class)
                .putExtra(PlaybackManager.KEY_RIGHT_ID, locker.getRightsId())
                .putExtra(PlaybackManager.KEY_PLAY_POSITION, positionMs)
                .putExtra(PlaybackManager.KEY_LICENSE_ASSET_URI, media + "stream_sd.mp4")
                .putExtra(PlaybackManager.KEY_DEFINITION, "SD")
                .putExtra(PlaybackManager.KEY_CAPTIONS_URI, media + "captions_en_US.vtt")
                .putExtra(PlaybackManager.KEY_SUBTITLE_ONOFF, false);
        ActivityController<WidevinePlayer> player = Robolectric.buildActivity(WidevinePlayer.class, intent).setup();
        host.settle();
        return player;
    }

    /** The device's answer once the media is prepared: a 90 minute movie, paused at positionMs. */
    static MediaPlayer prepared(WidevinePlayer player, int positionMs) {
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
        // 5400000 ms is 90 minutes × 60000 ms.
        video.setDuration(5400000);
        MediaPlayer mp = new MediaPlayer();
        // State and position are set before onPrepared runs, so whatever the player reads from mp
        // in its prepared callback sees them.
        shadowOf(mp).setState(ShadowMediaPlayer.State.PAUSED);
        shadowOf(mp).setCurrentPosition(positionMs);
        video.getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** The app shows this message in a dialog now. */
    static void assertShows(String message) {
        // Fails at once when the expected text is null, as when translations were not loaded.
        assertNotNull(message);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, not just created.
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** A GET on the server's REST API as the signed-in user. */
    static JsonObject get(AppHost host, String path) throws Exception {
        // The auth token is sent as the whole Authorization header, without a scheme before it.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server().getBaseUrl() + "/rest" + path).openConnection();
        c.setRequestProperty("Authorization", ElrorixApplication.getAuthToken());
        try (InputStream in = c.getInputStream()) {
            // The whole body must be one JSON object; an array makes getAsJsonObject throw
            // IllegalStateException.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
