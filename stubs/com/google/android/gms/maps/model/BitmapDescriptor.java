// Stand-in for the Google Maps SDK (plain stand-in, no rendering): a marker image, kept as given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in only: the drawable id it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in only: the bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
