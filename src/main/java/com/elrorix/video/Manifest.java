/*
 * Holds one permission name string, nested in a permission class.
 */
package com.elrorix.video;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elrorix.video.permission.C2D_MESSAGE";
    }
}
