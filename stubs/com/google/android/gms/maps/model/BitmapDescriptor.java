// Stand-in for Google Maps (play-services-maps) BitmapDescriptor: a marker image, keeping its bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only, for tests.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
