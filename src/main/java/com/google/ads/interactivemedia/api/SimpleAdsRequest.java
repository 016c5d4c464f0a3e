/*
 * Stores the ad tag URL and the ad type as named request parameters, with the type kept as its
 * lowercase enum name.
 */
package com.google.ads.interactivemedia.api;

import java.util.Locale;

public class SimpleAdsRequest extends AdsRequest {
  public static enum AdType {
    VIDEO;
  }
  
  public String getAdTagUrl() {
    return getRequestParameter("adTagUrl");
  }
  
  public void setAdTagUrl(String url) {
    setRequestParameter("adTagUrl", url);
  }
  
  /**
   * Throws NullPointerException if no type was set, because the stored string is then null.
   */
  public AdType getAdType() {
    return AdType.valueOf(
        getRequestParameter("adType").toUpperCase(Locale.ENGLISH));
  }
  
  public void setAdType(AdType adType) {
    setRequestParameter("adType", adType.name().toLowerCase(Locale.ENGLISH));
  }
}
