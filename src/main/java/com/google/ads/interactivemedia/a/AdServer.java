package com.google.ads.interactivemedia.a;

import java.util.Map;

/**
 * The ad server that the ads loader and the ads managers talk to.
 */
public interface AdServer {
  /** Sets the callback that receives ad load results. */
  void setLoadCallback(LoadCallback loadCallback);
  
  /** Registers the callback that receives play errors for an ads manager. */
  void registerPlayErrorCallback(String adsManagerId, PlayErrorCallback errorCallback);
  
  /** Requests an ad for a user context with extra request parameters. */
  void requestAd(String userContext, Map<String, String> parameters);
  
  /** Reports a VAST event for an ads manager. */
  void reportVastEvent(String adsManagerId, String eventType);
  
  /** Unloads the ad of an ads manager. */
  void unloadAd(String adsManagerId);
  
  /** Opens a URL in an external viewer. */
  void openUrl(String url);
  
  /**
   * Play error callback, registered per ads manager id.
   */
  public static interface PlayErrorCallback {
    /** Called when an ad fails to play. */
    void onPlayError(String code, String message);
  }
  
  /**
   * Load callback: onAdLoaded reports success and onAdLoadError reports failure, both keyed by
   * user context.
   */
  public static interface LoadCallback {
    /** Called when an ad has loaded. */
    void onAdLoaded(String userContext, String adsManagerId, 
        String url, String clickThruUrl);
    
    /** Called when an ad fails to load. */
    void onAdLoadError(String userContext, String code, 
        String message);
  }
}
