package com.google.ads.interactivemedia.api;

/** An ad load or play error; the message is the one the ad server gave. */
public class AdError extends Exception {
  public static enum AdErrorType {
    LOAD, PLAY;
  }
  
  /** The numeric error code the ad server sent. */
  public static final class AdErrorCode {
    private AdErrorCode(int code) {
      this.a = code;
    }
    
    public static AdErrorCode a(int code) {
      return new AdErrorCode(code);
    }
    
    @Override
    public String toString() {
      return String.valueOf(a);
    }
    
    private final int a;
  }
  
  public AdError(AdErrorType type, AdErrorCode code, String message) {
    super(message);
    this.a = type;
    this.b = code;
  }
  
  private final AdErrorType a;
  private final AdErrorCode b;
}
