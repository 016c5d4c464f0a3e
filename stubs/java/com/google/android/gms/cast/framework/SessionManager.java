// Stand-in for Google Play services' SessionManager: starts a CastSession when the TV's media route is chosen and
// ends it when the route is left, telling the listeners.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final Context mContext;
    private final String mApplicationId;
    private final MediaRouter mRouter;
    private final List<SessionManagerListener<Session>> mListeners = new ArrayList<>();
    private final List<CastStateListener> mCastStateListeners = new ArrayList<>();
    private CastSession mSession;
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;

    SessionManager(Context context, String applicationId, MediaRouter router, MediaRouteSelector selector) {
        mContext = context;
        mApplicationId = applicationId;
        mRouter = router;
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                if (mCastState == CastState.NO_DEVICES_AVAILABLE) {
                    setCastState(CastState.NOT_CONNECTED);
                }
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    startSession(device);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                endSession();
            }
        }, 0);
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        mListeners.remove(listener);
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !mCastStateListeners.contains(listener)) {
            mCastStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    private void startSession(CastDevice device) {
        endSession();
        CastSession session = new CastSession(mContext, device, mApplicationId, this);
        mSession = session;
        for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarting(session);
        }
        setCastState(CastState.CONNECTING);
    }

    void onSessionStarted(CastSession session, String sessionId) {
        if (session != mSession) {
            return;
        }
        for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarted(session, sessionId);
        }
        setCastState(CastState.CONNECTED);
    }

    void onSessionStartFailed(CastSession session, int error) {
        if (session != mSession) {
            return;
        }
        session.end();
        mSession = null;
        for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStartFailed(session, error);
        }
        setCastState(CastState.NOT_CONNECTED);
        mRouter.getDefaultRoute().select();
    }

    private void endSession() {
        CastSession session = mSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnding(session);
        }
        session.end();
        mSession = null;
        // Ended always reports error 0, and nothing here reaches the resume or suspend callbacks,
        // unlike Google Play services, which can resume an earlier session after the app restarts.
        for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnded(session, 0);
        }
        setCastState(CastState.NOT_CONNECTED);
    }

    private void setCastState(int state) {
        if (state == mCastState) {
            return;
        }
        mCastState = state;
        for (CastStateListener listener : new ArrayList<>(mCastStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }
}
