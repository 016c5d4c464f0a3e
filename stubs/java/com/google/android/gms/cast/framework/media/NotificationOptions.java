// Stand-in for Google Play services' NotificationOptions: the stand-in posts no media notification.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    public static final class Builder {
        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
