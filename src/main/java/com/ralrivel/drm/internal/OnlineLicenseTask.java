/*
 * Fetches the list of pending licenses from the native layer and requests each in turn on this
 * thread. The results come as a flat array of five-field records: asset path, license flag, and
 * system, asset and key IDs. For each record it resets done, requests by IDs or by path, waits for
 * signalDone for up to 1200 passes of 100 ms, and cancels any request still pending. The run ends
 * with one EndOfList event, which carries an error status instead when the native list is missing
 * or too short.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class OnlineLicenseTask extends LicenseTask{

    private String assetPath;
    private long systemId;
    private long assetId;
    private long keyId;
    private String keyData = "";

    private boolean done = false;

    public OnlineLicenseTask(Session2 session) {
        super(session);
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status){
        return status == WVStatus.OK ? WVEvent.LicenseReceived : WVEvent.LicenseRequestFailed;
    }

    @Override
    protected final HashMap<String, Object> buildEventMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        if(assetPath != null && assetPath.length() > 0)
        {
            map.put("WVAssetPathKey", assetPath);
            if(assetPath.startsWith("http")) {
                map.put("WVAssetTypeKey", 2);
            }
            else {
                map.put("WVAssetTypeKey", 1);
            }
        }
        else {
            // Without a path, null is returned instead of a map, so events for this task carry no
            // map.
            return null;
        }

        if(systemId != 0 || assetId != 0 || keyId != 0) {
            map.put("WVSystemIDKey", systemId);
            map.put("WVAssetIDKey", assetId);
            map.put("WVKeyIDKey", keyId);
        }

        return map;
    }

    @Override
    protected final void signalDone() {
        done = true;
    }

    @Override
    public final void run() {
        TaskScheduler.getInstance().register(this);

        String[] results = JNI.getInstance().queryPendingLicenses(getSessionId(), hashCode());
        // Fewer than two fields leaves no status and message, and this is reported as EndOfList
        // with OutOfMemoryError.
        if (results == null || results.length < 2) {
            WVStatus status = WVStatus.OutOfMemoryError;
            String message = "JNI call failed( rlt:r)";
            dispatchEvent(WVEvent.EndOfList, status, message, null);
            TaskScheduler.getInstance().unregister(this);
            return;
        }

        // Logged at warning level, so it passes the WARN threshold.
        Logger.logWarning("NowOnlineTask: results = " + results.length);

        // Two to four fields are read as a status code and a message rather than a record.
        if(results.length < 5) {
            dispatchEvent(WVEvent.EndOfList, WVStatus.fromCode(Integer.parseInt(results[0])), results[1], null);
            TaskScheduler.getInstance().unregister(this);
            return;
        }

        // Fields that don't fill a whole record are dropped; for example, 12 fields give records
        // at offsets 0 and 5, and the last two are ignored.
        for (int result = 0; result < results.length; result += 5) {
            if(results.length - result < 5) {
                break;
            }

            // Reset for each record so that this wait depends on this request's completion alone.
            done = false;
            assetPath = results[0 + result];
            boolean isLicense = Integer.parseInt(results[1 + result]) != 0;
            if (isLicense) {
                systemId = Long.parseLong(results[2 + result]);
                assetId = Long.parseLong(results[3 + result]);
                keyId = Long.parseLong(results[4 + result]);
                requestLicenseByIds(assetPath, systemId, assetId, keyId);
            }
            else {
                // The IDs are zeroed so that the event map for a path request doesn't carry the
                // previous record's IDs.
                systemId = assetId = keyId = 0;
                requestLicenseByPath(assetPath,keyData);
            }

            // Wait for license transfer to complete (max 2 min).
            for (int i = 0; i < 1200 && !done; i++) {
                try {
                    // An interrupt ends only that sleep, and the loop continues.
                    sleep(100);
                } catch (InterruptedException x) {
                }
            }

            if (hasPendingRequest()) {
                cancelRequest(assetPath, Operation.RequestLicense);
            }
        }

        // EndOfList reports OK even when some requests failed or timed out.
        dispatchEvent(WVEvent.EndOfList, WVStatus.OK, null, null);
        TaskScheduler.getInstance().unregister(this);
    }
}
