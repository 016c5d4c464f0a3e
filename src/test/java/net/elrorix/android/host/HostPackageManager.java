/*
 * A Robolectric shadow of the hidden ApplicationPackageManager whose getPackageInfo adds a
 * signature when the caller asks for signatures and the default implementation gave none. The
 * signature bytes come from a certificate file on the test classpath, read anew on each such call.
 */
package net.elrorix.android.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host device's package manager: like a device, it reports the signing certificate of the
 * installed app (a certificate of this host, src/test/resources/host-signing.cer), where plain
 * Robolectric reports none.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Tests the GET_SIGNATURES bit only, and leaves any signatures already set untouched.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {new Signature(certificate())};
        }
        return info;
    }

    private static byte[] certificate() {
        // The leading slash makes the lookup start at the classpath root rather than this class's
        // package.
        try (InputStream in = HostPackageManager.class.getResourceAsStream("/host-signing.cer")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4 KB chunks until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked because getPackageInfo declares only NameNotFoundException.
            throw new IllegalStateException(e);
        }
    }
}
