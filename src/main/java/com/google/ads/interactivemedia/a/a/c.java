package com.google.ads.interactivemedia.a.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Web view that holds the SDK page. Messages go to the page as JSON through its receiveMessage
 * function, and the page sends its own through the sdkBridge object; those reach the handler on
 * the UI thread.
 */
public final class c {
  /** Handler of messages coming from the page. */
  public static interface a {
    void a(BridgeMessage message);
  }
  
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  public c(Context context) {
    this.b = new WebView(context);
    b.getSettings().setJavaScriptEnabled(true);
    b.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void sendMessage(String json) {
        final BridgeMessage message = b(json);
        if (message != null) {
          b.post(new Runnable() {
            @Override
            public void run() {
              if (c != null) {
                c.a(message);
              }
            }
          });
        }
      }
    }, "sdkBridge");
  }
  
  /** Sets the handler of messages coming from the page. */
  public void a(a handler) {
    this.c = handler;
  }
  
  /** Loads the SDK page. */
  public void a(String url) {
    b.loadUrl(url);
  }
  
  /** Sends a message to the page. */
  public void a(BridgeMessage message) {
    try {
      JSONObject json = new JSONObject();
      json.put("name", message.getCommand());
      json.put("data", new JSONObject(message.getParams()));
      b.loadUrl("javascript:receiveMessage(" + JSONObject.quote(json.toString()) + ")");
    } catch (JSONException e) {
      Log.w("IMASDK", "Cannot send message: " + message, e);
    }
  }
  
  /** Reads a message the page sent, or returns null when it is not one. */
  private static BridgeMessage b(String json) {
    try {
      JSONObject object = new JSONObject(json);
      BridgeMessage message = new BridgeMessage(object.getString("name"));
      JSONObject data = object.optJSONObject("data");
      if (data != null) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
          String key = keys.next();
          message.getParams().put(key, data.getString(key));
        }
      }
      return message;
    } catch (JSONException e) {
      Log.w("IMASDK", "Bad message from the page: " + json, e);
      return null;
    }
  }
  
  private final WebView b;
  private a c;
}
