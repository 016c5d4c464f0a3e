// Stand-in for Google Play services' cast MediaMetadata: title and images of cast media.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final Map<String, String> mStrings = new HashMap<>();
    private final List<WebImage> mImages = new ArrayList<>();

    public void putString(String key, String value) {
        // Any key is taken, while Play services' putString throws IllegalArgumentException for a
        // null key or for a well-known key whose value is not a string.
        mStrings.put(key, value);
    }

    public String getString(String key) {
        return mStrings.get(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    public List<WebImage> getImages() {
        return mImages;
    }

    public boolean hasImages() {
        return !mImages.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaMetadata && mStrings.equals(((MediaMetadata) other).mStrings)
                && mImages.equals(((MediaMetadata) other).mImages);
    }

    @Override
    public int hashCode() {
        return mStrings.hashCode() * 31 + mImages.hashCode();
    }
}
