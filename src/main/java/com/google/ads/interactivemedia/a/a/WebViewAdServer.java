/*
 * Implements AdServer by exchanging BridgeMessage objects with a page running in a WebViewBridge.
 * Requests are built with device and network fields, queued, and flushed once the page sends
 * webViewLoaded; VAST events and unloads go straight to the page. Replies arrive in handleMessage,
 * which routes load results and load errors to the single load callback and play errors to the
 * callback registered for that ads manager id. The load callback must be set before the page
 * replies, and registerPlayErrorCallback and unloadAd keep the play error map in step with live
 * managers.
 */
package com.google.ads.interactivemedia.a.a;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.ads.interactivemedia.a.AdServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Ad server backed by a web view page; ad requests are queued until the page
 * reports that it has loaded.
 */
public final class WebViewAdServer implements AdServer {
  /**
   * Uses a new controller and the fixed SDK page address.
   */
  public WebViewAdServer(Context context) {
    this(context, new WebViewBridge(context), 
        "https://s0.2mdn.net/instream/html5/native/native_sdk.html");
  }
  
  private WebViewAdServer(Context context, WebViewBridge controller, 
      String baseUrl) {
    this.bridge = controller;
    this.context = context;
    // The message handler is attached before the page URL is passed on, so a webViewLoaded message
    // sent during loading has a receiver.
    controller.setMessageHandler(new WebViewBridge.MessageHandler() {
      @Override
      public final void onMessage(BridgeMessage message) {
        com.google.ads.interactivemedia.a.a.WebViewAdServer.this.handleMessage(message);
      }
    });
    controller.loadPage(baseUrl);
  }
  
  @Override
  public final void setLoadCallback(AdServer.LoadCallback loadCallback) {
    // Only one load callback is kept; a later call replaces it for every request still pending.
    this.loadCallback = loadCallback;
  }
  
  @Override
  public final void registerPlayErrorCallback(String adsManagerId, AdServer.PlayErrorCallback callback) {
    // One callback per id; registering the same id again replaces the earlier one.
    playErrorCallbacks.put(adsManagerId, callback);
  }
  
  @Override
  public final void requestAd(String userContext, Map<String, String> params) {
    // Network is sent as "android:<type>" from the active connection, or "android:0" when the
    // permission is missing or no network is active.
    String networkInfo;
    // The permission is checked first because reading the active network requires
    // ACCESS_NETWORK_STATE.
    if (context.checkCallingOrSelfPermission(
        "android.permission.ACCESS_NETWORK_STATE") != 
        PackageManager.PERMISSION_GRANTED) {
      Log.w("IMASDK", 
          "Host application doesn't have ACCESS_NETWORK_STATE permission");
      networkInfo = "android:0";
    } else {
      NetworkInfo info = ((ConnectivityManager) 
          context.getSystemService(Context.CONNECTIVITY_SERVICE)).
          getActiveNetworkInfo();
      if (info == null) {
        networkInfo = "android:0";
      } else {
        // The type is the ConnectivityManager constant, e.g. TYPE_WIFI (1) gives android:1.
        networkInfo = String.format("android:%d", info.getType());
      }
    }
    
    // env joins the OS release, the fixed string and the package name; e.g. release 4.4 and
    // package com.example.app give android4.4:0.1:com.example.app.
    BridgeMessage message = 
        BridgeMessage.create("requestAd", 
        "userContext", userContext, 
        "mimeType", "video/mp4", 
        "network", networkInfo, 
        "env", String.format("android%s:%s:%s", Build.VERSION.RELEASE, 
            "0.1", context.getPackageName()));
    // Caller parameters are put after the built-in ones, so a caller key with the same name
    // overwrites it in this map.
    Map<String, String> messageParams = message.getParams();
    messageParams.putAll(params);
    // The queue holds at most 100 messages, and add throws IllegalStateException once it is full.
    pendingMessages.add(message);
    
    // Until the page reports loaded, requests only queue; they are flushed when webViewLoaded
    // arrives.
    if (pageLoaded) {
      sendPendingMessages();
    }
  }
  
  /** Sends all queued messages to the web view. */
  private void sendPendingMessages() {
    BridgeMessage message;
    // poll returns null when the queue is empty, so this drains what is queued without blocking.
    while ((message = pendingMessages.poll()) != null) {
      // Messages go out in the order they were queued.
      bridge.sendToPage(message);
    }
  }
  
  @Override
  public final void reportVastEvent(String adsManagerId, String event) {
    // Not queued: unlike requestAd, this goes to the page at once, whether or not webViewLoaded
    // has arrived.
    bridge.sendToPage(BridgeMessage.create("vastEvent", 
        "adsManagerId", adsManagerId, "eventType", event));
  }
  
  @Override
  public final void unloadAd(String adsManagerId) {
    bridge.sendToPage(BridgeMessage.create("unloadAd", "adsManagerId", adsManagerId));
    // After this, play errors for the id are logged as coming from an unknown manager.
    playErrorCallbacks.remove(adsManagerId);
  }
  
  @Override
  public final void openUrl(String url) {
    // ACTION_VIEW lets the system pick an app that handles the URL.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    context.startActivity(intent);
  }
  
  /** Handles a message coming from the web view. */
  protected final void handleMessage(BridgeMessage message) {
    String command = message.getCommand();
    Map<String, String> params = message.getParams();
    if (command.equals("error")) {
      params = message.getParams();
      String type = (String) params.get("type");
      if (type.equals("adLoadError")) {
        // userContext ties this result back to the request that carried the same value in
        // requestAd.
        loadCallback.onAdLoadError((String) params.get("userContext"), 
            (String) params.get("code"), 
            (String) params.get("message"));
      } else if (type.equals("adPlayError")) {
        AdServer.PlayErrorCallback callback = (AdServer.PlayErrorCallback) 
            playErrorCallbacks.get(params.get("adsManagerId"));
        if (callback == null) {
          // The id was never registered or has already been unloaded.
          Log.w("IMASDK", "Error for unknown manager: " + message);
        } else {
          callback.onPlayError((String) params.get("code"), 
              (String) params.get("message"));
        }
      } else {
        Log.w("IMASDK", "Unknown error: " + message);
      }
    } else if (command.equals("log")) {
      // The page's log lines go to logcat under the IMASDK tag.
      Log.i("IMASDK", params.get("logMessage"));
    } else if (command.equals("webViewLoaded")) {
      Log.i("IMASDK", "SDK loaded");
      // Set before flushing, so later requests are sent at once instead of queued.
      pageLoaded = true;
      sendPendingMessages();
    } else if (command.equals("video")) {
      // A video message is a successful load. It carries the ads manager id that later play errors
      // and VAST events use.
      loadCallback.onAdLoaded(params.get("userContext"), 
          params.get("adsManagerId"), 
          params.get("url"), 
          params.get("clickThru"));
    } else {
      Log.w("IMASDK", "Unknown message: " + message);
    }
  }
  
  private AdServer.LoadCallback loadCallback;
  /**
   * Keyed by ads manager id; an entry lasts from registration until unloadAd.
   */
  private final Map<String, AdServer.PlayErrorCallback> playErrorCallbacks = 
      new HashMap<String, AdServer.PlayErrorCallback>();
  private final Context context;
  private final WebViewBridge bridge;
  /**
   * Set once and never cleared; it is read without locking, hence volatile.
   */
  private volatile boolean pageLoaded = false;
  
  /**
   * Holds requests made before the page is ready, in arrival order.
   */
  private final BlockingQueue<BridgeMessage> pendingMessages = 
      new ArrayBlockingQueue<BridgeMessage>(100);
}
