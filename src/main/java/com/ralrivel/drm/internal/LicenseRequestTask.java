/*
 * Runs one license request on its own thread, naming the asset either by a system, asset and key
 * ID triple or by an asset path. With a path, run first asks the native layer for the asset's
 * info, and if a license is reported, the returned IDs replace the zero defaults. It then requests
 * by IDs or by path, polls until signalDone sets done or the wait runs out, cancels any request
 * still pending, and unregisters. buildEventMap supplies the path, a type code and any non-zero
 * IDs for each dispatched event.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class LicenseRequestTask extends LicenseTask {

    private long systemId;
    private long assetId;
    private long keyId;
    private String assetPath;
    private String keyData;

    /**
     * Set only by signalDone and polled by the wait loop in run.
     */
    private boolean done;

    public LicenseRequestTask(Session2 session, long systemId,
            long assetId, long keyId) {
        super(session);

        this.systemId = systemId;
        this.assetId = assetId;
        this.keyId = keyId;
        this.assetPath = "";
        keyData = "";
        done = false;
    }

    /**
     * The IDs keep their default of zero, so run requests by path unless the native query returns
     * a license with IDs.
     */
    public LicenseRequestTask(Session2 session, String assetPath) {
        super(session);

        this.assetPath = assetPath;
        keyData = "";
        done = false;
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status) {
        return status == WVStatus.OK ? WVEvent.LicenseReceived
                : WVEvent.LicenseRequestFailed;
    }

    @Override
    protected final HashMap<String, Object> buildEventMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // The type code is 2 for paths beginning "http" and 1 otherwise; only that prefix is
        // checked, so a path beginning "https" also gets 2.
        if (assetPath != null && assetPath.length() > 0) {
            map.put("WVAssetPathKey", assetPath);
            if (assetPath.startsWith("http")) {
                map.put("WVAssetTypeKey", 2);
            }
            else {
                map.put("WVAssetTypeKey", 1);
            }
        }

        // The three IDs are added together, and only when at least one is non-zero, so an all-zero
        // triple leaves a path-only map.
        if (systemId != 0 || assetId != 0 || keyId != 0) {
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

        // The ID constructor sets assetPath to "", so requests by ID skip the native asset query.
        if (assetPath.length() > 0) {
            String[] results = JNI.getInstance().queryAssetInfo(getSessionId(), hashCode(), assetPath);
            // Fewer than two fields means there is no status and message pair, and this is
            // reported as a failure with OutOfMemoryError.
            if (results == null || results.length < 2) {
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.OutOfMemoryError,
                        "JNI call failed( rlt:r)", buildEventMap());
                TaskScheduler.getInstance().unregister(this);
                return;
            }

            // Two to four fields are read as a native status code in field 0 and a message in
            // field 1.
            if(results.length < 5) {
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.fromCode(Integer.parseInt(results[0])), results[1], buildEventMap());
                TaskScheduler.getInstance().unregister(this);
                return;
            }

            // With five or more fields, field 1 flags a license and fields 2 to 4 hold the system,
            // asset and key IDs, which are used only when the flag is non-zero.
            boolean isLicense = Integer.parseInt(results[1]) != 0;
            if (isLicense) {
                systemId = Long.parseLong(results[2]);
                assetId = Long.parseLong(results[3]);
                keyId = Long.parseLong(results[4]);
            }
        }
        // If every ID is still zero, the request falls back to the asset path.
        if (systemId == 0 && assetId == 0 && keyId == 0) {
            requestLicenseByPath(assetPath, keyData);
        }
        else {
            requestLicenseByIds(assetPath,systemId, assetId, keyId);
        }

        // Wait for license transfer to complete (max 2 min).
        for (int i = 0; i < 1200 && !done; i++) {
            try {
                // An interrupt ends only that sleep and the loop goes on, so the limit is 1200
                // passes of 100 ms rather than measured time.
                sleep(100);
            }
            catch (InterruptedException x) {
            }
        }

        // This also runs after a timeout, so a request still open when the wait ends is cancelled
        // before unregistering.
        if (hasPendingRequest()) {
            cancelRequest(assetPath, Operation.RequestLicense);
        }

        TaskScheduler.getInstance().unregister(this);
    }
}
