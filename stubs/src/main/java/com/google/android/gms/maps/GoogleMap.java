// Stand-in for Google Maps' GoogleMap (play-services-maps can't draw without Google Play services on
// this host): the map handle given to OnMapReadyCallback. Markers, polylines, polygons and tile
// overlays are kept and drawn by the plain map view (PlainMapView); camera moves happen at once
// (animateCamera too) and are reported to the camera listeners with REASON_DEVELOPER_ANIMATION.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PlainMapView;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final PlainMapView view;
    private final int[] padding = new int[4];

    GoogleMap(PlainMapView view) {
        this.view = view;
    }

    public int getMapType() {
        return view.getMapType();
    }

    public void setMapType(int type) {
        view.setMapType(type);
    }

    public Marker addMarker(MarkerOptions options) {
        return view.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return view.addPolyline(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return view.addPolygon(options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return view.addTileOverlay(options);
    }

    public CameraPosition getCameraPosition() {
        return view.getCameraPosition();
    }

    public void moveCamera(CameraUpdate update) {
        view.moveCamera(update.resolve(view), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The library animates over time and reports the positions in between; this stub moves in one
     * step, so getCameraPosition called right after already returns the target.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The library's Projection is a snapshot that does not follow later camera moves, but this one
     * forwards every call to the live view, so its results follow the camera.
     */
    public Projection getProjection() {
        return new Projection(view);
    }

    /** Recorded only: the stand-in keeps the camera target at the centre of the whole view. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        view.setOnMapClickListener(listener);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        view.setOnMapLongClickListener(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        view.setOnMarkerClickListener(listener);
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        view.setOnMarkerDragListener(listener);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        view.setOnCameraMoveListener(listener);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        view.setOnCameraMoveStartedListener(listener);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }
}
