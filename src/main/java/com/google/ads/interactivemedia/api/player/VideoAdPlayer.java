/*
 * Contract for an ad player: callers start and stop an ad by URL and register or remove callbacks
 * that follow its progress.
 */
package com.google.ads.interactivemedia.api.player;

import com.google.ads.interactivemedia.a.PlayerCallback;

/**
 * A player that plays an ad and tells the added callbacks of its progress.
 */
public interface VideoAdPlayer {
  void playAd(String url);
  
  void stopAd();
  
  void addCallback(PlayerCallback callback);
  
  void removeCallback(PlayerCallback callback);
}
