/*
 * Callback interface that receives ad errors together with the request's context object.
 */
package com.google.ads.interactivemedia.api;

public interface AdErrorListener {
  /** userRequestContext is the one given to requestAds, or null for play errors. */
  void onAdError(AdError error, Object userRequestContext);
}
