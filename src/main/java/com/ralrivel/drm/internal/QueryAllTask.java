/*
 * Starts a native query of the status of all assets and dispatches an event itself only when that
 * call returns a non-OK status. resolveEvent maps the QueryAllEndOfList operation to EndOfList and
 * every other operation to QueryStatus.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

public final class QueryAllTask extends SessionThread {

    public QueryAllTask(Session2 session) {
        super(session);
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status) {
        return operation == Operation.QueryAllEndOfList ? WVEvent.EndOfList
                : WVEvent.QueryStatus;
    }

    @Override
    public final void run() {
        TaskScheduler.getInstance().register(this);

        WVStatus status = WVStatus.fromCode(JNI.getInstance().queryAllStatus(getSessionId(),
                hashCode()));

        // A failed start is reported as EndOfList with that status; on OK nothing is dispatched
        // here, and both branches unregister.
        if (status != WVStatus.OK) {
            dispatchEvent(WVEvent.EndOfList, status, null, null);
            TaskScheduler.getInstance().unregister(this);
        }
        else {
            TaskScheduler.getInstance().unregister(this);
        }
    }
}
