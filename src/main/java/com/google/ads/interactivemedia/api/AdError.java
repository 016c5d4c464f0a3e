/*
 * Carries an ad failure as an exception. The server's message becomes the exception message,
 * alongside whether the failure came at load or play time and the server's numeric code.
 */
package com.google.ads.interactivemedia.api;

/** An ad load or play error; the message is the one the ad server gave. */
public class AdError extends Exception {
  public static enum AdErrorType {
    LOAD, PLAY;
  }
  
  /** The numeric error code the ad server sent. */
  public static final class AdErrorCode {
    private AdErrorCode(int code) {
      this.code = code;
    }
    
    /**
     * Each call makes a new object, and AdErrorCode does not override equals, so two codes with
     * the same number are not equal to each other.
     */
    public static AdErrorCode fromCode(int code) {
      return new AdErrorCode(code);
    }
    
    @Override
    public String toString() {
      return String.valueOf(code);
    }
    
    private final int code;
  }
  
  public AdError(AdErrorType type, AdErrorCode code, String message) {
    super(message);
    this.errorType = type;
    this.errorCode = code;
  }
  
  private final AdErrorType errorType;
  private final AdErrorCode errorCode;
}
