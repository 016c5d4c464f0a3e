/*
 * Wraps one image URL string, set once in the constructor and exposed read-only.
 */
package net.elrorix.android.model.flixmodel;

public class PicassoBadUrl  extends ElrorixData {
 
    private final String imageUrl;; 
    
    public PicassoBadUrl(String url){
        this.imageUrl = url;
    }
 
    public String getImageUrl() {
        return imageUrl;
    }
    
    
}
