// Stand-in for Google Play services' PendingResult: the stand-in answers each call at once, so the result is already there.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // The callback runs at once on the calling thread, before this method returns, whereas the
        // library posts it through a Handler.
        callback.onResult(mResult);
    }
}
