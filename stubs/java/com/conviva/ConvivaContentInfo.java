// Stand-in for Conviva's session metadata: holds what the caller fills in.
package com.conviva;

import java.util.HashMap;

public class ConvivaContentInfo {
    public String streamUrl;
    public String defaultReportingCdnName;
    public boolean isLive;
    public String deviceType;
    public String playerName;
    public String assetName;
    public String viewerId;

    /**
     * Both arguments are dropped, so assetName stays null until the caller sets it, whereas
     * Conviva's constructor keeps the asset name and tags it is given.
     */
    public ConvivaContentInfo(String assetId, HashMap<String, String> tags) {
    }
}
