package com.google.ads.interactivemedia.a;

import com.google.ads.interactivemedia.api.AdError;
import com.google.ads.interactivemedia.api.AdErrorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad error listeners of a loader or manager; errors go to them in the order they were added.
 */
public final class b {
  /** Adds a listener. */
  public void a(AdErrorListener listener) {
    a.add(listener);
  }
  
  /** Removes a listener. */
  public void b(AdErrorListener listener) {
    a.remove(listener);
  }
  
  /** Removes all listeners. */
  public void a() {
    a.clear();
  }
  
  /** Tells every listener of an error. */
  public void a(Object userRequestContext, AdError.AdErrorType type, 
      AdError.AdErrorCode code, String message) {
    AdError error = new AdError(type, code, message);
    for (AdErrorListener listener : new ArrayList<AdErrorListener>(a)) {
      listener.onAdError(error, userRequestContext);
    }
  }
  
  private final List<AdErrorListener> a = 
      new ArrayList<AdErrorListener>(1);
}
