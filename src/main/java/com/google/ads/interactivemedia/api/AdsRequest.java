/*
 * Collects string key-value request parameters; getParameters returns the live map, so later
 * setRequestParameter calls change what it holds.
 */
package com.google.ads.interactivemedia.api;

import java.util.HashMap;
import java.util.Map;

public class AdsRequest {
  public void setRequestParameter(String key, String value) {
    parameters.put(key, value);
  }
  
  public String getRequestParameter(String key) {
    return parameters.get(key);
  }
  
  public Map<String, String> getParameters() {
    return parameters;
  }
  
  private final Map<String, String> parameters = 
      new HashMap<String, String>();
}
