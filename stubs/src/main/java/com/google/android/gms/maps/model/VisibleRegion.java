// Stand-in for Google Maps' VisibleRegion (play-services-maps can't run without Google Play services
// on this host): only the bounding box of what the map view shows.
package com.google.android.gms.maps.model;

/**
 * Only the bounds; Google Maps' VisibleRegion also has four corner points.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
