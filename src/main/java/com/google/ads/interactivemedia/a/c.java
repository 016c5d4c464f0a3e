package com.google.ads.interactivemedia.a;

import com.google.ads.interactivemedia.api.AdsManager;

/** Player callback of one ads manager: holds its server, id, click-through URL and listener. */
public final class c {
  public c(AdServer server, String adsManagerId, String clickThru) {
    this.a = server;
    this.b = adsManagerId;
    this.c = clickThru;
  }
  
  /** Sets the listener that receives the ad events. */
  public void a(AdsManager.AdEventListener listener) {
    this.d = listener;
  }
  
  private final AdServer a;
  private final String b;
  private final String c;
  private AdsManager.AdEventListener d;
}
