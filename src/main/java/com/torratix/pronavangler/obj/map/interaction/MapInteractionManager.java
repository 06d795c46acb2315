package com.torratix.pronavangler.obj.map.interaction;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.navionics.android.nms.NMSProjection;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.obj.map.layers.management.LayerManager;
import com.torratix.pronavangler.z_debug.PnaDebug;

/**
 * Sends map touches and marker events to the distance tool or the focused layer, and detects long
 * presses on the Navionics view by timer.
 */
public class MapInteractionManager implements
        View.OnTouchListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener {

    /**
     * Hold time in milliseconds before a touch counts as a long press.
     */
    public static int LONG_PRESS_TIME = 500;
    private MapFragment mapFragment; //Reference to the map fragment we're interested in
    private LayerManager mapLayerManager;

    public MapInteractionManager(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
        this.mapLayerManager = mapFragment.getMapLayerManager();
    }

    /**
     * Called when the Google map portion of the selected map layout is pressed
     * the supplied LatLang is in the coordinate system for the layer manager
     * @param latLng The LatLang data as determined in the coordinate system of the
     *               active map layer
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            mapLayerManager.getCurrentFocusLayer().onMapClick(latLng);
        }

        if (mapLayerManager.distanceToolLayerActive()){
            //If the distance tool layer is active, display the distance info window
            mapLayerManager.getDistanceToolLayer().end.getMarker().showInfoWindow();
        }
    }

    /**
     * If the map is long clicked, and there is an active focus layer, that layer will
     * have an onMapLongClickMethod it can implement to create an anchor or add a new route
     * point. Otherwise, the event is ignored
     * @param latLng The LatLng know where the long pressed was held
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            mapLayerManager.getCurrentFocusLayer().onMapLongClick(latLng);
        }
    }

    /**
     * Called when any marker is clicked on the map. The response will depend on the active layer
     * @param marker The marker that was clicked
     * @return true when the click is consumed, so the map skips its default marker behaviour
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The distance tool wins over the focus layer only for its own start and end markers.
        if (distanceToolShouldHandle(marker)){
            //Check to see that the distance tool layer is active
            return mapLayerManager.getDistanceToolLayer().onMarkerClick(marker);
        } else if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            return mapLayerManager.getCurrentFocusLayer().onMarkerClick(marker);
        }
        // Returning true with no handler consumes the click, so the map does nothing by default.
        return true;
    }

    /**
     * Called when the marker is first dragged
     * @param marker The marker that is being dragged
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        if (distanceToolShouldHandle(marker)){
            //Check to see that the distance tool layer is active
            mapLayerManager.getDistanceToolLayer().onMarkerDragStart(marker);
        } else if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            mapLayerManager.getCurrentFocusLayer().onMarkerDragStart(marker);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        if (distanceToolShouldHandle(marker)){
            //Check to see that the distance tool layer is active
            mapLayerManager.getDistanceToolLayer().onMarkerDrag(marker);
        } else if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            mapLayerManager.getCurrentFocusLayer().onMarkerDrag(marker);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (distanceToolShouldHandle(marker)){
            //Check to see that the distance tool layer is active
            mapLayerManager.getDistanceToolLayer().onMarkerDragEnd(marker);
        } else if (mapLayerManager.getCurrentFocusLayer() != null){
            //If there is a current map layer focus, pass the event along
            mapLayerManager.getCurrentFocusLayer().onMarkerDragEnd(marker);
        }
    }

    /**
     * Looks the marker up in the fragment's visible markers and compares the result with the
     * tool's start and end.
     */
    private boolean distanceToolShouldHandle(Marker marker){
        return mapLayerManager.distanceToolLayerActive() && //Check to see that the distance tool layer is active
                (mapLayerManager.getDistanceToolLayer().start.equals((mapFragment.getVisibleMarkers().get(marker))) ||
                mapLayerManager.getDistanceToolLayer().end.equals((mapFragment.getVisibleMarkers().get(marker))));
    }
    ////////////////////////////////////////////////////
    //   Navionics Data and Interaction methods    //
    ////////////////////////////////////////////////////
    final Handler _handler = new Handler();
    /**
     * Runs on the handler after the delay; it converts the touch point from screen to map
     * coordinates only if a touch was recorded.
     */
    Runnable _longPressed = new Runnable() {
        public void run() {
            PnaDebug.log_d("Navionics", "Long press complete");
            if (navionicsClickLocation != null ) {
                location = NMSProjection.fromScreenLocation(navionicsClickLocation);
                onLongClickNavionics(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    };

    private Point navionicsClickLocation;
    NMSLocationCoordinate2D location;

    public void onLongClickNavionics(LatLng latLng) {
        if (mapLayerManager.getCurrentFocusLayer() != null){
            mapLayerManager.getCurrentFocusLayer().onMapLongClick(latLng);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                PnaDebug.log_d("Navionics", "Touch down " + v.getLeft() + " " +v.getRight());
                // Stores the touch relative to the view's left and top edges, the frame used for
                // the screen-to-map conversion.
                navionicsClickLocation = new Point((int) (event.getX() - v.getLeft()), (int) (event.getY() - v.getTop()));
                _handler.postDelayed(_longPressed, LONG_PRESS_TIME);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move past 10 pixels along either axis is a drag, so the pending long press is
                // cancelled.
                if (Math.abs(navionicsClickLocation.x - (event.getX() - v.getLeft())) > 10 ||
                        Math.abs(navionicsClickLocation.y - (event.getY() - v.getTop())) > 10){
                    _handler.removeCallbacks(_longPressed);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                _handler.removeCallbacks(_longPressed);
                PnaDebug.log_d("Navionics","Canceled");
                break;
            case MotionEvent.ACTION_UP:
                PnaDebug.log_d("Navionics", "UP");
                _handler.removeCallbacks(_longPressed);
                break;
        }
        // Always returns false so the map view still gets the touch for panning and zooming.
        return false;
    }
}
