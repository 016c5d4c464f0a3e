package com.google.ads.interactivemedia.api.player;

import com.google.ads.interactivemedia.a.c;

/**
 * A player that plays an ad and tells the added callbacks of its progress.
 */
public interface VideoAdPlayer {
  void playAd(String url);
  
  void stopAd();
  
  void addCallback(c callback);
  
  void removeCallback(c callback);
}
