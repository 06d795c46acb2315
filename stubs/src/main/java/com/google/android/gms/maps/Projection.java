// Stand-in for Google Maps' Projection (play-services-maps can't run without Google Play services
// on this host): converts between screen pixels of the map view and LatLng for the current camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PlainMapView;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final PlainMapView view;

    Projection(PlainMapView view) {
        this.view = view;
    }

    public VisibleRegion getVisibleRegion() {
        return view.getVisibleRegion();
    }

    public Point toScreenLocation(LatLng location) {
        return view.toScreenLocation(location);
    }

    public LatLng fromScreenLocation(Point point) {
        return view.fromScreenLocation(point);
    }
}
