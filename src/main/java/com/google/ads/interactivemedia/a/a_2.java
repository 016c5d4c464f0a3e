package com.google.ads.interactivemedia.a;

import java.util.Map;

/**
 * Methods share the names a and b, so overloads differ only in parameter count and types; argument
 * order matters.
 */
public interface a_2 {
  /** Sets the callback that receives ad load results. */
  void a(b loadCallback);
  
  /** Registers the callback that receives play errors for an ads manager. */
  void a(String adsManagerId, a errorCallback);
  
  /** Requests an ad for a user context with extra request parameters. */
  void a(String userContext, Map<String, String> parameters);
  
  /** Reports a VAST event for an ads manager. */
  void a(String adsManagerId, String eventType);
  
  /** Unloads the ad of an ads manager. */
  void a(String adsManagerId);
  
  /** Opens a URL in an external viewer. */
  void b(String url);
  
  /**
   * Play error callback, registered per ads manager id.
   */
  public static interface a {
    /** Called when an ad fails to play. */
    void a(String code, String message);
  }
  
  /**
   * Load callback: the first overload reports success and the second reports failure, both keyed
   * by user context.
   */
  public static interface b {
    /** Called when an ad has loaded. */
    void a(String userContext, String adsManagerId, 
        String url, String clickThruUrl);
    
    /** Called when an ad fails to load. */
    void a(String userContext, String code, 
        String message);
  }
}
