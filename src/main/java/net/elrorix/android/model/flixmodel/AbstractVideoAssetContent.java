/*
 * Adds a list of video assets to content items and picks trailer URLs from it. getTrailerURL
 * computes and caches a device-suited URL, resetTralerURL clears and recomputes that cache, and
 * getCastTrailerURL prefers a HIGH subtype, then a WIFI one, before falling back to the cached
 * trailer URL.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.StringHelper;

public abstract class AbstractVideoAssetContent extends ElrorixContent {
  /**
   * Field name used by Gson; the constructor also sets it directly.
   */
  @SerializedName("video_asset")
  protected List<VideoAsset> videoAssets;
  
  protected boolean can_cast = false;
  
  public AbstractVideoAssetContent(String content_id, String flx_movie_id, String name, String type,
      String rights_type, String short_name, String short_synopsis, String long_synopsis,
      List<Asset> asset_list, String delivery_format, int tomato_score, int fan_score,
      List<VideoAsset> videoAssets, CriticScoreIcon criticScoreIcon, FanScoreIcon fanScoreIcon, String nextgenManifest,
      String nextgenAppData, String nextgenPackageCPEStyleSheet,String  nextgenManifestPreview,
      String nextgenAppDataPreview, String nextgenPackageCPEStyleSheetPreview){
    super(content_id, flx_movie_id, name, type, rights_type, short_name, short_synopsis,
        long_synopsis, asset_list, delivery_format, tomato_score, fan_score,criticScoreIcon,fanScoreIcon, nextgenManifest,
        nextgenAppData, nextgenPackageCPEStyleSheet, nextgenManifestPreview,nextgenAppDataPreview,nextgenPackageCPEStyleSheetPreview);
    this.videoAssets = videoAssets;
  }
  
  /**
   * Cache for getTrailerURL, cleared only by resetTralerURL.
   */
  private String trailerURL;
  
  public void resetTralerURL(){
      trailerURL = null;
        getTrailerURL();
       }
  
  
    public String getTrailerURL() {
        // Computed lazily; once a URL is cached, later changes to videoAssets aren't seen until
        // resetTralerURL runs.
        if (StringHelper.isEmpty(trailerURL)) {
            if (videoAssets != null && videoAssets.size() > 0) {
                // The first asset is the fallback when no index passes either test below.
                trailerURL = videoAssets.get(0).getAssetURL();
                for (int cnt = 0; cnt < videoAssets.size(); cnt++) {

                    // Indexes are checked in order and the first one passing either test wins, so
                    // on a tablet a phone-type asset listed before a tablet-type one is chosen.
                    if (shouldShowHdUrl(cnt)) {
                        trailerURL = videoAssets.get(cnt).getAssetURL();
                        break;
                    } else if (videoAssets.get(cnt).isPhoneVideoType()) {
                        trailerURL = videoAssets.get(cnt).getAssetURL();
                        break;
                    }
                }
            }
        }
        return trailerURL;

    }

    private boolean shouldShowHdUrl(int cnt) {
        // Needs both a tablet device and a tablet-type asset.
        return TabletUtils
                .isTablet()
                && videoAssets.get(cnt).isTabletVideoType();
    }

    public String getCastTrailerURL() {
        String castURL = "";
        
        // A HIGH subtype returns at once; a WIFI match is kept but replaced by any later WIFI
        // entry, so [WIFI a, WIFI b] gives b.
        for ( int i = 0 ; i < videoAssets.size(); i++){
            if ( videoAssets.get(i).getSubType().equals("HIGH")){
               castURL = videoAssets.get(i).getAssetURL();
               return castURL;
            }else if ( videoAssets.get(i).getSubType().equals("WIFI")){
                castURL = videoAssets.get(i).getAssetURL() ;
            }
        }
        if ( StringHelper.isEmpty(castURL)){
            castURL =  getTrailerURL();
        }
        
        
        return castURL;
    }
  
  
  
  public List<VideoAsset> getTrailerList() {
    return videoAssets;
  }
  
  /**
   * Defaults to false; being protected and non-final, a subclass override changes what isCastable
   * reports.
   */
  protected boolean getCanCast() {
    return can_cast;
  }
  
  public boolean isCastable() {
    return getCanCast();
  }
}
