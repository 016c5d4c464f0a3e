package net.elrorix.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.UrlHelper;

/**
 * BroadcastReceiver for the Play Store install referrer.
 * Only the first referrer is stored and tracked; later ones are discarded.
 */
public class InstallReferrerReceiver extends BroadcastReceiver
{
    public InstallReferrerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Delegates to the static overload so the same logic can be run with an intent that did
        // not arrive by broadcast.
        onReceive(intent);
    }

    /**
     * Reads the utm parameters from the intent's 'referrer' extra and tracks the install
     * if no referrer has been stored yet.
     */
    public static void onReceive(Intent intent)
    {
        // getExtras() is dereferenced directly, so the intent must carry extras.
        String referrer = intent.getExtras().getString("referrer");
        ElrorixLogger.fd("FlxMain", "InstallReferrerReceiver.onReceive referrer: "+referrer);

        String existingReferrer = null;
        // If shared preferences are not ready yet, the referrer is neither stored nor tracked, and
        // existingReferrer stays null for the log line below.
        if(ElrorixApplication.isSharedPrefInitialized()) {
            existingReferrer = ElrorixApplication.getReferrer();
            if (existingReferrer == null) {
                Map<String, List<String>> queryParams = UrlHelper.getQueries(referrer);
                final String source = UrlHelper.getSingleQueryValue(queryParams, "utm_source");
                final String medium = UrlHelper.getSingleQueryValue(queryParams, "utm_medium");
                final String name = UrlHelper.getSingleQueryValue(queryParams, "utm_campaign");
                // This value is read from "term", not "utm_term".
                final String keyword = UrlHelper.getSingleQueryValue(queryParams, "term");

                // The referrer is stored before tracking so that any later broadcast finds a
                // non-null value and is not tracked a second time.
                ElrorixApplication.setReferrer(referrer);
                Trackers.instance().trackInstall(source, medium, name, keyword);
            }
        }
        // Logs "the same" when the stored referrer matches this one. Otherwise it logs the stored
        // value, which is null on a first install or when prefs are unavailable.
        ElrorixLogger.fd("FlxMain", "InstallReferrerReceiver.onReceive existingReferrer: " + (existingReferrer != null && existingReferrer.equals(referrer) ? "the same" : existingReferrer));
    }
}
