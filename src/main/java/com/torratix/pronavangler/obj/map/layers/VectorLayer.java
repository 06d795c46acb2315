/*
 * Lets the user lay out one straight vector from the current location to a chosen point, draws it,
 * and can send its start and heading to the device. The vector comes either from the
 * distance-and-heading constructor or from a long press while in CREATE mode. Both paths fill
 * startPoint, endPoint and heading, and drawVector then replaces any earlier line and end marker.
 * clearMarkers moves the layer to VIEW mode, and after that long presses are ignored.
 * getLayerStateString turns the points back into a heading and distance as JSON, and go checks
 * that a vector exists before it sends anything.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.map.marker.VectorThroughMarkerInfo;
import com.torratix.pronavangler.obj.map.state.VectorState;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.point.Point;

public class VectorLayer extends Layer {

    /**
     * Both points stay null until a vector is set. drawVector and getLayerStateString test for
     * that case, so they do nothing or report no vector.
     */
    private Point startPoint;
    private Point endPoint;
    /**
     * Used as the rotation of the end marker. It is set by the constructor or recomputed on each
     * long press.
     */
    private double heading;

    /**
     * Stays null until the first drawVector. zoomToLayer, isOwnerOf and go use it being non-null
     * to mean that a vector has been drawn.
     */
    private VectorThroughMarkerInfo vectorThroughMarker;

    private PnPolyline vectorLine;

    public VectorLayer(){
        mode = LayerMode.CREATE;
    }

    /**
     * A current location fix must exist here, because its latitude and longitude are read at once.
     * The end point is projected from it by distance and heading.
     */
    public VectorLayer(double distance, double heading){
        mode = LayerMode.CREATE;
        this.heading = heading;
        startPoint = Mode.values.getCurrentLocation();
        endPoint = Calculations.calculateLatLngFromDistanceAndHeading(startPoint.getLat(), startPoint.getLng(), distance, heading);
    }

    @Override
    public Layer addLayerToMap(MapFragment fragment) {
        super.addLayerToMap(fragment);
        // A layer built with distance and heading already has both points, so it appears at once.
        // A default-built layer draws nothing until a long press.
        drawVector();
        return this;
    }

    private void drawVector(){

        if(startPoint == null || endPoint == null){
            return;
        }

        // The old marker and line are removed first, so each redraw replaces the previous vector
        // instead of stacking a new one on top.
        if(vectorThroughMarker != null)
            vectorThroughMarker.removeMarkerFromMap(visibleMarkers);

        if(vectorLine != null){
            vectorLine.remove();
        }

        // zIndex 1000 keeps the line above overlays that have a lower z-index.
        vectorLine = map.addPolyline(new PolylineOptions()
                .add(startPoint.getLocation(), endPoint.getLocation())
                .zIndex(1000)
                .width(10)
                .color(Color.parseColor("#abd037")));

        // The anchor is centred and the marker is rotated by heading, so the icon sits on the end
        // point and points along the vector.
        MarkerOptions options = new MarkerOptions()
                .position(endPoint.getLocation())
                .title(null)
                .draggable(false)
                .anchor(0.5f, 0.5f)
                .rotation((float)heading);

        vectorThroughMarker = new VectorThroughMarkerInfo(endPoint.getLocation(), options);
        vectorThroughMarker.addMarkerToMap(map, visibleMarkers);
    }

    @Override
    public void clearMarkers() {
        // The line is created in the same drawVector call as the marker, so a non-null marker
        // means the line exists too.
        if(vectorThroughMarker != null){
            vectorThroughMarker.removeMarkerFromMap(visibleMarkers);
            vectorLine.remove();
        }

        // After this the mode is no longer CREATE, so onMapLongClick stops changing the vector.
        mode = LayerMode.VIEW;
    }

    @Override
    public void reloadLayerOnMap(ProNavMapFragment fragment) {
        zoomToLayer();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Needs both a location fix and CREATE mode. Each accepted press restarts the vector at
        // the latest location and moves its end to the pressed point.
        if(Mode.values.getCurrentLocation() != null && mode == LayerMode.CREATE) {

            startPoint = Mode.values.getCurrentLocation();
            endPoint = new Point(latLng.latitude, latLng.longitude);

            if(vibrator.hasVibrator()) {
                vibrator.vibrate(25);
            }

            // The heading is recomputed from the new points so that the marker rotation matches
            // the line.
            heading = Calculations.computeHeadingBetweenPoints(startPoint.getLocation(), latLng);
            drawVector();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void zoomToLayer() {

        // Nothing is framed until a vector has been drawn; the marker and start point are still
        // null.
        if(vectorThroughMarker == null){
            return;
        }

        // The bounds span the end marker and the start point. The camera move uses a padding of
        // 60.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(vectorThroughMarker.getMarkerPoint().getLocation());
        builder.include(startPoint.getLocation());

        CameraUpdateFactory.newLatLngBounds(builder.build(), 60);

        map.moveCamera(builder.build(), 60, true);
    }

    @Override
    public void updateChanges(Context context) {

    }

    @Override
    public boolean saveChanges(Context context) {
        return false;
    }

    @Override
    public void setViewLayerFocus() {
        mapFragment.setActionBarOptions(this, "Create Vector");
        mapFragment.hideActionButtons();
    }

    @Override
    public void sendToBackground() {

    }

    @Override
    public void sendToForeground() {

    }

    @Override
    public double getDistanceToStart(LatLng myLocation) {
        // startPoint must be non-null. It is only set once a vector has been defined.
        return SphericalUtil.computeDistanceBetween(myLocation, startPoint.getLocation());
    }

    @Override
    public Layer convertLayerToMode(LayerMode layerMode) {

        // Both branches return null, so performFocusLayerModeSwap resets the action bar. Any mode
        // other than CREATE also clears the drawn vector and switches the layer to VIEW.
        if(layerMode == LayerMode.CREATE){
            return null;
        }else {
            clearMarkers();
            return null;
        }
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo) {
        // Before a vector has been drawn the marker is still null and the layer owns nothing.
        return vectorThroughMarker != null && vectorThroughMarker.equals(markerInfo);
    }

    @Override
    public String getLayerStateString(boolean hasFocus) {

        VectorState vectorState = new VectorState();
        // The saved mode is always CREATE, whatever the layer's current mode is.
        vectorState.mode = LayerMode.CREATE;

        vectorState.focus = hasFocus;
        if(endPoint == null || startPoint == null){
            vectorState.vectorHasBeenDrawn = false;
        }else{
            vectorState.vectorHasBeenDrawn = true;
            // Heading and distance are derived from the two points. The distance is measured by
            // calling getDistanceToStart with the end point, so it is the vector's own length, the
            // same pair of values the distance-and-heading constructor takes.
            vectorState.heading = Calculations.computeHeadingBetweenPoints(startPoint.getLocation(), endPoint.getLocation());
            vectorState.distance = getDistanceToStart(endPoint.getLocation());
        }

        return new Gson().toJson(vectorState);
    }

    @Override
    public String layerToString() {

        // Only CREATE gets a label. VIEW and EDIT fall through to the empty string.
        switch (mode) {
            case VIEW:

                break;
            case CREATE:

                return "Creating Vector";
            case EDIT:

                break;
        }

        return "";
    }

    @Override
    public LayerMode getMode() {
        return mode;
    }

    @Override
    public boolean canGo() {
        return true;
    }

    @Override
    public boolean go() {
        // Once the base check passes, the result is true even when only the error dialog is shown.
        if(super.go()) {
            if (startPoint != null && vectorThroughMarker != null) {

                ((ProNavAngler) mapFragment.getActivity().getApplication()).stopRouteService();

                // SphericalUtil.computeHeading returns degrees in the range -180 to 180. That
                // value goes through getHeadingTo360Range before it is sent with the start
                // location.
                Command.sendVectorToDevice(startPoint.getLocation(), ProNavOperations.getHeadingTo360Range((float) SphericalUtil.computeHeading(startPoint.getLocation(), vectorThroughMarker.getMarkerPoint().getLocation())), true);
            } else {
                ErrorMessageDialog.newInstance("Failed to Send", "Please create an vector on the map first").show(mapFragment.getActivity().getFragmentManager(), "error");
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }
}
