/*
 * Holds one consent entry, exposing its id, whether it is required and whether it was granted,
 * while its document versions and dates are kept without accessors.
 */
package net.elrorix.android.model.flixmodel;

import java.util.Date;

public class UserConsent {
    private String consentId;
    private float currentDocVersion;
    private float minDocVersion;
    private Date effectiveDate;
    private Date cutoffDate;
    private boolean isRequired;
    private boolean isConsentGranted;

    public String getConsentId() {
        return consentId;
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    public boolean getIsConsentGranted() {
        return isConsentGranted;
    }
}
