// Stand-in for Google Maps' Gap (play-services-maps can't run without Google Play services on this
// host): an undrawn stretch of a dashed polyline, length in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public Gap(float length) {
        super(true, length);
    }
}
