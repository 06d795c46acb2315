// Stand-in for Google Maps' Polyline (play-services-maps can't run without Google Play services on
// this host): a line drawn by the stand-in map view until remove(). Compared by identity.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final PlainMapView map;
    final List<LatLng> points;
    final int color;
    final float width;
    final float zIndex;
    final List<PatternItem> pattern;

    Polyline(PlainMapView map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        pattern = options.pattern == null ? null : new ArrayList<>(options.pattern);
    }

    public void remove() {
        map.remove(this);
    }
}
