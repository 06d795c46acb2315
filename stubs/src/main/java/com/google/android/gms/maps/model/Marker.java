// Stand-in for Google Maps' Marker (play-services-maps can't run without Google Play services on
// this host): a marker drawn by the stand-in map view; setters redraw the map, remove() takes it
// off. Compared by identity.
package com.google.android.gms.maps.model;

public final class Marker {

    private final PlainMapView map;
    LatLng position;
    BitmapDescriptor icon;
    String title;
    final boolean draggable;
    final float anchorU;
    final float anchorV;
    float rotation;
    float alpha;
    float zIndex;
    boolean infoWindowShown;

    Marker(PlainMapView map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        title = options.title;
        draggable = options.draggable;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        alpha = options.alpha;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        map.invalidate();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        map.invalidate();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        map.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        map.invalidate();
    }

    /**
     * Shows the title in a plain box above the marker until the map is tapped elsewhere.
     */
    public void showInfoWindow() {
        // Other markers keep their info windows shown here, unlike Google Maps, which shows only
        // one info window at a time.
        infoWindowShown = true;
        map.invalidate();
    }

    public void remove() {
        map.remove(this);
    }
}
