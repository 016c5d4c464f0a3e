/*
 * Plays a loaded video ad on a supplied player and hands control back to content when the ad ends.
 * play requests a content pause, attaches a PlayerCallback whose events are passed on to
 * listeners, and starts the ad URL. A COMPLETE event unloads the manager. onUnload then detaches
 * the callback, stops the player and requests that content resume.
 */
package com.google.ads.interactivemedia.api;

import com.google.ads.interactivemedia.a.AdServer;
import com.google.ads.interactivemedia.a.PlayerCallback;
import com.google.ads.interactivemedia.api.player.VideoAdPlayer;

public class VideoAdsManager extends AdsManager {
  VideoAdsManager(AdServer server, String adManagerId, 
      String videoUrl, String clickThru) {
    super(server, adManagerId);
    this.videoUrl = videoUrl;
    this.clickThru = clickThru;
  }
  
  public void play(VideoAdPlayer player) {
    checkNotUnloaded();
    // A manager plays on at most one player, so a second play call throws here.
    if (this.player != null) {
      throw new IllegalStateException("Ad is already playing on " + 
          this.player);
    }
    this.player = player;
    playerCallback = new PlayerCallback(getServer(), 
        getAdsManagerId(), clickThru);
    playerCallback.setAdEventListener(new AdsManager.AdEventListener() {
      @Override
      public final void onAdEvent(AdsManager.AdEvent event) {
        VideoAdsManager.this.fireAdEvent(event);
        // Listeners receive COMPLETE before the unload fires CONTENT_RESUME_REQUESTED.
        if (event.getEventType() == AdsManager.AdEventType.COMPLETE) {
          VideoAdsManager.this.unload();
        }
      }
    });
    
    // Pause is requested before the callback is attached and playback starts.
    fireAdEvent(AdsManager.AdEventType.CONTENT_PAUSE_REQUESTED);
    this.player.addCallback(playerCallback);
    this.player.playAd(videoUrl);
  }
  
  @Override
  protected final void onUnload() {
    // Skipped when play was never called, so unloading an ad that never played fires no resume
    // event.
    if (player != null) {
      player.removeCallback(playerCallback);
      player.stopAd();
      fireAdEvent(AdsManager.AdEventType.CONTENT_RESUME_REQUESTED);
    }
  }
  
  private final String videoUrl;
  private final String clickThru;
  private VideoAdPlayer player;
  private PlayerCallback playerCallback;
}
