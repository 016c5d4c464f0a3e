package com.google.ads.interactivemedia.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * A message between the SDK and its web view page: a command name and string parameters.
 */
public final class b {
  b(String command) {
    this.a = command;
  }
  
  /** Builds a message from a command and key, value pairs, e.g. a("unloadAd", "adsManagerId", id). */
  public static b a(String command, String... keysAndValues) {
    b message = new b(command);
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      message.b.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return message;
  }
  
  /** Returns the command name. */
  public String a() {
    return a;
  }
  
  /** Returns the live parameter map, so changes through it change this message. */
  public Map<String, String> b() {
    return b;
  }
  
  @Override
  public String toString() {
    return a + " " + b;
  }
  
  private final String a;
  private final Map<String, String> b = new HashMap<String, String>();
}
