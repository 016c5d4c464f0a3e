// Stand-in for Medialets' ad manager: takes the lifecycle calls and serves no ads.
package com.medialets.advertising;

import android.app.Activity;

public final class AdManager {
    public interface ServiceListener {
        void onServiceConnected();
    }

    public interface SyncListener {
        void onSyncStarted();

        void onSyncComplete();

        void onSyncFailed(int errorCode);
    }

    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void start(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void stop(Activity activity) {
    }

    public void setServiceListener(ServiceListener listener) {
    }

    public void setSyncListener(SyncListener listener) {
    }
}
