/*
 * Queries the native status of one asset, given either as a path or as a start offset, end offset
 * and length. It dispatches a QueryStatus event carrying the path only when the native call
 * returns a non-OK status.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class QueryStatusTask extends SessionThread {

    private long startOffset;
    private long endOffset;
    private long length;
    private String assetPath;

    public QueryStatusTask(Session2 session, long startOffset,
            long endOffset, long length) {
        super(session);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.length = length;
        // The path is set to an empty string rather than left null, so both the native call and
        // the event map get a string.
        assetPath = "";
    }

    /**
     * The offsets and length keep their default of zero for a path query.
     */
    public QueryStatusTask(Session2 session, String assetPath) {
        super(session);
        this.assetPath = assetPath;
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status) {
        return WVEvent.QueryStatus;
    }

    @Override
    public final void run() {
        TaskScheduler.getInstance().register(this);

        WVStatus status = WVStatus.fromCode(JNI.getInstance().queryStatus(getSessionId(),
                hashCode(), assetPath, startOffset, endOffset, length));

        // On OK nothing is dispatched here, and both branches unregister.
        if (status != WVStatus.OK) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("WVAssetPathKey", assetPath);
            dispatchEvent(WVEvent.QueryStatus, status, null, map);
            TaskScheduler.getInstance().unregister(this);
        }
        else {
            TaskScheduler.getInstance().unregister(this);
        }
    }
}
