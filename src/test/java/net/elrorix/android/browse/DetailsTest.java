/*
 * Opens the title screens the browse flow leads to and checks what they show and return: movie,
 * tablet movie, season and episode, offer, language choice and definition choice. A screen is
 * reached by tapping a grid cell and following the intent the host recorded, or through Starter as
 * the collection does. Each screen is laid out tall so its list rows exist before assertions read
 * them. The static helpers walk recorded intents and view trees, and CollectionTest also uses
 * next.
 */
package net.elrorix.android.browse;

import static net.elrorix.android.browse.BrowseSteps.EMAIL;
import static net.elrorix.android.browse.BrowseSteps.grid;
import static net.elrorix.android.browse.BrowseSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;
import com.google.gson.JsonObject;

import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.PlaybackManager;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.view.AudioSubtitleSelectionViewActivity;
import net.elrorix.android.view.DefinitionSelectionPageActivity;
import net.elrorix.android.view.EpisodesDetailsAvtivity;
import net.elrorix.android.view.OfferDetailActivity;
import net.elrorix.android.view.SeasonDetailsActivity;
import net.elrorix.android.view.tablet.MovieDetailsActivityTablet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;


@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Rule
    public final AppHost host = new AppHost();

    @After
    public void signOut() {
        BrowseSteps.signOut();
    }

    /** A tap on an owned movie opens its details with ratings, cast, resume time, extras and both buttons. */
    @Test
    public void movieDetails() throws Exception {
        // own returns lockers in offer order, so get(0) is the OF-1001 title.
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1001");
        View root = BrowseSteps.start(host).getWindow().getDecorView();
        // The first grid cell is the only owned title. The click sets the app's current content,
        // and the saved play position is keyed on that content's rights id.
        grid(root, 0).getChildAt(0).performClick();
        // 25 * 60 = 1500. The position is saved before the details screen launches, so the screen
        // finds it and shows the resume frame.
        PlaybackManager.savePlayPosition(ElrorixApplication.getCurrentContent().getRightsId(), 25 * 60);
        Activity details = BrowseSteps.follow(host, host.nextStartedActivity());
        layOut(details);

        assertEquals("The Quiet Harbor", text(details, R.id.moviedetails_moviename));
        assertEquals("PG-13", text(details, R.id.moviedetails_rating));
        // The percentage has no fixed view id, so shown searches the whole visible tree for it.
        assertTrue(shown(details.getWindow().getDecorView(), "87%"));
        assertEquals("Cast Ada Brook, Tom Vale", text(details, R.id.moviedetails_cast));
        // The synopsis text is built from the owned locker's long synopsis with a "Synopsis: "
        // prefix.
        assertEquals("Synopsis: " + owned.get(0).getLong_synopsis(), text(details, R.id.moviedetails_synopsis));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tds_resume_time_frame).getVisibility());
        // The trailer row's text must also be visible somewhere in the tree, which fails if the
        // extras are hidden.
        assertTrue(shown(details.getWindow().getDecorView(), text(details, R.id.trailer_row_text_name)));
        assertTrue(details.findViewById(R.id.watch_now_panel).isEnabled());
        assertEquals(View.VISIBLE, details.findViewById(R.id.md_download_panel).getVisibility());
    }

    /** A tablet has its own details screen for the same title. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void movieDetailsOnATablet() throws Exception {
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1001");
        BrowseSteps.openDetails(host, owned.get(0));
        // The tablet screen gets an empty intent, so the title it shows cannot come from extras
        // but from what openDetails left in the app.
        Activity details = host.launch(MovieDetailsActivityTablet.class, new Intent());
        layOut(details);
        assertEquals("The Quiet Harbor", text(details, R.id.moviedetails_moviename));
        assertTrue(details.findViewById(R.id.watch_now_panel).isEnabled());
    }

    /** A season lists its episodes; a tap on one opens the episode's details. */
    @Test
    public void seasonAndEpisodeDetails() throws Exception {
        BrowseSteps.own(host, "OF-3000");
        View root = BrowseSteps.start(host).getWindow().getDecorView();
        grid(root, 0).getChildAt(0).performClick();
        Activity season = BrowseSteps.follow(host, host.nextStartedActivity());
        assertEquals(SeasonDetailsActivity.class, season.getClass());
        // layOut returns the episodes list, laid out tall so that child 2 exists.
        ListView episodes = layOut(season);
        // The child at index 2 holds Episode 2, so episode rows do not sit at their number minus
        // one.
        assertEquals("Harborview: Episode 2", ((TextView) episodes.getChildAt(2).findViewById(R.id.episode_text_name)).getText().toString());
        assertEquals(View.VISIBLE, episodes.getChildAt(2).findViewById(R.id.episode_watch_button).getVisibility());

        // The view, position and id passed all refer to that same row.
        episodes.performItemClick(episodes.getChildAt(2), 2, 2);
        Intent open = shadowOf(season).getNextStartedActivity();
        assertEquals(EpisodesDetailsAvtivity.class.getName(), open.getComponent().getClassName());
        Activity episode = BrowseSteps.follow(host, open);
        layOut(episode);
        // The episode screen puts its number in front of the name.
        assertEquals("2. Harborview: Episode 2", text(episode, R.id.moviedetails_moviename));
        assertTrue(episode.findViewById(R.id.watch_now_panel).isEnabled());
    }

    /** Before redeeming, "more info" on an offer shows the offer's details. */
    @Test
    public void offerDetails() throws Exception {
        ElrorixApplication.setLocalServerSite(host.server().getBaseUrl());
        // Signed out against the local server, start lands on the landing page, where offers can
        // be browsed before redeeming.
        ElrorixApplication.logout(false);
        Activity main = BrowseSteps.start(host);
        main.findViewById(R.id.button_start).performClick();
        host.settle();
        RecyclerView offers = grid(main.getWindow().getDecorView(), 0);
        // The cell is picked by its title and not by a fixed position.
        offers.getChildAt(titles(offers).indexOf("The Quiet Harbor")).performClick();
        host.settle();
        Activity flow = BrowseSteps.follow(host, next(main, "RedemptionFlowActivity"));
        flow.findViewById(R.id.textView_redeem_more).performClick();
        Activity offer = BrowseSteps.follow(host, next(flow, OfferDetailActivity.class.getSimpleName()));
        layOut(offer);
        assertEquals("The Quiet Harbor", text(offer, R.id.moviedetails_moviename));
        assertTrue(shown(offer.getWindow().getDecorView(), "87%"));
        assertTrue(text(offer, R.id.moviedetails_synopsis).startsWith("Synopsis: A lighthouse keeper"));
        offer.findViewById(R.id.offer_detail_redeem_button).performClick();
        // The redeem button finishes the offer details screen.
        assertTrue(offer.isFinishing());
    }

    /** The audio and subtitle chosen for a title are stored on the server and shown again. */
    @Test
    public void audioAndSubtitleChoiceIsStoredOnTheServer() throws Exception {
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1001");
        Activity details = BrowseSteps.openDetails(host, owned.get(0));
        layOut(details);
        details.findViewById(R.id.audio_subtitle_select_panel).performClick();
        // The panel asks for a result, so the request is pulled with forResult and the language
        // page is launched here.
        ShadowActivity.IntentForResult asked = forResult(details, AudioSubtitleSelectionViewActivity.class);
        Activity languages = host.launch(AudioSubtitleSelectionViewActivity.class, asked.intent);
        RecyclerView rows = (RecyclerView) languages.findViewById(R.id.language_selection_list);
        // Laid out tall so every language row is bound before the last one is clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        languages.findViewById(R.id.language_selection_ok_btn).performClick();
        ShadowActivity shadow = shadowOf(languages);
        // The page's code and data go back to details as a real result would.
        shadowOf(details).receiveResult(asked.intent, shadow.getResultCode(), shadow.getResultIntent());
        host.settle();

        // A fresh details screen for the same title must show the stored choice.
        Activity again = BrowseSteps.openDetails(host, owned.get(0));
        layOut(again);
        assertEquals("English/English", text(again, R.id.audio_subtitle_value));
    }

    /** The HD or SD page for a download offers both and returns the one picked. */
    @Test
    public void definitionChoice() throws Exception {
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), DefinitionSelectionPageActivity.class)
                .putExtra("name", "The Quiet Harbor").putExtra("defintition_dialog_style", 2);
        Activity pick = host.launch(DefinitionSelectionPageActivity.class, ask);
        assertTrue(shown(pick.getWindow().getDecorView(), "The Quiet Harbor"));
        assertTrue(shown(pick.getWindow().getDecorView(), "HD"));
        // clickText clicks every TextView with matching text, so only the SD label is clicked
        // here.
        clickText(pick.getWindow().getDecorView(), "SD");
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("SD", shadowOf(pick).getResultIntent().getStringExtra("selected_definition"));
        // -1 is the default for a missing extra, so this fails unless the style sent in comes back
        // unchanged.
        assertEquals(2, shadowOf(pick).getResultIntent().getIntExtra("defintition_dialog_style", -1));
    }

    /** Without the native Widevine plug-in a device gets SD only: the download skips the page and starts in SD. */
    @Test
    public void sdOnlyDeviceSkipsTheDefinitionPage() throws Exception {
        List<ContentLocker> owned = BrowseSteps.own(host, "OF-1001");
        ElrorixApplication.setDownloadStorageType(DownloadHelper.StorageType.INTERNAL);
        // 2,000,000,000 bytes divided into the shadow's block size gives about 2 GB free. The
        // division is done in long before the count is cast to int.
        int blocks = (int) (2000000000L / ShadowStatFs.BLOCK_SIZE);
        // Total, free and available blocks are all set to the same count for external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        Activity details = BrowseSteps.openDetails(host, owned.get(0));
        layOut(details);
        // Reset so the dialog read next can only be the one the download click opens.
        ShadowAlertDialog.reset();
        details.findViewById(R.id.download_text).performClick();
        host.settle();
        // The positive button confirms the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        // next returns null when no started intent matches, so no definition page was asked for.
        assertEquals(null, next(details, DefinitionSelectionPageActivity.class.getSimpleName()));
        List<JsonObject> held = host.server().downloadsHeldFor(EMAIL);
        assertEquals(1, held.size());
        // Exactly one download is held for the user on the server, and its profile is SD.
        assertEquals("SD", held.get(0).get("profile").getAsString());
    }

    /** The activity the screen asked for with a result, skipping others started meanwhile. */
    static ShadowActivity.IntentForResult forResult(Activity from, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult r;
        // Each call takes one request off the shadow's queue, so skipped requests are gone for
        // later calls.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) {
                return r;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " was started");
    }

    /**
     * Returns the first started intent whose class name ends with "." and the simple name, using
     * up every intent before it, or null once the queue runs dry.
     */
    static Intent next(Activity from, String simpleName) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + simpleName)) {
                return i;
            }
        }
        return null;
    }

    /** Lays the details list out as a tall screen would, so every row is built. */
    static ListView layOut(Activity a) {
        // Only screens with an episodes list are laid out. Others get null back and are left as
        // they are.
        ListView list = (ListView) a.findViewById(R.id.episodes_list);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            // The list is 5000 pixels tall so rows beyond a phone's height are built too.
            list.layout(0, 0, 480, 5000);
        }
        return list;
    }

    static String text(Activity a, int id) {
        // Throws if the id is missing from the screen or is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, String text) {
        // A hidden view hides its whole subtree, so matches under a GONE or INVISIBLE parent do
        // not count.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shown(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void clickText(View v, String text) {
        // Unlike shown, this ignores visibility and does not stop at the first match: every
        // TextView with the text is clicked.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
