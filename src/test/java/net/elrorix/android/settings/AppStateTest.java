/*
 * Tests state the application keeps across screens: how the auth token is stored and trimmed, and
 * which install referrer is kept. The token test signs in through UserDao, then scans every value
 * in the app's shared preferences for the plain token. The referrer test clears the stored
 * referrer and sends the store's install-referrer broadcast twice to the app's own package. It
 * expects the first value to survive the second.
 */
package net.elrorix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.UserDao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The application's process state: the auth token at rest, and the install referrer it keeps. */
public class AppStateTest extends SettingsBase {

    /**
     * The app's own preference file, opened in private mode (0).
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ElrorixApplication.PREFS_NAME, 0);
    }

    @Test
    public void signingInKeepsTheTokenEncrypted() throws Exception {
        ElrorixApplication.logout(false);
        UserDao.login("user@example.com", "Passw0rd!", false);
        String token = ElrorixApplication.getAuthToken();
        assertTrue(ElrorixApplication.isLoggedin());
        // Every stored value is turned into a string and searched, so the plain token must appear
        // in none of them.
        for (Object stored : prefs().getAll().values()) {
            assertFalse("token stored in plain", String.valueOf(stored).contains(token));
        }
        ElrorixApplication.logout(false);
        assertFalse(ElrorixApplication.isLoggedin());
    }

    @Test
    public void onlyTheTokenBeforeTheColonIsKept() {
        // Only the part before the colon is kept, so abc:123 gives abc; a value with no colon is
        // kept whole, and null clears the token.
        ElrorixApplication.setAuthToken("abc:123");
        assertEquals("abc", ElrorixApplication.getAuthToken());
        ElrorixApplication.setAuthToken("xyz");
        assertEquals("xyz", ElrorixApplication.getAuthToken());
        ElrorixApplication.setAuthToken(null);
        assertNull(ElrorixApplication.getAuthToken());
    }

    @Test
    public void theFirstInstallReferrerIsKept() {
        // Starts with no referrer saved, so the first broadcast is the one that gets kept.
        prefs().edit().remove("PREFS_INSTALL_REFERRER").commit();
        String first = "utm_source=store&utm_medium=banner&utm_campaign=launch";
        RuntimeEnvironment.getApplication().sendBroadcast(referrer(first));
        // Runs the broadcast's receiver before the referrer is read.
        host.settle();
        assertEquals(first, ElrorixApplication.getReferrer());
        RuntimeEnvironment.getApplication().sendBroadcast(referrer("utm_source=other"));
        host.settle();
        // A later referrer does not replace the stored one.
        assertEquals(first, ElrorixApplication.getReferrer());
    }

    /**
     * Builds the store's install-referrer broadcast, limited to this package, with the value in
     * its referrer extra.
     */
    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", value);
    }
}
