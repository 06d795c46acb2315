// Stand-in for Google Maps' Polygon (play-services-maps can't run without Google Play services on
// this host): a filled outline drawn by the stand-in map view until remove(). The clickable flag is
// only recorded (there is no polygon click listener).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final PlainMapView map;
    final List<LatLng> points;
    final int strokeColor;
    final float strokeWidth;
    final int fillColor;
    final float zIndex;
    boolean clickable;

    Polygon(PlainMapView map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
