// Stand-in for Google Maps' Dash (play-services-maps can't run without Google Play services on this
// host): a drawn stretch of a dashed polyline, length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public Dash(float length) {
        super(false, length);
    }
}
