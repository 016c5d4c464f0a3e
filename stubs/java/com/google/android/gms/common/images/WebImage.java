// Stand-in for Google Play services' WebImage: an image URL attached to cast media metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        // A null URL is stored here and fails only later, in equals or hashCode, whereas the
        // library's constructor throws IllegalArgumentException for it.
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WebImage && mUrl.equals(((WebImage) other).mUrl);
    }

    @Override
    public int hashCode() {
        return mUrl.hashCode();
    }
}
