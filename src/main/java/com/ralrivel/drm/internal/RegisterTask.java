/*
 * Registers one asset path with the native layer on its own thread. It dispatches a Registered
 * event carrying the path only when registration returns a non-OK status, and resolveEvent maps
 * every operation to Registered.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class RegisterTask extends SessionThread {

    private String assetPath;

    public RegisterTask(Session2 session, String assetPath) {
        super(session);
        this.assetPath = assetPath;
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status) {
        return WVEvent.Registered;
    }

    @Override
    public final void run() {
        TaskScheduler.getInstance().register(this);

        WVStatus status = WVStatus.fromCode(JNI.getInstance().registerAsset(getSessionId(),
                hashCode(), assetPath));

        // On OK nothing is dispatched here, and the task unregisters in both branches.
        if (status != WVStatus.OK) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("WVAssetPathKey", assetPath);
            dispatchEvent(WVEvent.Registered, status, null, map);
            TaskScheduler.getInstance().unregister(this);
        }
        else {
            TaskScheduler.getInstance().unregister(this);
        }
    }
}
