/*
 * Supplies the Cast framework with its configuration. The receiver application id comes from
 * getAppID. The media options send media intents to CastIntentReceiver and open the expanded
 * controller using the activity name from CastConstants. It reads CastConstants, so the first call
 * triggers that class's resource lookups.
 */
package net.elrorix.android.castv3;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.net.CastIntentReceiver;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context appContext) {

        List<String> supportedNamespaces = new ArrayList<>();
        supportedNamespaces.add(CastConstants.CAST_NAMESPACE);

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .build();

        // Media button and notification intents go to CastIntentReceiver, and the expanded
        // controller opens the CastPlayerActivity named in CastConstants.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setMediaIntentReceiverClassName(CastIntentReceiver.class.getName())
                .setExpandedControllerActivityClassName(CastConstants.CONTROLLER_ACTIVITY_CLASSNAME)
                .build();

        // The receiver id is resolved on each call through getAppID, so the environment check runs
        // every time options are requested.
        CastOptions castOptions = new CastOptions.Builder()
                .setReceiverApplicationId(getAppID())
                .setCastMediaOptions(mediaOptions)
                .build();
        return castOptions;
    }

    /**
     * Returns the receiver application id, chosen from the environment mode reported by
     * ElrorixApplication.
     */
    public String getAppID(){

        if(ElrorixApplication.getAppEnvironment() == APP_ENVIRONMENT_MODE.PRODUCTION_MODE)
            return CastConstants.CAST_APP_NAME;

        // non-production environments also use the production receiver app id
        return CastConstants.CAST_APP_NAME;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null supplies no session providers beyond the default Cast one.
        return null;
    }
}
