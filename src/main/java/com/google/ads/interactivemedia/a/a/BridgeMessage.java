/*
 * One command exchanged with the web page, with its parameters in a plain string map that callers
 * fill through create or directly.
 */
package com.google.ads.interactivemedia.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * A message between the SDK and its web view page: a command name and string parameters.
 */
public final class BridgeMessage {
  /**
   * Package-private, so code outside this package builds messages only through create.
   */
  BridgeMessage(String command) {
    this.command = command;
  }
  
  /** Builds a message from a command and key, value pairs, e.g. create("unloadAd", "adsManagerId", id). */
  public static BridgeMessage create(String command, String... keysAndValues) {
    BridgeMessage message = new BridgeMessage(command);
    // Reads the arguments in pairs. An odd trailing key with no value is ignored, and a repeated
    // key keeps its last value.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      message.params.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return message;
  }
  
  /** Returns the command name. */
  public String getCommand() {
    return command;
  }
  
  /** Returns the live parameter map, so changes through it change this message. */
  public Map<String, String> getParams() {
    return params;
  }
  
  @Override
  public String toString() {
    return command + " " + params;
  }
  
  private final String command;
  /**
   * A HashMap, so toString and any JSON built from it do not keep insertion order.
   */
  private final Map<String, String> params = new HashMap<String, String>();
}
