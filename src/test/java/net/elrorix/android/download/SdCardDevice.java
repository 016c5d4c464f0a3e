/*
 * A Robolectric shadow of ContextImpl, installed through @Config, that changes only
 * getExternalFilesDirs. Tests set and clear the static card field, and it decides whether a folder
 * on the card follows the primary one.
 */
package net.elrorix.android.download;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device with an SD card in its slot: like a device, it reports the app's folder on the card
 * as a second external files folder, where plain Robolectric reports only the primary one.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class SdCardDevice extends ShadowContextImpl {

    /** The root of the card in the slot, or null when the slot is empty. */
    static File card;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        if (card == null) {
            return new File[] {primary};
        }
        // The folder follows the Android/data package files layout with the type as a subfolder,
        // and mkdirs makes it exist before the app sees it.
        File onCard = new File(card, "Android/data/com.elrorix.video/files" + (type == null ? "" : "/" + type));
        onCard.mkdirs();
        return new File[] {primary, onCard};
    }
}
