/*
 * A Robolectric shadow of Settings.System whose getStringForUser answers the ANDROID_ID name with
 * a random value made once when the class loads, and passes every other name to Robolectric's own
 * implementation.
 */
package net.elrorix.android.host;

import android.content.ContentResolver;
import android.provider.Settings;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host device's settings: like a device, it has an ANDROID_ID (made once, as on first boot),
 * which Settings.System gives for that moved name, where plain Robolectric has none.
 */
@Implements(Settings.System.class)
public class HostSettings extends ShadowSettings.ShadowSystem {

    /**
     * A random 64-bit value in lowercase hex, up to 16 characters since Long.toHexString drops
     * leading zeros; it stays the same for as long as this class stays loaded.
     */
    private static final String ANDROID_ID = Long.toHexString(new SecureRandom().nextLong());

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            return ANDROID_ID;
        }
        return ShadowSettings.ShadowSystem.getStringForUser(cr, name, userHandle);
    }
}
