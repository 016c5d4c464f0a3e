/*
 * Immutable description of one asset: a type and sub type parsed from strings into enums, plus a
 * URL and a locale.
 */
package net.elrorix.android.model.flixmodel;

/**
 * Type and location of an asset.
 */
public final class Asset extends ElrorixData {
  public enum ASSET_TYPE {
    IMAGE, UNKNOWN;

    /**
     * Exact, case-sensitive match on the constant name; "image", null or any other string maps to
     * UNKNOWN.
     */
    protected static ASSET_TYPE match(String value) {
      if (IMAGE.name().equals(value)) {
        return IMAGE;
      }
      return UNKNOWN;
    }
  }

  public enum ASSET_SUB_TYPE {
    SMALL_IMAGE, MEDIUM_IMAGE, LARGE_IMAGE, THUMBNAIL_IMAGE, CAST_IMAGE, 
    ORIGINAL_IMAGE, EXTRA_LARGE_IMAGE, UNKNOWN;

    /**
     * Same rule as ASSET_TYPE.match: only the seven exact names map to themselves, and anything
     * else, including null, gives UNKNOWN.
     */
    protected static ASSET_SUB_TYPE match(String value) {
      if (SMALL_IMAGE.name().equals(value)) {
        return SMALL_IMAGE;
      } else if (MEDIUM_IMAGE.name().equals(value)) {
        return MEDIUM_IMAGE;
      } else if (LARGE_IMAGE.name().equals(value)) {
        return LARGE_IMAGE;
      } else if (CAST_IMAGE.name().equals(value)) {
        return CAST_IMAGE;
    } else if (THUMBNAIL_IMAGE.name().equals(value)) {
        return THUMBNAIL_IMAGE;
      } else if (EXTRA_LARGE_IMAGE.name().equals(value)) {
        return EXTRA_LARGE_IMAGE;
      } else if (ORIGINAL_IMAGE.name().equals(value)) {
        return ORIGINAL_IMAGE;
      }
      return UNKNOWN;
    }
  }

  // data types
  private final ASSET_TYPE asset_type;
  private final ASSET_SUB_TYPE asset_sub_type;
  private final String asset_url;
  private final String locale;

  /**
   * Unrecognised type strings don't fail but become UNKNOWN, so callers can't tell a missing sub
   * type from an unlisted one.
   */
  public Asset(String asset_type, String asset_sub_type, String asset_url, String locale) {
    super();
    this.asset_type = ASSET_TYPE.match(asset_type);
    this.asset_sub_type = ASSET_SUB_TYPE.match(asset_sub_type);
    this.asset_url = asset_url;
    this.locale = locale;
  }

  public String getAssetUrl() {
    return this.asset_url;
  }
  
  public ASSET_TYPE getAssetType() {
    return this.asset_type;
  }
  
  public ASSET_SUB_TYPE getAssetSubType() {
    return this.asset_sub_type;
  }
  
  public String getLocale() {
    return this.locale;
  }
  
  @Override
  public String toString() {
    // Prints type, sub type and URL, as in {IMAGE, SMALL_IMAGE, url}; the locale is left out.
    StringBuilder sb = new StringBuilder();

    sb.append('{');
    sb.append(this.asset_type).append(", ").append(asset_sub_type).append(", ").append(asset_url);
    sb.append('}');
    return sb.toString();
  }
}
