package com.google.ads.interactivemedia.api;

import com.google.ads.interactivemedia.a.AdServer;
import com.google.ads.interactivemedia.a.PlayerCallback;
import com.google.ads.interactivemedia.api.player.VideoAdPlayer;

public class VideoAdsManager extends AdsManager {
  VideoAdsManager(AdServer server, String adManagerId, 
      String videoUrl, String clickThru) {
    super(server, adManagerId);
    this.a = videoUrl;
    this.b = clickThru;
  }
  
  public void play(VideoAdPlayer player) {
    checkNotUnloaded();
    // A manager plays only once; a second call throws.
    if (this.c != null) {
      throw new IllegalStateException("Ad is already playing on " + 
          this.c);
    }
    this.c = player;
    d = new PlayerCallback(getServer(), 
        getAdsManagerId(), b);
    d.setAdEventListener(new AdsManager.AdEventListener() {
      @Override
      public final void onAdEvent(AdsManager.AdEvent event) {
        VideoAdsManager.this.fireAdEvent(event);
        // Completion unloads the manager, which stops the player and requests content resume.
        if (event.getEventType() == AdsManager.AdEventType.COMPLETE) {
          VideoAdsManager.this.unload();
        }
      }
    });
    
    // Content pause is announced before the player starts the ad.
    fireAdEvent(AdsManager.AdEventType.CONTENT_PAUSE_REQUESTED);
    this.c.addCallback(d);
    this.c.playAd(a);
  }
  
  @Override
  protected final void onUnload() {
    // Acts only if play was called. Otherwise unload just notifies the server.
    if (c != null) {
      c.removeCallback(d);
      c.stopAd();
      fireAdEvent(AdsManager.AdEventType.CONTENT_RESUME_REQUESTED);
    }
  }
  
  private final String a;
  private final String b;
  private VideoAdPlayer c;
  private PlayerCallback d;
}
