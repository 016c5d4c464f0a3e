/*
 * Sends ad requests to a server and routes each answer back to the caller's context object.
 * requestAds tags each request with a generated context string, stores the caller's object under
 * it and passes the request parameters to the server. The load callback registered in the
 * constructor removes that entry. On success it builds a VideoAdsManager and hands it to the
 * loaded listeners; on failure it parses the error code and notifies the error listeners.
 */
package com.google.ads.interactivemedia.api;

import android.content.Context;

import com.google.ads.interactivemedia.a.AdErrorListeners;
import com.google.ads.interactivemedia.a.AdServer;
import com.google.ads.interactivemedia.a.a.WebViewAdServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdsLoader {
  public AdsLoader(Context context) {
    // Seeds the context counter with a random long, so the first id is "and-ctx-" followed by that
    // number.
    this(new WebViewAdServer(context), new Random().nextLong());
  }
  
  private AdsLoader(AdServer server, long contextIdBase) {
    this.server = server;
    nextContextId = contextIdBase;
    server.setLoadCallback(new AdServer.LoadCallback() {
      @Override
      public final void onAdLoaded(String userContext, String adsManagerId, 
          String url, String clickThruUrl) {
        // Removing the entry keeps the map from growing; an unknown context string yields a null
        // request context.
        Object userRequestContext = userRequestContexts.remove(userContext);
        VideoAdsManager manager = new VideoAdsManager(server, adsManagerId, 
            url, clickThruUrl);
        // Iterating a copy lets a listener add or remove listeners while the event is being
        // dispatched.
        for (Iterator<AdsLoader.AdsLoadedListener> i = new ArrayList<AdsLoader.AdsLoadedListener>(adsLoadedListeners).iterator(); i.hasNext(); ) {
          AdsLoader.AdsLoadedListener listener = 
              (AdsLoader.AdsLoadedListener) i.next();
          listener.onAdsLoaded(new AdsLoader.AdsLoadedEvent(
              userRequestContext, manager));
        }
      }
      
      @Override
      public final void onAdLoadError(String userContext, String code, 
          String message) {
        Object userRequestContext = userRequestContexts.remove(userContext);
        // Integer.parseInt throws NumberFormatException if the server's code is not a decimal
        // integer.
        AdError.AdErrorCode errCode = AdError.AdErrorCode.fromCode(
            Integer.parseInt(code));
        adErrorListeners.notifyError(userRequestContext, AdError.AdErrorType.LOAD, 
            errCode, message);
      }
    });
  }
  
  public void addAdsLoadedListener(AdsLoadedListener loadedListener) {
    adsLoadedListeners.add(loadedListener);
  }
  
  public void removeAdsLoadedListener(AdsLoadedListener loadedListener) {
    adsLoadedListeners.remove(loadedListener);
  }
  
  public void addAdErrorListener(AdErrorListener errorListener) {
    adErrorListeners.add(errorListener);
  }
  
  public void removeAdErrorListener(AdErrorListener errorListener) {
    adErrorListeners.remove(errorListener);
  }
  
  public void requestAds(AdsRequest request) {
    requestAds(request, null);
  }
  
  public void requestAds(AdsRequest request, Object userRequestContext) {
    // Example: with nextContextId at 41 the key is "and-ctx-41" and the counter becomes 42; past
    // Long.MAX_VALUE the counter wraps to negative.
    String userContext = "and-ctx-" + nextContextId++;
    // A null context is stored as well, since HashMap allows null values.
    userRequestContexts.put(userContext, userRequestContext);
    Map<String, String> params = request.getParameters();
    server.requestAd(userContext, params);
  }
  
  public static class AdsLoadedEvent {
    private final AdsManager manager;
    private final Object userRequestContext;
    
    public AdsLoadedEvent(Object userRequestContext, AdsManager manager) {
      this.manager = manager;
      this.userRequestContext = userRequestContext;
    }
    
    public AdsManager getManager() {
      return manager;
    }
    
    public Object getUserRequestContext() {
      return userRequestContext;
    }
  }
  
  public static interface AdsLoadedListener {
    void onAdsLoaded(AdsLoadedEvent event);
  }
  
  private final AdServer server;
  private final List<AdsLoadedListener> adsLoadedListeners = 
      new ArrayList<AdsLoadedListener>(1);
  private final AdErrorListeners adErrorListeners = new AdErrorListeners();
  /**
   * Maps each pending request's generated context string to the caller's object until a load or
   * error callback removes it.
   */
  private final Map<String, Object> userRequestContexts = 
      new HashMap<String, Object>();
  private long nextContextId;
}
