// Stand-in for Google Maps (play-services-maps) BitmapDescriptor: a marker image; nothing draws the map here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
