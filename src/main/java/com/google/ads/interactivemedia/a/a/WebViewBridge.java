/*
 * Wraps a JavaScript-enabled WebView as a two-way message channel. Outgoing messages are turned
 * into JSON and passed as a string literal to the page's receiveMessage through a javascript: URL.
 * Incoming JSON from the page's sdkBridge.sendMessage is parsed into a BridgeMessage and then
 * posted to the web view's thread for the handler. The handler can be set or replaced at any time,
 * and messages that arrive while none is set are dropped.
 */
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
public final class WebViewBridge {
  /** Handler of messages coming from the page. */
  public static interface MessageHandler {
    void onMessage(BridgeMessage message);
  }
  
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  public WebViewBridge(Context context) {
    this.webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void sendMessage(String json) {
        // JavascriptInterface calls arrive on a background thread, so parsing happens here and
        // only the handler call is posted.
        final BridgeMessage message = parseMessage(json);
        if (message != null) {
          webView.post(new Runnable() {
            @Override
            public void run() {
              // The handler is read when the post runs, not when the message arrived, so a handler
              // set in between still receives the message.
              if (messageHandler != null) {
                messageHandler.onMessage(message);
              }
            }
          });
        }
      }
    }, "sdkBridge");
  }
  
  /** Sets the handler of messages coming from the page. */
  public void setMessageHandler(MessageHandler handler) {
    this.messageHandler = handler;
  }
  
  /** Loads the SDK page. */
  public void loadPage(String url) {
    webView.loadUrl(url);
  }
  
  /** Sends a message to the page. */
  public void sendToPage(BridgeMessage message) {
    try {
      JSONObject json = new JSONObject();
      json.put("name", message.getCommand());
      // The parameters become a nested data object, e.g. an unloadAd message gives
      // {"name":"unloadAd","data":{"adsManagerId":...}}.
      json.put("data", new JSONObject(message.getParams()));
      // quote turns the whole JSON text into one JavaScript string literal, so receiveMessage
      // receives a string, and quotes inside values cannot end the call early.
      webView.loadUrl("javascript:receiveMessage(" + JSONObject.quote(json.toString()) + ")");
    } catch (JSONException e) {
      Log.w("IMASDK", "Cannot send message: " + message, e);
    }
  }
  
  /** Reads a message the page sent, or returns null when it is not one. */
  private static BridgeMessage parseMessage(String json) {
    try {
      JSONObject object = new JSONObject(json);
      BridgeMessage message = new BridgeMessage(object.getString("name"));
      JSONObject data = object.optJSONObject("data");
      if (data != null) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
          String key = keys.next();
          // Values are read with getString, which returns numbers and booleans in string form. A
          // malformed message goes to the catch, where it is logged and dropped.
          message.getParams().put(key, data.getString(key));
        }
      }
      return message;
    } catch (JSONException e) {
      Log.w("IMASDK", "Bad message from the page: " + json, e);
      return null;
    }
  }
  
  private final WebView webView;
  private MessageHandler messageHandler;
}
