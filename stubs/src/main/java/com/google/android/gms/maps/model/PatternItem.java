// Stand-in for Google Maps' PatternItem (play-services-maps can't run without Google Play services
// on this host): one step of a polyline stroke pattern, a drawn dash or a gap, with its length in
// pixels.
package com.google.android.gms.maps.model;

public class PatternItem {

    final boolean gap;
    final float length;

    PatternItem(boolean gap, float length) {
        this.gap = gap;
        this.length = length;
    }
}
