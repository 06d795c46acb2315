/*
 * Shows the boat's live position on the map; the layer cannot be edited, saved, navigated to or
 * sorted. Each updateCurrentLocation call picks an icon from the provider and speed and hands it
 * to updateMarker, which creates the position marker on the first call and moves and rotates it
 * afterwards. While Mode.values.useDeviceLocation() is true and the map type allows it, a
 * motor-heading arrow is also kept and, for a moving boat, a dashed line along the GPS heading;
 * when it is false both are removed. Marker and line state lives in three fields, and clearMarkers
 * drops them.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.map.marker.LocationMarkerInfo;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.point.Point;

import java.util.Arrays;
import java.util.List;

/**
 * The type Current location layer.
 */
public class CurrentLocationLayer extends Layer {
    /**
     * Used for the label and by getGpsProvider; updateCurrentLocation goes by its own provider
     * argument instead.
     */
    private int gpsProvider;
    /**
     * The position marker; null until the first update and again after clearMarkers.
     */
    private LocationMarkerInfo currentLocationMarker;
    /**
     * Arrow for the heading passed to updateCurrentLocation, kept only while the device location
     * is in use.
     */
    private LocationMarkerInfo currentMotorHeading;
    /**
     * Dashed line drawn from the current location along the GPS heading.
     */
    private PnPolyline gpsLine;

    /**
     * The constant PROVIDER_PNA_GPS.
     */
    public static final int PROVIDER_PNA_GPS = 0;
    /**
     * The constant PROVIDER_PHONE_GPS.
     */
    public static final int PROVIDER_PHONE_GPS = 1;

    /**
     * Instantiates a new Current location layer.
     *
     * @param provider the provider
     */
    public CurrentLocationLayer(int provider){
        // UNOBTRUSIVE mode: the layer has no editing or saving of its own.
        this.mode = LayerMode.UNOBTRUSIVE;
        this.gpsProvider = provider;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }
    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns false, so this layer does not claim the tap.
        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void clearMarkers() {
        // Unlike the anchor layer, the marker fields are set to null, so the next update builds
        // fresh markers.
        if(gpsLine != null){
            gpsLine.remove();
        }
        if(currentLocationMarker != null){
            if(currentLocationMarker.getMarker() != null){
                visibleMarkers.remove(currentLocationMarker);
                currentLocationMarker.getMarker().remove();
                currentLocationMarker = null;
            }
        }
        if(currentMotorHeading != null){
            if(currentMotorHeading.getMarker() != null){
                visibleMarkers.remove(currentMotorHeading);
                currentMotorHeading.getMarker().remove();
                currentMotorHeading = null;
            }
        }
    }


    @Override
    public boolean saveChanges(Context context) {
        //not saveable
        return false;
    }

    @Override
    public void updateChanges(Context context) {
        //cannot be updated
    }

    @Override
    public void reloadLayerOnMap(ProNavMapFragment mp) {

    }

    /**
     * Location available boolean.
     *
     * @return the boolean
     */
    public boolean locationAvailable(){
        // True once an update has drawn the position marker.
        return currentLocationMarker != null && currentLocationMarker.getMarker() != null;
    }

    /**
     * Gets location.
     *
     * @return the location
     */
    public LatLng getLocation(){
        if(this.locationAvailable()){
            return this.currentLocationMarker.getMarker().getPosition();
        }else{
            // (0,0) is returned when there is no fix, so callers check locationAvailable to tell
            // it from a real position.
            return new LatLng(0,0);
        }
    }

    @Override
    public String layerToString() {
        // Any other provider gives an empty label.
        switch(gpsProvider){
            case PROVIDER_PNA_GPS:
                return "ProNav Angler GPS";
            case PROVIDER_PHONE_GPS:
                return "Phone GPS";
        }

        return "";
    }

    @Override
    public LayerMode getMode() {
        return mode;
    }

    @Override
    public boolean go() {
        // The live position cannot be navigated to.
        return false;
    }

    @Override
    public boolean canGo() {
        return false;
    }

    @Override
    public void setViewLayerFocus() {

    }

    /**
     * Gets gps provider.
     *
     * @return the gps provider
     */
    public int getGpsProvider(){
        return gpsProvider;
    }

    /**
     * Update current location.
     *
     * @param location    the location
     * @param heading     the heading
     * @param cameraAngle the camera angle
     * @param provider    the provider
     * @param speed       the speed
     */
    public void updateCurrentLocation(Point location, float heading, float cameraAngle, int provider, double speed){

        // Heading relative to the camera; for example, a heading of 90 with the camera at 30 gives
        // 60. It turns only the motor arrow.
        float adjustedBearing = heading - cameraAngle;

        switch(provider){
            case PROVIDER_PHONE_GPS:
                // Phone fixes are drawn only while the device location is not in use, so for them
                // updateMarker removes the arrow and heading line.
                if(!Mode.values.useDeviceLocation()) {
                    updateMarker(location,adjustedBearing,R.drawable.marker_diamond);
                }
                break;
            case PROVIDER_PNA_GPS:
                // Below 0.50 the still-boat icon is used, otherwise the moving-boat icon, which
                // also brings the heading line.
                if(speed < .50){
                    updateMarker(location,adjustedBearing,R.drawable.still_boat);
                }else{
                    updateMarker(location,adjustedBearing,R.drawable.boat);
                }
                break;
        }

    }


    private void addGPSHeading(int heading){
        Point from = Mode.values.getCurrentLocation();
        // With no visible bounds no line is drawn and any earlier line stays.
        LatLngBounds bounds = map.getBounds();
        if(bounds != null){
            LatLng northEast = new LatLng(bounds.northeast.latitude,bounds.northeast.longitude);
            // The length is four times the distance from the camera target to the north-east
            // corner, so the line runs past the screen edge at any zoom; for example, 2 km to the
            // corner gives an 8 km line.
            double distance = SphericalUtil.computeDistanceBetween(map.getTarget(),northEast) * 4;
            Point to = Calculations.calculateLatLngFromDistanceAndHeading(from.getLat(), from.getLng(), distance, heading);

            // Each call replaces the previous line rather than adding another.
            if (gpsLine != null) {
                gpsLine.remove();
            }
            List<PatternItem> pattern = Arrays.asList(new Dash(30), new Gap(30));
            // zIndex -999 keeps the line under the markers, which use 999.
            gpsLine = map.addPolyline(new PolylineOptions().add(from.getLocation(), to.getLocation()).width(10).pattern(pattern).zIndex(-999).color(Color.argb(210, 92, 87, 83)));
        }
    }

    private void updateMarker(Point point, float bearing, int drawable){
        // With the device location in use, the arrow and line are drawn unless the map is of the
        // type checked below; with it off, both are removed.
        if(Mode.values.useDeviceLocation()){
            if(map.getMapType() != ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                int gpsHeading = Mode.values.getCurrentGPSHeading();
                // The line follows only the moving-boat icon; any other icon removes it.
                if (drawable == R.drawable.boat) {
                    addGPSHeading(gpsHeading);
                } else {
                    if (gpsLine != null) {
                        gpsLine.remove();
                    }
                }

                // The arrow is created once, then turned and moved in place on later updates.
                if (currentMotorHeading == null) {
                    //bearing is already relative to the camera, so the arrow turns with the map
                    MarkerOptions marker = new MarkerOptions()
                            .position(point.getLocation())
                            .rotation(bearing)
                            .draggable(false)
                            .zIndex(999)
                            .anchor(.3f, 1.2f);

                    currentMotorHeading = new LocationMarkerInfo(point, marker, R.drawable.motor_arrow);
                    currentMotorHeading.addMarkerToMap(map,visibleMarkers);

                } else {
                    currentMotorHeading.getMarker().setIcon(R.drawable.motor_arrow, bearing);
                    currentMotorHeading.getMarker().setPosition(point.getLocation());
                }
            }
        }else{
            // The arrow field is set to null so the arrow is rebuilt if the device location comes
            // back into use.
            if(currentMotorHeading != null && currentMotorHeading.getMarker() != null){
                visibleMarkers.remove(currentMotorHeading);
                currentMotorHeading.getMarker().remove();
                currentMotorHeading = null;
            }

            if(gpsLine != null){
                gpsLine.remove();
            }
        }

        //rotate by the GPS heading relative to the camera's bearing, so it turns with the map
        if(currentLocationMarker == null){
            MarkerOptions marker = new MarkerOptions()
                    .position(point.getLocation())
                    .rotation(Mode.values.getCurrentGPSHeading()-map.getCameraPosition().bearing)
                    .draggable(false)
                    .zIndex(999)
                    .anchor(.5f,.5f);

            currentLocationMarker = new LocationMarkerInfo(point,marker,drawable);
            currentLocationMarker.addMarkerToMap(map,visibleMarkers);

        }else{
            // Later updates reset the icon, which can switch between the still and moving boat,
            // along with its rotation, then move the marker.
            currentLocationMarker.getMarker().setIcon(drawable,Mode.values.getCurrentGPSHeading()-map.getCameraPosition().bearing);
            currentLocationMarker.getMarker().setPosition(point.getLocation());
        }
    }

    @Override
    public void zoomToLayer() {
        // Zooming before the first update has nothing to centre on, so it does nothing.
        if(locationAvailable()){
            map.moveCamera(getLocation(),15,true);
        }
    }

    @Override
    public double getDistanceToStart(LatLng currentLocation) {
        // -1 means there is no location yet.
        if(locationAvailable()){
            return SphericalUtil.computeDistanceBetween(currentLocation,getLocation());
        }else{
            return -1;
        }
    }

    @Override
    public void sendToBackground() {
        //currently does nothing
    }

    @Override
    public void sendToForeground() {
        //currently does nothing
    }

    @Override
    public Layer convertLayerToMode(LayerMode mode) {
        //unsupported
        return null;
    }

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo) {
        // Only the position marker counts; the motor arrow is not claimed by this layer.
        return currentLocationMarker != null && currentLocationMarker.equals(markerInfo);
    }

    @Override
    public String getLayerStateString(boolean focus){
        //unsupported
        return null;
    }

    @Override
    public boolean delete() {
        //no action
        return false;
    }

    @Override
    public boolean isSortable() {
        //not supported
        return false;
    }
}
