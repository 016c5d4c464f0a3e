/*
 * Bundles the values that tie one ads manager to its server. The event listener is the only field
 * that can change after construction, and setting it again replaces the previous one.
 */
package com.google.ads.interactivemedia.a;

import com.google.ads.interactivemedia.api.AdsManager;

/** Player callback of one ads manager: holds its server, id, click-through URL and listener. */
public final class PlayerCallback {
  public PlayerCallback(AdServer server, String adsManagerId, String clickThru) {
    this.server = server;
    this.adsManagerId = adsManagerId;
    this.clickThru = clickThru;
  }
  
  /** Sets the listener that receives the ad events. */
  public void setAdEventListener(AdsManager.AdEventListener listener) {
    this.adEventListener = listener;
  }
  
  private final AdServer server;
  private final String adsManagerId;
  private final String clickThru;
  private AdsManager.AdEventListener adEventListener;
}
