/*
 * Places two draggable red pins and a red line between them on the map, and shows the great-circle
 * distance as the title of the end pin's info window. Either creation path first calls the base
 * addLayerToMap, which registers the layer and sets map and visibleMarkers, and then builds the
 * pins. During a drag the line is taken down at drag start, the stored pin locations and title are
 * refreshed on each drag event, and the line is redrawn at drag end. Many of the other Layer
 * operations do nothing or return false, null or 0.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.obj.map.marker.DistanceToolMarkerInfo;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.map.state.DistanceToolState;
import com.torratix.pronavangler.obj.operations.ProNavOperations;

// Layer that measures the distance between two draggable markers
public class DistanceToolLayer extends Layer {
    // For tracking current measurements
    public DistanceToolMarkerInfo end;
    public DistanceToolMarkerInfo start;
    private PnPolyline between;

    public DistanceToolLayer() {

    }

    public DistanceToolLayer(LatLng start_, LatLng end_, MapFragment fragment) {
        // This must run before the markers are built, because it sets map and visibleMarkers.
        // Calling the base method directly skips this class's override, which would place its own
        // pins.
        super.addLayerToMap(fragment);

        // Create the two markers determining the distance
        start = new DistanceToolMarkerInfo(
                new MarkerOptions().position(start_).draggable(true).anchor(.5f, .9f).zIndex(9999f),
                R.drawable.marker_red_pin);
        end = new DistanceToolMarkerInfo(
                new MarkerOptions().position(end_).draggable(true).anchor(.5f, .9f).zIndex(9999f),
                R.drawable.marker_red_pin);

        // Add them to the map, keeping track of them
        start.addMarkerToMap(map, visibleMarkers);
        end.addMarkerToMap(map, visibleMarkers);

        // The line's zIndex is 9998, just under the pins' 9999, so the pins draw on top of it.
        addBetweenPolyline(start_, end_);

        // Show the initial measurement
        showDistanceMeasurement();

        // Set the layer mode
        mode = LayerMode.UNOBTRUSIVE;
    }

    public boolean canGo(){
        return false;
    }

    public Layer convertLayerToMode(LayerMode convertTo){
        return null;
    }

    /**
     * The null checks let this run on a layer made with the empty constructor, where no pins or
     * line exist yet.
     */
    public void clearMarkers(){
        if(start != null)
            start.removeMarkerFromMap(visibleMarkers);
        if(end != null)
            end.removeMarkerFromMap(visibleMarkers);

        if (between != null) {
            between.remove();
        }
    }

    public boolean delete() {
        return false;
    }

    public double getDistanceToStart(LatLng point) {
        return 0;
    }

    /**
     * Both pins must already exist, so this needs one of the two creation paths to have run.
     */
    public String getLayerStateString(boolean focus) {
        DistanceToolState state = new DistanceToolState();
        state.end = this.end.getMarkerPoint().getLocation();
        state.start = this.start.getMarkerPoint().getLocation();
        state.focus = focus;
        state.mode = getMode();

        return new Gson().toJson(state);
    }

    public boolean go() {
        return false;
    }

    public boolean isOwnerOf(MarkerInfo markerInfo) { return false; }

    public boolean isSortable() {
        return false;
    }

    public void reloadLayerOnMap(ProNavMapFragment map) {
    }

    /**
     * Every marker click opens the end pin's window, since that window holds the measurement.
     * Returning true tells Google Maps the click was handled, so its default click behaviour is
     * skipped.
     */
    public boolean onMarkerClick(Marker marker) {
        // Just pop this up always
        end.getMarker().showInfoWindow();
        return true;
    }

    public void onMarkerDragStart(Marker marker) {
        // The line stays hidden for the whole drag and is only redrawn in onMarkerDragEnd.
        between.remove();
    }

    public void onMarkerDrag(Marker marker) {
        // The dragged Google marker is looked up in visibleMarkers and compared with each pin, so
        // only the matching pin's stored location moves.
        if (start.equals(visibleMarkers.get(marker))) {
            start.getMarkerPoint().setLocation(marker.getPosition());
        } else if (end.equals(visibleMarkers.get(marker))) {
            end.getMarkerPoint().setLocation(marker.getPosition());
        }
        showDistanceMeasurement();
    }

    public void onMarkerDragEnd(Marker marker) {
        // The line is rebuilt from the locations that onMarkerDrag kept up to date.
        addBetweenPolyline(start.getMarkerPoint().getLocation(), end.getMarkerPoint().getLocation());
    }

    public void onMapLongClick(LatLng pressPoint) {
    }

    public boolean saveChanges(Context context) {
        return false;
    }

    public void sendToBackground() {
    }

    public void sendToForeground() {
    }

    public void setViewLayerFocus() {
    }

    public void updateChanges(Context context) {
    }

    public void zoomToLayer() {
    }

    public String layerToString(){return null;}

    public LayerMode getMode() {
        return this.mode;
    }

    // Initially create the layer on the map
    public Layer addLayerToMap(MapFragment mapFragment) {
        super.addLayerToMap(mapFragment);

        // Distance Tools are specially drawn from wherever we were first standing on the map
        LatLngBounds b = map.getBounds();
        LatLng centerPoint = map.getCameraPosition().target;

        double min_lng = b.southwest.longitude;
        double max_lng = b.northeast.longitude;
        // Both pins sit at the camera's latitude: the start pin is halfway between the centre and
        // the west edge, and the end pin is halfway to the east edge. For example, a centre at -80
        // with edges at -82 and -78 gives -81 and -79.
        LatLng start = new LatLng(centerPoint.latitude, (centerPoint.longitude + min_lng) / 2.);
        LatLng end = new LatLng(centerPoint.latitude, (centerPoint.longitude + max_lng) / 2.);

        // Create markers for start and end
        this.start = new DistanceToolMarkerInfo(
                new MarkerOptions().position(start).draggable(true).anchor(.5f, .9f).zIndex(9999f),
                R.drawable.marker_red_pin);
        this.end = new DistanceToolMarkerInfo(
                new MarkerOptions().position(end).draggable(true).anchor(.5f, .9f).zIndex(9999f),
                R.drawable.marker_red_pin);

        // Add them to the map, keeping track of them
        this.start.addMarkerToMap(map, visibleMarkers);
        this.end.addMarkerToMap(map, visibleMarkers);

        addBetweenPolyline(this.start.getMarkerPoint().getLocation(), this.end.getMarkerPoint().getLocation());

        // Show the initial measurement
        showDistanceMeasurement();

        return this;
    }

    public void onMapClick(LatLng point) {
        // Clicking the map reopens the measurement window. The null check covers a layer whose
        // pins were never built.
        if (end != null)
            end.getMarker().showInfoWindow();
    }

    // Display the distance measurement
    private void showDistanceMeasurement() {
        // The result is in metres.
        double measurement = SphericalUtil.computeDistanceBetween(start.getMarkerPoint().getLocation(), end.getMarkerPoint().getLocation());

        // Under 100 m the distance shows in feet, so 50 m gives 164.042 before rounding. Up to
        // 1609.34 m (one mile) it shows in metres. Beyond that it shows in miles, so 3218.68 m
        // gives 2.0.
        if (measurement < 100) {
            end.getMarker().setTitle(ProNavOperations.round(measurement * 3.28084, 1) + " feet");
        } else if (measurement < 1609.34) {
            end.getMarker().setTitle(ProNavOperations.round(measurement, 1) + " meters");
        } else {
            end.getMarker().setTitle(ProNavOperations.round(measurement / 1609.34, 1) + " miles");
        }
        // A changed title does not redraw an open info window, so it is shown again here.
        end.getMarker().showInfoWindow();
    }

    private void addBetweenPolyline(LatLng start, LatLng end) {
        // The new line replaces the old reference in between, so any earlier line must be removed
        // first, as onMarkerDragStart does.
        between = map.addPolyline(new PolylineOptions().add(start, end).color(Color.parseColor("#c74444")).zIndex(9998));
    }

}
