/*
 * Drives the profile screen and its name and password editors through Robolectric, signed in as
 * the shared test account against the fake server that the AppHost rule provides. Each test starts
 * from the signed-in profile built in the @Before method. The profile starts each editor for a
 * result; the test launches the editor by hand from the recorded intent and feeds its result back
 * to the profile through returnFrom. Assertions compare what the screens show with what UserDao
 * reads back from the server, and compare dialog text with Localizer entries, so the checks follow
 * the loaded translation table rather than fixed wording.
 */
package net.elrorix.android.account;

import static net.elrorix.android.account.AccountSteps.EMAIL;
import static net.elrorix.android.account.AccountSteps.PASSWORD;
import static net.elrorix.android.account.AccountSteps.click;
import static net.elrorix.android.host.AppHost.dialogText;
import static net.elrorix.android.account.AccountSteps.signIn;
import static net.elrorix.android.account.AccountSteps.start;
import static net.elrorix.android.host.AppHost.started;
import static net.elrorix.android.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrorix.video.R;

import java.lang.reflect.Field;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.view.ChangeNameViewActivity;
import net.elrorix.android.view.ChangePasswordViewActivity;
import net.elrorix.android.view.ProfileViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The profile, its name, email and password editors, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The rule owns the host that each test uses: screens launched through it, the fake server
     * behind host.server(), and host.settle(), which the steps call after each action before
     * anything is read.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Kept so that tests can drive the profile's lifecycle themselves, as returnFrom and
     * closedProfileIsLetGo do.
     */
    private ActivityController<ProfileViewActivity> screen;
    private ProfileViewActivity profile;

    /**
     * Order matters here: start signs out and loads the translations first, so the profile built
     * afterwards sees the signed-in account and localized text. setup() takes the activity through
     * create, start and resume before the final settle.
     */
    @Before
    public void signedInOnTheProfile() throws Exception {
        start(host);
        signIn();
        screen = Robolectric.buildActivity(ProfileViewActivity.class, new Intent()).setup();
        profile = screen.get();
        host.settle();
    }

    /** The profile goes behind the editor, takes its result and comes back to the front. */
    private void returnFrom(ShadowActivity.IntentForResult request, Activity editor) {
        // The profile is paused and stopped before the result arrives and restarted afterwards, in
        // the same order Android uses when a started activity finishes, so whatever the profile
        // does on resume already sees the result.
        screen.pause().stop();
        // Passes the editor's own result code with no data intent, so the profile can only tell
        // success from cancel.
        shadowOf(profile).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
        screen.restart().resume();
        host.settle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The profile shows what the server holds for the account. */
    @Test
    public void profileShowsTheAccount() {
        // "Ann Lee" is the first and last name the server holds for EMAIL, joined with a single
        // space.
        assertEquals("Ann Lee", text(profile, R.id.profile_name_text));
        assertEquals(EMAIL, text(profile, R.id.profile_elrorix_email));
        assertTrue(shown(R.id.profile_change_password_row));
        assertTrue(shown(R.id.profile_name_edit_text));
        // The manage row stays hidden for this account; UvAccountTest shows that it appears only
        // after a link.
        assertFalse(shown(R.id.profile_manage_uv_row));
    }

    /** A closed profile is let go: the app no longer holds it to tell it of a logout. */
    @Test
    public void closedProfileIsLetGo() throws Exception {
        // Looked up before destroy, because this reference is what the listener list is searched
        // for afterwards.
        Object fragment = profile.getSupportFragmentManager().findFragmentById(R.id.profile_view_fragment);
        screen.pause().stop().destroy();
        // loginStatusListeners is a private static list, hence the reflection and get(null). A
        // fragment still in that list after destroy would keep the closed screen reachable.
        Field listeners = ElrorixApplication.class.getDeclaredField("loginStatusListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(null)).contains(fragment));
    }

    /** The name row opens the editor; the server takes the new names and email. */
    @Test
    public void changeNameAndEmail() throws Exception {
        click(host, profile, R.id.profile_name_row);
        // started returns the intent the profile launched for a result, and the editor is launched
        // with that same intent, so it opens as the profile asked; its fields then show the
        // current first name and email.
        ShadowActivity.IntentForResult request = started(profile, ChangeNameViewActivity.class);
        ChangeNameViewActivity edit = host.launch(ChangeNameViewActivity.class, request.intent);
        assertEquals("Ann", text(edit, R.id.firstname_edit_text));
        assertEquals(EMAIL, text(edit, R.id.email_edit_text));
        type(edit, R.id.firstname_edit_text, "Anna Maria");
        type(edit, R.id.lastname_edit_text, "Lee-Smith");
        type(edit, R.id.email_edit_text, "Anna@Example.com");
        click(host, edit, R.id.change_name_submit_btn);

        // A successful submit finishes the editor; compare changeNameRules, where a refused submit
        // leaves it open.
        assertTrue(edit.isFinishing());
        returnFrom(request, edit);
        // The name line joins first and last name with one space, so "Anna Maria" and "Lee-Smith"
        // give "Anna Maria Lee-Smith".
        assertEquals("Anna Maria Lee-Smith", text(profile, R.id.profile_name_text));
        assertEquals("Anna@Example.com", text(profile, R.id.profile_elrorix_email));
        // Read back through UserDao so that the check reaches the server's copy and not only the
        // screen.
        User held = UserDao.getUserDetail(false);
        assertEquals("Anna Maria", held.getFirst_name());
        assertEquals("Anna@Example.com", held.getEmail());
    }

    /** The editor's checks, in order, and the server's answer for an email in use. */
    @Test
    public void changeNameRules() {
        // Launched with an empty intent rather than from the profile, so only the editor's own
        // checks and the server's answer are exercised.
        ChangeNameViewActivity edit = host.launch(ChangeNameViewActivity.class, new Intent());
        // Each step fixes the field the previous step faulted and breaks the next one, so each
        // dialog shows which check runs first: email format, then a blank last name (two spaces
        // count as blank), then characters not allowed in names.
        type(edit, R.id.email_edit_text, "ann@example");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.get(KEYS.WARNING_EDIT_EMAIL), dialogText());

        type(edit, R.id.email_edit_text, EMAIL);
        type(edit, R.id.lastname_edit_text, "  ");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.get(KEYS.WARNING_EDIT_PROFILE), dialogText());

        type(edit, R.id.lastname_edit_text, "Lee!");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.get(KEYS.HINT_FORM_NAMES), dialogText());

        type(edit, R.id.lastname_edit_text, "Lee");
        // The fields now pass every local check. This address is one the server reports as in use,
        // and Localizer turns its DC_102 code into the dialog text.
        type(edit, R.id.email_edit_text, "consent@example.com");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.getMessageForErrorCode("DC_102"), dialogText());
        assertFalse(edit.isFinishing());
        // A refused change leaves the result at RESULT_CANCELED and the editor open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    /** The password row opens the editor; the server then takes the new password. */
    @Test
    public void changePassword() throws Exception {
        click(host, profile, R.id.profile_change_password_row);
        // Launched from the intent the profile started, as in changeNameAndEmail.
        ChangePasswordViewActivity edit = host.launch(ChangePasswordViewActivity.class,
                started(profile, ChangePasswordViewActivity.class).intent);
        type(edit, R.id.old_password_edit_text, PASSWORD);
        type(edit, R.id.new_password_edit_text, "N3w&Pass");
        type(edit, R.id.confirm_password_edit_text, "N3w&Pass");
        // The password editor's submit button shares the change_name_submit_btn id with the name
        // editor.
        click(host, edit, R.id.change_name_submit_btn);

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Signing in with the new password returns the account's user id, 1001, which proves the
        // server stored the new password.
        assertEquals("1001", UserDao.login(EMAIL, "N3w&Pass", false).getUser_id());
    }

    /** Length, white space, letter-or-digit and match rules, then the server's wrong-old answer. */
    @Test
    public void changePasswordRules() {
        ChangePasswordViewActivity edit = host.launch(ChangePasswordViewActivity.class, new Intent());
        String tooShort = Localizer.get(KEYS.HINT_FORM_PASSWORD_TOO_SHORT);
        type(edit, R.id.old_password_edit_text, PASSWORD);
        // Each bad value goes into both the new and the confirm field, so a mismatch cannot be
        // what gets reported. "Av9d4" has five characters, "abc 1234" has a space and "!!!!!!!"
        // has no letter or digit, yet all three get the too-short message. The first argument to
        // assertEquals names the failing value.
        for (String bad : new String[] {"Av9d4", "abc 1234", "!!!!!!!"}) {
            type(edit, R.id.new_password_edit_text, bad);
            type(edit, R.id.confirm_password_edit_text, bad);
            click(host, edit, R.id.change_name_submit_btn);
            assertEquals(bad, tooShort, dialogText());
        }
        // Six digits pass the local rules but differ from the confirmation in the last digit,
        // which gives the not-match message.
        type(edit, R.id.new_password_edit_text, "956354");
        type(edit, R.id.confirm_password_edit_text, "956355");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.get(KEYS.HINT_FORM_PASSWORD_NOT_MATCH), dialogText());

        // An empty old password, with matching new values, is reported with the same too-short
        // message.
        type(edit, R.id.old_password_edit_text, "");
        type(edit, R.id.confirm_password_edit_text, "956354");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(tooShort, dialogText());

        // A well-formed but wrong old password passes every local check, and the server refuses it
        // with DC_100.
        type(edit, R.id.old_password_edit_text, "Wrong0ld");
        click(host, edit, R.id.change_name_submit_btn);
        assertEquals(Localizer.getMessageForErrorCode("DC_100"), dialogText());
        assertFalse(edit.isFinishing());
    }

    /** The profile's log-out button. */
    @Test
    public void logOut() {
        // One tap signs the user out and finishes the profile, and the name text is cleared as
        // well.
        click(host, profile, R.id.profile_logout_button);

        assertTrue(profile.isFinishing());
        assertFalse(ElrorixApplication.isLoggedin());
        assertEquals("", text(profile, R.id.profile_name_text));
    }

    /** A session the server no longer knows (HTTP 401, DC_105) logs the user out. */
    @Test
    public void rejectedSessionLogsOut() throws Exception {
        // This token is not one the fake server issued, so the first request the newly launched
        // profile makes with it is refused.
        ElrorixApplication.setAuthToken("0123456789abcdef");
        profile = host.launch(ProfileViewActivity.class, new Intent());

        assertFalse(ElrorixApplication.isLoggedin());
    }
}
