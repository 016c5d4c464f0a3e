/*
 * Keeps an ordered list of ad error listeners and turns each reported error into one AdError
 * object that all of them share.
 */
package com.google.ads.interactivemedia.a;

import com.google.ads.interactivemedia.api.AdError;
import com.google.ads.interactivemedia.api.AdErrorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad error listeners of a loader or manager; errors go to them in the order they were added.
 */
public final class AdErrorListeners {
  /** Adds a listener. */
  public void add(AdErrorListener listener) {
    listeners.add(listener);
  }
  
  /** Removes a listener. */
  public void remove(AdErrorListener listener) {
    listeners.remove(listener);
  }
  
  /** Removes all listeners. */
  public void clear() {
    listeners.clear();
  }
  
  /** Tells every listener of an error. */
  public void notifyError(Object userRequestContext, AdError.AdErrorType type, 
      AdError.AdErrorCode code, String message) {
    AdError error = new AdError(type, code, message);
    // Iterates over a copy, so a listener that adds or removes listeners during its callback does
    // not break this loop; such changes take effect from the next error.
    for (AdErrorListener listener : new ArrayList<AdErrorListener>(listeners)) {
      listener.onAdError(error, userRequestContext);
    }
  }
  
  /**
   * Duplicates are allowed: a listener added twice is called twice, and remove takes out only its
   * first copy.
   */
  private final List<AdErrorListener> listeners = 
      new ArrayList<AdErrorListener>(1);
}
