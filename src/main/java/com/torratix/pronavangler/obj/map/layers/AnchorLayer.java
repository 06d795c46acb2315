/*
 * Keeps a single anchor point for the map: in CREATE or EDIT mode the user places it with a long
 * press and drags it, saves or updates it in SqliteDB, and sends the boat to it through go(). Two
 * pieces of state work together: anchorPoint is the point the layer was built with or last saved,
 * while currentAnchorMarker holds the point actually drawn, which long presses and drags change
 * before anything is saved. Saving, updating, going, zooming and focus all read the drawn point,
 * so an anchor has to be placed before them. Opacity changes and redraws work by removing the
 * marker and adding it again with changed options.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.SpeedControlDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.marker.AnchorMarkerInfo;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.state.AnchorState;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;

/**
 * The type Anchor layer.
 */
public class AnchorLayer extends Layer {
    /**
     * The Anchor point.
     */
    public AnchorPoint anchorPoint;

    /**
     * The marker currently drawn, together with the point it shows. It is kept after clearMarkers
     * so reloadLayerOnMap can draw it again.
     */
    private AnchorMarkerInfo currentAnchorMarker;

    /**
     * Instantiates a new Anchor layer.
     */
    public AnchorLayer(){
        // A new layer starts with no anchor; one is placed later by a long press.
        this.mode = LayerMode.CREATE;
    }

    /**
     * Instantiates a new Anchor layer.
     *
     * @param mode        the mode
     * @param anchorPoint the anchor point
     */
    public AnchorLayer(LayerMode mode, AnchorPoint anchorPoint){
        this.mode = mode;
        // A null point leaves nothing to draw until a long press places one.
        super.setLayerSaveName(anchorPoint == null ? "Untitled" : anchorPoint.pointName);
        this.anchorPoint = anchorPoint;
    }

    public void setAnchorPoint(AnchorPoint point){
        this.anchorPoint = point;
    }

    @Override
    public Layer addLayerToMap(MapFragment mp) {
        super.addLayerToMap(mp);

        if(anchorPoint != null){
            addAnchorPoint(anchorPoint, R.drawable.marker_dark_anchor);
        }

        return this;
    }



    /**
     * Swaps in an already built marker instead of building one from anchorPoint: the old marker is
     * taken off the map, but the new one is not drawn here. Nothing changes when anchorPoint is
     * null.
     */
    public Layer addLayerToMap(MapFragment mp, AnchorMarkerInfo updatedPoint) {
        super.addLayerToMap(mp);

        if(anchorPoint != null){
            if(currentAnchorMarker != null){
                currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
            }
            currentAnchorMarker = updatedPoint;
        }

        return this;
    }

    /**
     * Each call builds a new marker, so the previous one is removed first; otherwise two anchors
     * would stay on the map. The marker is centred on the point and can be dragged in every mode
     * but VIEW.
     */
    private void addAnchorPoint(AnchorPoint point, int drawable){
        if(currentAnchorMarker != null){
            currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
        }

        MarkerOptions options = new MarkerOptions()
                .position(point.getLocation())
                .draggable(isInDraggableMode())
                .anchor(.5f, .5f);

        AnchorMarkerInfo info = new AnchorMarkerInfo(point,options,drawable,0);

        info.addMarkerToMap(map,visibleMarkers);
        this.currentAnchorMarker = info;
    }

    private boolean isInDraggableMode(){
        return mode != LayerMode.VIEW;
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        if(mode == LayerMode.VIEW){
            // In VIEW mode a tap moves focus to the layer that owns the tapped marker; a marker
            // no layer owns, such as the live view's, leaves the focus as it is. Returning
            // true consumes the tap, so the map's default marker-click behaviour does not run.
            Layer owner = layerManager.getMarkerOwner(visibleMarkers.get(marker));
            if(owner != null)
                mapFragment.getMapLayerManager().setCurrentFocusLayer(mapFragment,owner,false);
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Long presses place or move the anchor in CREATE and EDIT and are ignored in VIEW.
        if(mode != LayerMode.VIEW){
            AnchorPoint tmpAnchor = new AnchorPoint(latLng);

            // On the first placement anchorPoint gets its own point at the same spot; later
            // placements keep anchorPoint and give the new point its id, uuid and version, so a
            // later save or update refers to the same stored record.
            if(this.anchorPoint == null){
                this.anchorPoint = new AnchorPoint(latLng);
            }else{
                //copy over
                tmpAnchor.id = this.anchorPoint.id;
                tmpAnchor.uuid = this.anchorPoint.uuid;
                tmpAnchor.version = this.anchorPoint.version;
            }

            // The drawn point, not anchorPoint, now holds the new position until it is saved.
            addAnchorPoint(tmpAnchor,R.drawable.marker_dark_anchor);

            // A short vibration confirms the placement.
            vibrator.vibrate(50);
        }

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Writes the dropped position into both anchorPoint and the drawn marker's point, which
        // after a long press are separate objects.
        anchorPoint.lat = marker.getPosition().latitude;
        anchorPoint.lng = marker.getPosition().longitude;
        currentAnchorMarker.getMarkerPoint().setLocation(marker.getPosition());
    }

    @Override
    public void clearMarkers() {
        if(currentAnchorMarker != null){
            if(currentAnchorMarker.getMarker() != null){
                // The marker is removed from visibleMarkers before it leaves the map.
                // currentAnchorMarker is kept, so reloadLayerOnMap can draw it again.
                visibleMarkers.remove(currentAnchorMarker);
                currentAnchorMarker.getMarker().remove();
            }
        }
    }

    @Override
    public boolean saveChanges(Context context) {
        // With nothing placed there is nothing to save, so the user is told and false is returned.
        if(currentAnchorMarker == null){
            Toast.makeText(context,"You must first place an anchor point to save it",Toast.LENGTH_LONG).show();
            return false;
        }

        SqliteDB db = new SqliteDB(context);
        // The drawn point is stored under the layer's save name; a result of -1 means the insert
        // failed.
        AnchorPoint tmpAnchor = currentAnchorMarker.getMarkerPoint();
        tmpAnchor.pointName = getLayerSaveName();
        Long id = db.addAnchorPoint(tmpAnchor);
        if(id != -1){
            // After a successful insert the drawn point takes the new id and becomes anchorPoint,
            // and the layer is marked unchanged.
            tmpAnchor.id = id;
            changesMadeToLayer = false;
            anchorPoint = tmpAnchor;
            Toast.makeText(context,"Anchor Point Saved!",Toast.LENGTH_LONG).show();
            return true;
        }else{
            Toast.makeText(context,"An error occurred, please try again",Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void updateChanges(Context context) {
        SqliteDB db = new SqliteDB(context);
        // Updates the stored record from the drawn point, which carries the id and uuid copied
        // over in onMapLongClick; changesMadeToLayer is cleared only when the update succeeds.
        AnchorPoint tmpAnchor = currentAnchorMarker.getMarkerPoint();
        PnaDebug.log_d("Saving Anchor",""+tmpAnchor.uuid);
        tmpAnchor.pointName = getLayerSaveName();
        if(db.updateAnchorPoint(tmpAnchor,true)){
            changesMadeToLayer = false;
            Toast.makeText(context,"Anchor Point Updated!",Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(context,"An error occurred, please try again",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void reloadLayerOnMap(ProNavMapFragment mp) {
        // Rebuilds the marker from the kept point, for example after clearMarkers, and centres the
        // camera on it; with no marker it does nothing.
        if(currentAnchorMarker != null){
            addAnchorPoint(currentAnchorMarker.getMarkerPoint(),R.drawable.marker_dark_anchor);

            zoomToLayer();
        }
    }


    @Override
    public String layerToString() {
        switch(mode){
            case CREATE:
                return "Creating Anchor Point";
            case EDIT:
                return "Editing Anchor Point";
            case VIEW:
                return "Viewing Anchor Point";
        }

        // Any mode not listed above gives an empty string.
        return "";
    }


    /**
     * Gets current anchor point.
     *
     * @return the current anchor point
     */
    public AnchorPoint getCurrentAnchorPoint(){
        // Returns the drawn point, which after an unsaved long press differs from anchorPoint;
        // null until an anchor is placed.
        if(this.currentAnchorMarker == null){
            return null;
        }else{
            return currentAnchorMarker.getMarkerPoint();
        }
    }

    @Override
    public boolean go() {
        // The base class decides whether going is allowed; when it refuses, nothing is sent and
        // false is returned.
        if(super.go()){

            if(currentAnchorMarker == null){
                ErrorMessageDialog.newInstance("Failed to Send","Please create an anchor point first")
                        .show(mapFragment.getActivity().getFragmentManager(),"error");
            }else{
                ((ProNavAngler)mapFragment.getActivity().getApplication()).stopRouteService();

                // Any running route has already been stopped. displayRoute runs from the current
                // location to the anchor and is only set as the current route, while sendRoute
                // holds the anchor alone and is what the route service is started with.
                final Route displayRoute = new Route();
                displayRoute.routePoints = new ArrayList<>();
                displayRoute.routePoints.add(new RoutePoint(Mode.values.getCurrentLocation().lat, Mode.values.getCurrentLocation().lng));
                displayRoute.routePoints.add(new RoutePoint(currentAnchorMarker.getMarkerPoint().lat,currentAnchorMarker.getMarkerPoint().lng));

                // SphericalUtil gives metres. An anchor 25 m away is more than 10 m, so a route is
                // started after the speed dialog; one 6 m away is sent straight to the device as
                // an anchor command.
                double distance = SphericalUtil.computeDistanceBetween(displayRoute.routePoints.get(0).getLocation(),displayRoute.routePoints.get(1).getLocation());
                if(distance > 10.0){
                    final Route sendRoute = new Route();
                    sendRoute.routePoints = new ArrayList<>();
                    sendRoute.routePoints.add(new RoutePoint(currentAnchorMarker.getMarkerPoint().lat,currentAnchorMarker.getMarkerPoint().lng));

                    SpeedControlDialog.newRouteInstance(new SpeedControlDialog.OnRouteStartCallback() {
                        @Override
                        public void startRoute(byte powerLevel, boolean useSpeedControl, int endOfRouteCommand) {
                            // Both routes end with the anchor command; only sendRoute goes to the
                            // route service, and displayRoute becomes the current route.
                            ProNavAngler proNavAngler = (ProNavAngler) context.getApplicationContext();
                            displayRoute.endRouteCommand = RouteRunnerService.END_ROUTE_ANCHOR;
                            sendRoute.endRouteCommand = RouteRunnerService.END_ROUTE_ANCHOR;
                            proNavAngler.startRouteService(sendRoute,0,0,powerLevel,useSpeedControl);
                            Mode.values.setCurrentRoute(displayRoute);
                        }
                    }, Mode.values.isSpeedMode(), true).show(mapFragment.getActivity().getFragmentManager(), "Start Route");
                }else{
                    // Coordinates are narrowed to float for the device command.
                    Command.sendAnchorToDevice((float)currentAnchorMarker.getMarkerPoint().getLat(),(float)currentAnchorMarker.getMarkerPoint().getLng());
                }
            }
            // True is returned whenever the base check passes, even when only the error dialog was
            // shown.
            return true;
        }
        return false;
    }

    @Override
    public boolean canGo() {
        return true;
    }

    @Override
    public void setViewLayerFocus() {
        // Brings the marker to full opacity, then hides every action button so each mode can show
        // just its own.
        sendToForeground();
        mapFragment.hideActionButtons();

        switch(mode){
            case CREATE:
                mapFragment.setActionBarOptions(this,"Creating Anchor Point");
                break;
            case EDIT:
                // EDIT and VIEW read the name from the drawn point, so they expect a placed
                // anchor.
                mapFragment.setActionBarOptions(this,"Editing: "+getCurrentAnchorPoint().pointName);
                mapFragment.getView().findViewById(R.id.delete).setVisibility(View.VISIBLE);
                break;
            case VIEW:
                mapFragment.setActionBarOptions(this,getCurrentAnchorPoint().pointName);
                mapFragment.getView().findViewById(R.id.edit).setVisibility(View.VISIBLE);
                mapFragment.getView().findViewById(R.id.delete).setVisibility(View.VISIBLE);
                break;
            default:
                mapFragment.setActionBarToDefault();
                mapFragment.hideActionButtons();
        }
    }

    @Override
    public void zoomToLayer() {
        // Centres on the drawn anchor at zoom 15.
        map.moveCamera(currentAnchorMarker.getMarkerPoint().getLocation(),15,true);
    }

    @Override
    public double getDistanceToStart(LatLng currentLocation) {
        // Straight-line distance in metres from the given location to the drawn anchor.
        return SphericalUtil.computeDistanceBetween(currentLocation,getCurrentAnchorPoint().getLocation());
    }

    @Override
    public void sendToBackground() {
        if(currentAnchorMarker != null){
            // Options only take effect when a marker is added, so the marker is removed and
            // re-added to apply 40% opacity; sendToForeground does the same with full opacity.
            currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
            currentAnchorMarker.getMarkerOptions().alpha(.4f);
            currentAnchorMarker.addMarkerToMap(map,visibleMarkers);
        }
    }

    @Override
    public void sendToForeground() {
        if(currentAnchorMarker != null){
            currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
            currentAnchorMarker.getMarkerOptions().alpha(1f);
            currentAnchorMarker.addMarkerToMap(map,visibleMarkers);
        }
    }

    @Override
    public Layer convertLayerToMode(LayerMode mode) {
        SqliteDB db = new SqliteDB(mapFragment.getContext());
        // The new layer is loaded from the database by anchorPoint's id, so it shows the stored
        // point, not unsaved moves made on the map.
        return new AnchorLayer(mode,db.getSpot(anchorPoint.id));
    }

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo) {
        // Ownership is decided by equality with the single drawn marker.
        return currentAnchorMarker != null && currentAnchorMarker.equals(markerInfo);
    }

    @Override
    public String getLayerStateString(boolean focus){
        AnchorState anchor = new AnchorState();
        anchor.mode = this.mode;
        anchor.focus = focus;
        // The id and point are serialised only when an anchor exists; mode and focus are written
        // in every case.
        if(this.anchorPoint != null){
            anchor.id = anchorPoint.id;
            anchor.anchorPoint = this.anchorPoint;
        }

        return new Gson().toJson(anchor);
    }

    @Override
    public boolean delete() {
        // The marker leaves the map before the record is deleted, and the database is closed
        // afterwards.
        clearMarkers();
        SqliteDB db = new SqliteDB(context);
        boolean deleted = db.deleteAnchorPoint(anchorPoint);
        db.close();
        return deleted;
    }

    @Override
    public boolean isSortable() {
        return true;
    }
}
