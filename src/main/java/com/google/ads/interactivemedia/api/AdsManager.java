/*
 * Base class for a loaded ad that owns its listener lists and a server handle until it is
 * unloaded. The constructor registers a play-error callback with the server under the manager id.
 * That callback turns string codes into AdError codes and notifies error listeners with no request
 * context. Subclasses raise events through fireAdEvent and reach the server through getServer and
 * getAdsManagerId. unload runs the onUnload hook, tells the server to unload the ad, clears both
 * listener lists and drops the server. After that, adding or removing listeners throws
 * IllegalStateException.
 */
package com.google.ads.interactivemedia.api;

import com.google.ads.interactivemedia.a.AdErrorListeners;
import com.google.ads.interactivemedia.a.AdServer;

import java.util.ArrayList;
import java.util.List;

public abstract class AdsManager {
  public static enum AdEventType {
    CLICK, COMPLETE, 
    
    CONTENT_PAUSE_REQUESTED, 
    CONTENT_RESUME_REQUESTED, 
    FIRST_QUARTILE, MIDPOINT, PAUSED, STARTED, THIRD_QUARTILE;
  }
  
  public static class AdEvent {
    public AdEvent(AdEventType eventType) {
      this.eventType = eventType;
    }
    
    public AdEventType getEventType() {
      return eventType;
    }
    
    @Override
    public String toString() {
      return "<AdEvent " + eventType.toString() + ">";
    }
    
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null) {
        return false;
      }
      // Comparing classes instead of using instanceof keeps an AdEvent from equaling an instance
      // of a subclass with the same type.
      if (getClass() != other.getClass()) {
        return false;
      }
      AdEvent that = (AdEvent) other;
      return eventType == that.eventType;
    }
    
    private final AdEventType eventType;
  }
  
  public static interface AdEventListener {
    void onAdEvent(AdEvent adEvent);
  }
  
  protected AdsManager(AdServer server, String adsManagerId) {
    this.server = server;
    this.adsManagerId = adsManagerId;
    server.registerPlayErrorCallback(adsManagerId, new AdServer.PlayErrorCallback() {
      @Override
      public final void onPlayError(String code, String message) {
        // parseInt throws NumberFormatException if the code is not numeric.
        AdError.AdErrorCode errCode = AdError.AdErrorCode.fromCode(
            Integer.parseInt(code));
        // Play errors carry no user request context, so null is passed.
        adErrorListeners.notifyError(null, 
            AdError.AdErrorType.PLAY, errCode, message);
      }
    });
  }
  
  public void addAdErrorListener(AdErrorListener adErrorListener) {
    checkNotUnloaded();
    adErrorListeners.add(adErrorListener);
  }
  
  public void removeAdErrorListener(AdErrorListener adErrorListener) {
    checkNotUnloaded();
    adErrorListeners.remove(adErrorListener);
  }
  
  public void addAdEventListener(AdEventListener adEventListener) {
    checkNotUnloaded();
    adEventListeners.add(adEventListener);
  }
  
  public void removeAdEventListener(AdEventListener adEventListener) {
    checkNotUnloaded();
    adEventListeners.remove(adEventListener);
  }
  
  /**
   * Runs only once, because server is cleared at the end. The onUnload() hook runs first, while the
   * server is still set.
   */
  public void unload() {
    if (server != null) {
      onUnload();
      server.unloadAd(adsManagerId);
      adErrorListeners.clear();
      adEventListeners.clear();
      server = null;
    }
  }
  
  /** Called on unload, before the ad is unloaded on the server. */
  protected void onUnload() {}
  
  /** Returns the server, or null once unloaded. */
  protected final AdServer getServer() {
    return server;
  }
  
  /** Returns the ads manager id. */
  protected final String getAdsManagerId() {
    return adsManagerId;
  }
  
  /** Throws if this manager has been unloaded. */
  protected final void checkNotUnloaded() {
    if (server == null) {
      throw new IllegalStateException("AdsManager is unloaded");
    }
  }
  
  protected final void fireAdEvent(AdEventType eventType) {
    fireAdEvent(new AdEvent(eventType));
  }
  
  protected final void fireAdEvent(AdEvent adEvent) {
    // Copying the list lets a listener unload the manager during dispatch, which clears the list;
    // VideoAdsManager does exactly that on COMPLETE.
    for (AdEventListener listener : new ArrayList<AdEventListener>(adEventListeners)) {
      listener.onAdEvent(adEvent);
    }
  }
  
  private final String adsManagerId;
  /**
   * Not final: null marks the unloaded state tested by unload and checkNotUnloaded.
   */
  private AdServer server;
  private final AdErrorListeners adErrorListeners = new AdErrorListeners();
  private final List<AdEventListener> adEventListeners = 
      new ArrayList<AdEventListener>(1);
}
