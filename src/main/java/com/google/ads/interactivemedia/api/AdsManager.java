package com.google.ads.interactivemedia.api;

import com.google.ads.interactivemedia.a.AdServer;
import com.google.ads.interactivemedia.a.AdErrorListeners;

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
      this.a = eventType;
    }
    
    public AdEventType getEventType() {
      return a;
    }
    
    @Override
    public String toString() {
      return "<AdEvent " + a.toString() + ">";
    }
    
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other == null) {
        return false;
      }
      if (getClass() != other.getClass()) {
        return false;
      }
      AdEvent that = (AdEvent) other;
      // Equality depends on the event type alone.
      return a == that.a;
    }
    
    private final AdEventType a;
  }
  
  public static interface AdEventListener {
    void onAdEvent(AdEvent adEvent);
  }
  
  /**
   * The play error callback is registered under this id at construction, and unload removes it
   * from the server.
   */
  protected AdsManager(AdServer server, String adsManagerId) {
    this.d = server;
    this.c = adsManagerId;
    server.registerPlayErrorCallback(adsManagerId, new AdServer.PlayErrorCallback() {
      @Override
      public final void onPlayError(String code, String message) {
        AdError.AdErrorCode errCode = AdError.AdErrorCode.fromCode(
            Integer.parseInt(code));
        // Play errors have no user request context, so null is passed.
        a.notifyError(null, 
            AdError.AdErrorType.PLAY, errCode, message);
      }
    });
  }
  
  /**
   * Listener changes throw IllegalStateException after unload.
   */
  public void addAdErrorListener(AdErrorListener adErrorListener) {
    d();
    a.add(adErrorListener);
  }
  
  public void removeAdErrorListener(AdErrorListener adErrorListener) {
    d();
    a.remove(adErrorListener);
  }
  
  public void addAdEventListener(AdEventListener adEventListener) {
    d();
    b.add(adEventListener);
  }
  
  public void removeAdEventListener(AdEventListener adEventListener) {
    d();
    b.remove(adEventListener);
  }
  
  /**
   * Runs only once, because d is cleared at the end. The a() hook runs first, while the server is
   * still set.
   */
  public void unload() {
    if (d != null) {
      a();
      d.unloadAd(c);
      a.clear();
      b.clear();
      d = null;
    }
  }
  
  /** Called on unload, before the ad is unloaded on the server. */
  protected void a() {}
  
  /** Returns the server, or null once unloaded. */
  protected final AdServer b() {
    return d;
  }
  
  /** Returns the ads manager id. */
  protected final String c() {
    return c;
  }
  
  /** Throws if this manager has been unloaded. */
  protected final void d() {
    if (d == null) {
      throw new IllegalStateException("AdsManager is unloaded");
    }
  }
  
  protected final void a(AdEventType eventType) {
    a(new AdEvent(eventType));
  }
  
  /**
   * Listeners are called in the order they were added, on the caller's thread.
   */
  protected final void a(AdEvent adEvent) {
    for (AdEventListener listener : new ArrayList<AdEventListener>(b)) {
      listener.onAdEvent(adEvent);
    }
  }
  
  private final String c;
  private AdServer d;
  private final AdErrorListeners a = new AdErrorListeners();
  private final List<AdEventListener> b = 
      new ArrayList<AdEventListener>(1);
}
