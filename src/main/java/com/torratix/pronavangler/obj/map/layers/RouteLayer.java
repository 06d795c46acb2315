package com.torratix.pronavangler.obj.map.layers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.dialog.ListDialog;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.SpeedControlDialog;
import com.torratix.pronavangler.dialog.map_functions.RoutePointDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.list.RouteList;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnMarker;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.map.marker.RouteMarkerInfo;
import com.torratix.pronavangler.obj.map.state.RouteState;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.Collections;

public class RouteLayer extends Layer {
    public Route route; //Route Database row, once saved

    public int startPoint;
    public int endPoint;

    //Navi specific
    public int currentSelectedMarkerIndex;
    public boolean currentMarkerIsHardSelected;

    //Route marker and polyline holder
    private RouteList<RouteMarkerInfo> currentRouteMarkers = new RouteList<>();
    private ArrayList<PnPolyline> currentRoutePolylines = new ArrayList<>();

    private static final int POLYLINE_SEMI_TRANSPARENT_ALPHA = 50; //0-255, 255 being fully opaque

    /**
     * Default Constructor, used when creating a new route
     */
    public RouteLayer() {
        startPoint = 0;
        mode = LayerMode.CREATE;
        route = new Route(); //Create an empty database route
        // endPoint is -1 while the route has no points, so an empty window makes every index fall
        // outside it.
        endPoint = -1; //Will be set to the last point of the array as points are added

        //Navi Fields
        currentSelectedMarkerIndex = 0;
        currentMarkerIsHardSelected = false;
   }

    /**
     * Main Constructor, used when editing or viewing a route
     * @param mode  Whether the route is being edited or viewed
     * @param route The route that will be editing or viewed
     */
    public RouteLayer(LayerMode mode, Route route) {
        this.mode = mode;
        this.route = route;
        startPoint = 0;
        // An empty route gives endPoint -1, the same as a new route.
        endPoint = route.routePoints.size()-1;
        super.setLayerSaveName(route.routeName); //Will be used as the route name and displayed in related markerInfoViews
   }

    /**Render methods*/
/******************************************************************************************************************************************************************************************************/

    @Override
    public Layer addLayerToMap(MapFragment fragment) {
        super.addLayerToMap(fragment); //Super.addLayer to give the marker and polyline collects a value
        loadMapPoints(route.routePoints); //Add the marker points and polylines to the map
        return this;
    }


    public void setRoute(Route route){
        this.route = route;
    }

    /*Reverses the order of the route points, mirroring the start and end points*/
    public void reverseRoute() {
        // With fewer than two points there is nothing to mirror, so the window and the markers
        // stay as they are.
        if (route.routePoints == null || route.routePoints.size() < 2) return; //A route must have at least 2 points

        // The points list is reversed before the markers are cleared and rebuilt, so the rebuilt
        // markers follow the new order.
        Collections.reverse(route.routePoints); //Reverse the markers in the array
        clearMarkers(); //Clean up current markers
        int temp = startPoint;

        // Reversal mirrors the trimmed window: with 6 points, startPoint 1 and endPoint 3 become
        // startPoint 2 and endPoint 4. The old startPoint is held in temp because startPoint is
        // overwritten before endPoint is computed from it.
        startPoint = (route.routePoints.size() - 1) - endPoint;
        endPoint = (route.routePoints.size() - 1) - temp;

        loadMapPoints(route.routePoints); //Rebuild markers

        //Restore the selection style unless the route is only being viewed
        if (mode != LayerMode.VIEW) {
            //Navi Selection
            setSelectedMarkerStyle();
        }
    }

    /**
     * Adds the given routePointArray to the map. With specially designed RouteStyle markers
     *
     * @param routePointList A list of any route markers to be added to the map, default is the route markers from the database.
     */
    private void loadMapPoints(ArrayList<RoutePoint> routePointList) {
        if (routePointList == null) return; //If empty, get out safely

        /*Gather the properties of the routePoint and add the marker calculation*/
        for(int i = 0; i < routePointList.size(); i ++) {
            //if statements so each point is added to the Layer holder
             if (i < startPoint || i > endPoint){
                 //Portion of the route that was trimmed off, still need to add these points so it can be changed later on
                 RouteMarkerInfo pnMarker = addMarker(routePointList.get(i), R.drawable.marker_dark);
                 // Trimmed markers are faded to 0.4 alpha. Other code treats an alpha below 1 on
                 // the first marker as meaning the route start is trimmed.
                 pnMarker.getMarker().setAlpha(.4f);
            }else if(i == startPoint) {
                //Start Point, green
                addMarker(routePointList.get(i), R.drawable.marker_start);
            }else if(i == endPoint) {
                //END Point, Red
                addMarker(routePointList.get(i), R.drawable.marker_finish);
            } else {
                //Middle
                addMarker(routePointList.get(i), R.drawable.marker_dark);
            }
        }

        /*Now that the markerPoints have been added, go ahead and add the polylines*/
        for (int i = 1; i < routePointList.size(); i++) {
            // Segment i joins point i-1 to point i. It is drawn at full strength only when both
            // ends lie in the window, for example startPoint 1 and endPoint 3 give full segments 2
            // and 3.
            if(i > startPoint && i <= endPoint){ //These polylines dont need to be darkened, they are part of the route
                addPolyline(routePointList.get(i-1), routePointList.get(i), 255);
            }else {
                //This polyline needs to be darkened to symbolize it wont be used in the trip
                addPolyline(routePointList.get(i-1), routePointList.get(i), POLYLINE_SEMI_TRANSPARENT_ALPHA);
            }
        }

    }

    /**
     *
     * @param alpha     The transparency level of the darkened ProNavPolylines;
     *
     *                  Needed if the start point has changed and a rebuild
     *                  of the routePoint line needs to occur
     */
    private void reloadMapPolylines(int alpha){
        /*clean up*/
        clearAllPolylines();

        /*Now that the markerPoints have been added, go ahead and add the polylines*/
        addAllPolylines(alpha);
    }

    /*Create methods*/
    /***********************************************************************************************************************************************************************************************************/

    /**
     * Adds a marker to the end of currentRouteMarkers.
     * This is specifically used to create or add to an existing route
     * @param routePoint The component of the marker (position, region, etc..)
     */
    private void addRouteMarkerToEndOfRoute(RoutePoint routePoint) {
        //Setup routePoints array if user is creating route
        if (route.routePoints == null) route.routePoints = new ArrayList<>();

            // The previous selection index is kept before the add so its marker can be set back to
            // its normal icon afterwards.
            int markerIndex = currentSelectedMarkerIndex; //The current selected marker index before there is a addition

            //Add the routePoint to the routePoints array
            //This is what saves the route
            route.routePoints.add(routePoint);

            // The first point gets the start icon and the second the finish icon. After that, the
            // old last point turns dark and the new point takes the finish icon, so only the tail
            // carries the finish icon.
            if(currentRouteMarkers.size() == 0){
                //Add the route to the map with a special start/finish marker
                addMarker(routePoint, R.drawable.marker_start);
            } else if(currentRouteMarkers.size() == 1) {
                //Add the route to the map with a special map-style marker
                addMarker(routePoint, R.drawable.marker_finish);
            } else {
                //Reset the icon of the last point back to normal, and add the new marker
                currentRouteMarkers.get(currentRouteMarkers.size() - 1).getMarker().setIcon(R.drawable.marker_dark, 0.0F);
                addMarker(routePoint, R.drawable.marker_finish);
            }

        //Vibrate to indicate that the marker has been added sucessfully to the route
        vibrator.vibrate(50);

        //Add the polyline if it is necessary. A point has already been added to the route (minimum route point is 2)
        if (currentRouteMarkers.size() > 1) {
            //Gimmick: if one end of the markerPoint point has been trimmed off the new polyline will blend better
            int alpha;
            // If the first marker is faded, the start has been trimmed, so the new segment is
            // drawn dull to match the faded segments.
            if(currentRouteMarkers.get(0).getMarkerOptions().getAlpha() < 1.0f){
                alpha = POLYLINE_SEMI_TRANSPARENT_ALPHA; //Dull Polyline
            } else {
                alpha = 255; //Normal polyline
            }
            Point lastPoint = currentRouteMarkers.get(currentRouteMarkers.size() - 2).getMarkerPoint();
            Point nextPoint = currentRouteMarkers.get(currentRouteMarkers.size() - 1).getMarkerPoint();
            addPolyline(lastPoint, nextPoint, alpha);
        }

        //If the end of the route has been trimmed, extend the endPoint to the new marker
        //and reload all the points so the route is drawn again
        if(endPoint < currentRouteMarkers.size()-2){
            endPoint = currentRouteMarkers.size()-1;
            clearMarkers(); //Delete all current markers
            loadMapPoints(route.routePoints); //Load all new points
        }
            // After an append, endPoint always points at the new last marker, whether or not the
            // window was stretched above.
            endPoint = currentRouteMarkers.size() - 1;
        /******************************************************************************************
         *                                                                                        *
         * NAVIONICS FEATURE                                                                      *
         * ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ *
         *                                                                                        *
         ******************************************************************************************/
        //Navi Selection
        if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS && mode != LayerMode.VIEW) {
            // In Navionics mode the new point becomes the soft selection. The old selection is
            // restored using the index saved before the add.
            currentSelectedMarkerIndex = currentRouteMarkers.size() - 1; //Set the currently selected to the last point
            setRouteMarkerToNormal(markerIndex); //Reset the previously selected marker
            setSelectedMarkerStyle(); // Set the style of the marker
        }
        changesMadeToLayer = true;
    }

    /**
     *
     * @param routePoint    The holder for all the properties of the marker
     * @return              The routeMarkerInfo built
     */
    private RouteMarkerInfo addMarker(RoutePoint routePoint, int markerResourceId){
        // Markers can be dragged in every mode except VIEW. This is read when the marker is
        // created, so a mode change only takes effect after the markers are rebuilt.
        MarkerOptions markerOptions = new MarkerOptions().position(routePoint.getLocation()).draggable(isInDraggableMode()).anchor(0.5f,0.5f); //Set up the properties of the marker
        RouteMarkerInfo routeMarkerInfo = new RouteMarkerInfo(routePoint, markerOptions, markerResourceId); //Builds the custom holder for the marker
        routeMarkerInfo.addMarkerToMap(map, visibleMarkers); //Add the marker to the map and as an entry in visibleMarkers map
        // A z-index of 99 keeps route markers above markers from other layers. Faded markers are
        // moved to -99 elsewhere.
        routeMarkerInfo.getMarker().setZIndex(99); //Route markers should always be on top of markers from other layers

        PnaDebug.log_d("google_map", "Map Ref on Add " + map);
        /*Add the marker to the markerInfoArray*/
        //Make sure the marker is added into the route marker array
        currentRouteMarkers.add(routeMarkerInfo);
        changesMadeToLayer = true;

        return routeMarkerInfo;
    }

    /**
     * Adds routeMarkerInfo polylines to the map between each connecting point.
     *
     * @param polylineAlpha  Transparency of the polyline
     */
    private void addAllPolylines(int polylineAlpha) {
        //Draw each route, routePoint indicator on the map
        for (int i = 1; i < currentRouteMarkers.size(); i++) {
            addPolyline(currentRouteMarkers.get(i-1).getMarkerPoint(), currentRouteMarkers.get(i).getMarkerPoint(), polylineAlpha);
        }
    }

    /**
     * All polyline objects in this object will be cleared from
     * the map and also removed from array ref
     */
    private void clearAllPolylines() {
        // Each line is removed from the map before the list is emptied. Clearing the list alone
        // would leave the lines drawn with no reference to them.
        for (PnPolyline pnPolyline : currentRoutePolylines) {
            pnPolyline.remove();
        }
        currentRoutePolylines.clear();
    }

    /**
     * @param start  The original starting point of the polyline
     * @param end    The new ending point of the polyline
     * @param alpha  Transparent level of the line (255 is not transparent)
     *
     *               Adds a PolyLine to the marker and also adds it to the holder
     */
    private void addPolyline(Point start, Point end, int alpha) {

        //Display options
        PolylineOptions polylineBuilder = new PolylineOptions();
        polylineBuilder.add(start.getLocation(), end.getLocation());
        polylineBuilder.zIndex(1000);
        polylineBuilder.width(5F);

        //Color stuff
        int rg = 80;
        polylineBuilder.color(Color.argb(alpha, rg, rg, rg));

        //Darkened polylines get a negative z index on the options
        if (alpha == POLYLINE_SEMI_TRANSPARENT_ALPHA) {
            polylineBuilder.zIndex(-99);
        }else {
            polylineBuilder.zIndex(500);
        }

        /*Adds polyline to the map and the holder as well*/
        currentRoutePolylines.add(map.addPolyline(polylineBuilder));
    }
    /**
     * Return an array list of the LatLong. A format GoogleMap supports
     */
    private Iterable<LatLng> getRouteLatLng() {

        //Latitude and longitude of routePoints array
        ArrayList<LatLng> polyline = new ArrayList<>();

        //Gather all latLong from all routeMarkers
        for (RouteMarkerInfo markerInfo:currentRouteMarkers) {
            polyline.add(markerInfo.getMarker().getPosition());
        }

        return polyline; //Return as normal order array
    }

    /*Navigation Edit Methods*/
    /**********************************************************************************************************************************************************************************************************/
    /**
     * addMarker must know if markers are moveable or not
     * @return  if the markers are draggable
     */
    private boolean isInDraggableMode(){
        if(mode == LayerMode.VIEW){
            return false;
        }else {
            return true;
        }
    }

    /*Update and saveChanges methods*/
    /**********************************************************************************************************************************************************************************************************/
    /**
     * Removes polylines and markers from the map
     */
    @Override
    public void clearMarkers(){
        // Map objects are removed before the lists are cleared, because removal works through the
        // entries in those lists.
        releaseObjectsFromMap(); //Release all objects from their map and the holders
        currentRoutePolylines.clear(); //Clear the arraylist ref
        currentRouteMarkers.clear(); //Clear the arraylist ref
        changesMadeToLayer = true;
    }

    /**
     * Removes ProNavPolylines and LayerMarkers from the map
     */
    private void releaseObjectsFromMap(){
        for (RouteMarkerInfo markerInfo:currentRouteMarkers) {
            markerInfo.removeMarkerFromMap(visibleMarkers);
        }

        for (PnPolyline polyline: currentRoutePolylines) {
            polyline.remove();
        }
    }

    /*Removes hidden route points from array*/
    private void trimUnusedRoutePoints(){
        //Clean up currentRouteMarkers and its holder array
        for (int i = route.routePoints.size()-1; i >= 0; i--) {
            if(i > endPoint || i < startPoint){
                route.routePoints.remove(i);
            }
        }
        // After trimming, the window covers every remaining point. The trim runs before save or
        // update, which write currentRouteMarkers, so that list must be rebuilt first.
        startPoint = 0;
        endPoint = route.routePoints.size()-1;
        clearMarkers(); //Delete all current markers
        loadMapPoints(route.routePoints); //Load all new points
    }

    /**
     * Saves this Layer as a new route in the database
     * @param context   The context to use for data storage
     */
    @Override
    public boolean saveChanges(Context context) {
        //Make sure there are enough points to create a route
        if(route.routePoints == null || route.routePoints.size() < 2) {
            Toast.makeText(context, "A route must have at least 2 points to be saved", Toast.LENGTH_LONG).show();
            return false;
        }

        //Create the route in the database, based on how many points are highlighted
        route.routeName = getLayerSaveName(); //The name of the route stored in the database

        //Open/close/create database
        SqliteDB db = new SqliteDB(context);
        //Change changes from a map to a currentRouteMarkers (Markerinfo) then it can used back in the database table
            trimUnusedRoutePoints();
          // A return of -1 means the insert did not produce a row. In that case changesMadeToLayer
          // and route are left unchanged and false is returned.
          long routeId = db.addRoute(route, currentRouteMarkers.getRoutePointList()); //Create the new route in the table using the marker positions
          if(routeId != -1){
              changesMadeToLayer = false; //Route has been updated, so nothing can be transacted between it and db
              // The route is reloaded from the database so that route.id and the other fields
              // match the stored row.
              route = db.getRouteById(routeId);
          }
        return routeId != -1;
    }

    /**
     * Updates this route in the database
     * @param context   The context to use for data storage
     */
    @Override
    public void updateChanges(Context context) {

        SqliteDB db = new SqliteDB(context);
        trimUnusedRoutePoints();
        //The MarkerInfoArray should now be holding all points refs that are to be used
        //The route table and routePoints table can now be saved
        route.routeName = getLayerSaveName(); //The name of the route stored in the User Input
        String result;
        // The third argument passed to updateRoute is always true here.
        if(db.updateRoute(route, currentRouteMarkers.getRoutePointList(), true) ){
            changesMadeToLayer = false;
            result = "Route Updated!";
        }else
            result = "An error occurred, please try again";
        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the route on the given map
     *
     * @param map   The map used for the markers, and polylines
     */
    @Override
    public void reloadLayerOnMap(ProNavMapFragment map) {
        // The new map is assigned before the rebuild so that the markers are created on it rather
        // than on the old map.
        this.map = map;
        clearMarkers(); //Release from map and clear data structure
        loadMapPoints(route.routePoints); //Rebuild everything
    }

    private void redrawMarkers(){

        /*make sure it exists*/
        if(currentRoutePolylines != null) {
            // Only the list references are cleared here. The polylines themselves are expected to
            // have been removed already by releaseObjectsFromMap in sendToBackground.
            currentRoutePolylines.clear();
        }

        for (RouteMarkerInfo markerInfo :currentRouteMarkers) {
            markerInfo.addMarkerToMap(map, visibleMarkers); //Add each route marker to the map
            //Z Indexes
            if(markerInfo.getMarkerOptions().getAlpha() < 1){
                markerInfo.getMarker().setZIndex(-99); //Faded route markers go below markers from other layers
            }else {
                markerInfo.getMarker().setZIndex(99); //Route markers should always be on top of markers from other layers
            }
        }

        int alpha;
        // When the first marker is faded, as after sendToBackground, every segment is drawn dull.
        // The size check protects an empty route from get(0).
        if(currentRouteMarkers.size() > 0 && currentRouteMarkers.get(0).getMarkerOptions().getAlpha() < 1.0f){
            alpha = POLYLINE_SEMI_TRANSPARENT_ALPHA; //Dull Polyline
        } else {
            alpha = 255; //Normal polyline
        }
        addAllPolylines(alpha);
    }

    /**
     *  Used so the ActionBar and RouteButtons Adjust to the new layer
     */
    @Override
    public void setViewLayerFocus() {
        sendToForeground();

        mapFragment.hideActionButtons();

        switch (mode) {
            case CREATE:
                 /*Change the actionBar*/
                 mapFragment.setActionBarOptions(this, "Creating Route");
                //Reverse route button
                 mapFragment.getView().findViewById(R.id.reverse).setVisibility(View.VISIBLE);

                 if(mapFragment.map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                     /*************************************************************
                      *                                                            *
                      * Navionics Feature       *
                      * ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ *
                      *                                                            *                                                      *
                      **************************************************************/
                     setSelectedMarkerStyle();
                     mapFragment.getView().findViewById(R.id.naviPointLayout).setVisibility(View.VISIBLE);
                     ImageButton select = mapFragment.getView().findViewById(R.id.select_point);
                     select.setImageResource(currentMarkerIsHardSelected ? R.drawable.release : R.drawable.select);
                 }
                 break;
            case EDIT:
                mapFragment.setActionBarOptions(this, "Editing: " + route.toString());
                //Reverse route button and delete
                mapFragment.getView().findViewById(R.id.reverse).setVisibility(View.VISIBLE);
                mapFragment.getView().findViewById(R.id.delete).setVisibility(View.VISIBLE);
                   /*************************************************************
                    *                                                            *
                    * Navionics Feature       *
                    * ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ *
                    *                                                            *                                                      *
                    **************************************************************/
                if(mapFragment.map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                     setSelectedMarkerStyle();
                     mapFragment.getView().findViewById(R.id.naviPointLayout).setVisibility(View.VISIBLE);
                    ImageButton select = mapFragment.getView().findViewById(R.id.select_point);
                    select.setImageResource(currentMarkerIsHardSelected ? R.drawable.release : R.drawable.select);
                }

                break;
            case VIEW:
                 /*Change the actionBar*/
                mapFragment.setActionBarOptions(this, route.toString());
                //Reverse, edit and delete buttons
                mapFragment.getView().findViewById(R.id.reverse).setVisibility(View.VISIBLE);
                mapFragment.getView().findViewById(R.id.edit).setVisibility(View.VISIBLE);
                mapFragment.getView().findViewById(R.id.delete).setVisibility(View.VISIBLE);

                /*************************************************************
                 *                                                            *
                 * Navionics Feature       *
                 * ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ *
                 *                                                            *                                                      *
                 **************************************************************/
                //View should have default settings
                currentSelectedMarkerIndex = 0;
                currentMarkerIsHardSelected = false;

                ImageButton select = mapFragment.getView().findViewById(R.id.select_point);
                select.setImageResource(R.drawable.select);
                break;
            default:
                /*Change the actionBar*/
                mapFragment.setActionBarToDefault();
                //Clear Actionbar text
                mapFragment.hideActionButtons();
                break;
        }
    }
     @Override
     public boolean canGo() {
         return true;
     }

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo) {
        // Ownership is decided by whether the info object is in currentRouteMarkers, not by
        // position.
        return currentRouteMarkers.contains(markerInfo);
    }

    private boolean markerIsInRoute(Marker marker){
        // The map Marker is looked up in visibleMarkers to find its info. A marker that is not in
        // that map returns no info and is treated as outside the route.
        return currentRouteMarkers.contains(visibleMarkers.get(marker));
    }

    @Override
    public void zoomToLayer() {
        //Ensure the layer has markers on the map

        if (currentRouteMarkers.size() > 0) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            //Include the location of every route marker
            for (RouteMarkerInfo markerInfo : currentRouteMarkers) {
                builder.include(markerInfo.getMarkerPoint().getLocation()); //Map is calculated using all the route points on the map
            }
            // 70 is the padding passed with the bounds. The bounds include trimmed points as well,
            // so the camera frames the whole route.
            map.moveCamera(builder.build(), 70, true);
            PnaDebug.log_d("google_map", "Zooming to location");
        }
    }
    @Override
    public double getDistanceToStart(LatLng currentPlatformPosition) {
        // Distance is measured to the first stored point, not to startPoint. -1 means the route
        // has no points.
        if(route.routePoints.size() > 0){
            //Get distance to the first point
            return SphericalUtil.computeDistanceBetween(currentPlatformPosition, route.routePoints.get(0).getLocation());
        }else {
            return -1;
        }
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public void sendToBackground(){
        releaseObjectsFromMap();

        for (RouteMarkerInfo markerInfo: currentRouteMarkers) {
            // Alpha is set on the options before redrawMarkers re-adds the markers. That is why
            // the faded look and the -99 z-index apply once the markers are rebuilt.
            markerInfo.getMarkerOptions().alpha(.40f);
            markerInfo.getMarker().setZIndex(-99); //Lower than reqular markers
        }
       redrawMarkers();

    }

    @Override
    public void sendToForeground(){
        // Coming to the foreground rebuilds everything, which restores full opacity and start,
        // finish and trim styling.
        clearMarkers();
        loadMapPoints(route.routePoints);
    }

    @Override
    public Layer convertLayerToMode(LayerMode mode) {
        SqliteDB db = new SqliteDB(mapFragment.getContext());
        // The layer is rebuilt from the stored row by id, so unsaved changes, and the current
        // start and end window, are not carried into the new mode.
        return new RouteLayer(mode, db.getRouteById(this.route.id));
    }

    @Override
    public String layerToString() {
        String layerName = "";
        switch (mode){
            case CREATE:
                layerName = "Creating Route";
                break;
            case VIEW:
                layerName = "Viewing Route";
                break;
            case EDIT:
                layerName = "Editing Route";
                break;
        }
        return layerName;
    }

    /******************************************************************************************************************************************************************************************************/
    /**
     *  Used to initiate the onMarkerClick event for marker stored in the routeMarkerArrayList
     */
    public void pointOptions(){
        // The index is captured now, so a selection change made while the dialog is open does not
        // alter which point is acted on.
        final int location = currentSelectedMarkerIndex;

        RoutePointDialog.newInstance(new ListDialog.OnListDialogResultListener() {
            @Override
            public void onListDialogResult(String tag, int which) {
                PnaDebug.log_d("Callback", "Which " + which);
                switch (which) {
                    case 0:
                        setStartPoint(location);
                        break;
                    case 1:
                        setEndPoint(location);
                        break;
                    case 2:
                        removePoint(location);
                        break;
                }
            }
        }).build(context).show();
    }

    /*Methods used for layer edit*/
    /**
     * @param pointLocation the point that will be removed if it is somewhere
     *                      along the route
     */
    private void removePoint(int pointLocation){
        if (currentRouteMarkers.size() == 0)
            return; //Avoid IndexOutOfRange Exceptions

        //Protection of route size
        if(endPoint - startPoint < 2 && pointLocation >= startPoint && pointLocation <= endPoint) {
            ErrorMessageDialog.newInstance("Error Removing Point", "Too few points in route")
                    .show(mapFragment.getActivity().getFragmentManager(), "error");
            return;
        }

        // If the last point is selected, the selection moves back one so it still points at a real
        // marker after the removal.
        if(currentSelectedMarkerIndex == route.routePoints.size()-1) currentSelectedMarkerIndex--; //If the current index was the last point

        //Adjust the start and endPOints accordingly
        if(pointLocation < startPoint ) startPoint--;
        if( pointLocation <= endPoint) endPoint--;

        //Remove from database list
        route.routePoints.remove(pointLocation);

        clearMarkers(); //Reset all
        loadMapPoints(route.routePoints); //Reload the map with the new Route
        if(currentRouteMarkers.size() > 0 && map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) setSelectedMarkerStyle();
    }

    /**
     * Resets the startPoint data field and redraws the route
     * @param newPoint the new point of intersecting the startPoint
     *                 to start the trip.
     *                 only allowed to be between the first routePoint
     *                 and endPoint.
     *
     *                 anything before will be trimmed off
     */
    private void setStartPoint(int newPoint){

        //If index if past or equal to the endPoint, then return
        if(newPoint > endPoint-1) {
            ErrorMessageDialog.newInstance("Invalid Point", "This point is past or at the endpoint")
                    .show(mapFragment.getActivity().getFragmentManager(), "error");
            return;
        }else{
            startPoint = newPoint;
        }

        clearMarkers(); //Reset all
        loadMapPoints(route.routePoints); //Repaint the route
    }

    /**
     * Resets the endPoint data field and redraws the route
     * @param newPoint the new point of intersecting the endPoint
     *                 to end the trip.
     *                 only allowed to be after the startPoint.
     *
     *                 anything after will be trimmed off
     */
    private void setEndPoint(int newPoint){

        //If index is before or equal to the startPoint, then return
        if(newPoint < startPoint+1) {
            ErrorMessageDialog.newInstance("Invalid Point", "This point is before or at the startpoint")
                    .show(mapFragment.getActivity().getFragmentManager(), "error");
            return;
        }else{
            endPoint = newPoint;
        }

        clearMarkers(); //Reset all
        loadMapPoints(route.routePoints); //Repaint the route
    }
    /*******************************************************************************************************************************************************************************************************************************************/

    @Override
    public String getLayerStateString(boolean focus) {
        RouteState rs = new RouteState();
        rs.mode = mode; //Mode
        rs.focus = focus; //Whether the layer has focus
        rs.startPoint = startPoint;
        rs.endPoint = endPoint;
        rs.currentlySelected = currentSelectedMarkerIndex;
        rs.currentlyHardSelected = currentMarkerIsHardSelected;

        if(route != null){
            rs.id = route.id;
            rs.route = route;
        }

        // The whole Route is serialised together with the window and the selection, so the layer
        // state can be rebuilt from this string.
        return new Gson().toJson(rs);//Convert to String format
    }

    /*
    Navigate the route points
     */
    @Override
    public boolean go(){
        if(super.go()) {
            //Prepare a memory copy of the route
            if (route != null && route.routePoints != null && route.routePoints.size() >= 2) {
                // A copy is handed to the service, so changes made to this layer afterwards do not
                // affect the running route.
                final Route newRoute = route.clone(); //Create the copy
                //Get settings for route to operate under; display speed dialog
                SpeedControlDialog.newRouteInstance(new SpeedControlDialog.OnRouteStartCallback() {
                    @Override
                    public void startRoute(byte powerLevel, boolean useSpeedControl, int onComplete) {
                        ProNavAngler app = (ProNavAngler) context.getApplicationContext();
                        // The dialog's onComplete choices 0, 1 and 2 map to endRouteCommand values
                        // END_ROUTE_ANCHOR, END_ROUTE_VECTOR and END_ROUTE_STOP. Any other value
                        // leaves endRouteCommand as it was on the clone.
                        switch (onComplete) {
                            case 0:
                                newRoute.endRouteCommand = RouteRunnerService.END_ROUTE_ANCHOR;
                                break;
                            case 1:
                                newRoute.endRouteCommand = RouteRunnerService.END_ROUTE_VECTOR;
                                break;
                            case 2:
                                newRoute.endRouteCommand = RouteRunnerService.END_ROUTE_STOP;
                                break;
                        }

                        //Replace any memory route and start requested route
                        app.startRouteService(newRoute, startPoint, endPoint, powerLevel, useSpeedControl);
                        Mode.values.setCurrentRoute(newRoute);
                    }
                }, Mode.values.isSpeedMode(), false)
                        .show(mapFragment.getActivity().getFragmentManager(), "Start Route");
            } else {
                ErrorMessageDialog.newInstance("Failed to Send", "Routes must have 2 or more points").show(mapFragment.getActivity().getFragmentManager(), "error");
            }
            return true;

        }else {
            return false;
        }
    }
    /*Touch Methods*/
/******************************************************************************************************************************************************************************************************/
    /**
     * Determines the position of the marker in the route
     * @param marker    The selected marker to be searched for
     * @return          The location of the marker in the route.
     *                  Negative 1, if the marker was not in the route
     */
    private int getLocationOfMarkerInRoute(Marker marker){
       for (int i =0; i < currentRouteMarkers.size();i++){
           // Matching uses equals on the info object from visibleMarkers, so the result is an
           // index into both the markers and route.routePoints.
           if(currentRouteMarkers.get(i).equals(visibleMarkers.get(marker))){
            return i;
           }
       }
       return -1;
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        vibrator.vibrate(50);

        /*Clear polylines while the marker is dragged*/
        clearAllPolylines();
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        MarkerInfo markerInfo = visibleMarkers.get(marker);

        /*Adjust the point in the markerPoint array as well as the markerOption*/
        if(currentRouteMarkers.contains(markerInfo)){
            // Both the stored point and the marker options are updated, so saving and later
            // redraws use the dropped position.
            markerInfo.getMarkerPoint().setLocation(marker.getPosition()); //Set data location for database
            markerInfo.getMarkerOptions().position(marker.getPosition()); //Set new spot of the marker
        }

        //Add new polylines
        addAllPolylines(255); //255 means that polyline is fully visible
        changesMadeToLayer = true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        /*Check if it is within the markerInfoArray, if it is not then ask the user if he wants to add it to the route*/
        if(mode == LayerMode.CREATE || mode == LayerMode.EDIT) {
            if (!markerIsInRoute(marker)) {

                // Markers with a z-index of -9999 are skipped and do not open a dialog.
                if(marker.getZIndex() != -9999) {
                    //The clicked icon is not within the route or the same as a routeMarker, CREATIVE MODE
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Add existing point to route?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    addRouteMarkerToEndOfRoute(new RoutePoint(marker.getPosition())); //Add this marker to the end of the route

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }else {

                if(marker.getZIndex() != -9999) {
                    //The clicked marker is within the route and and needs to display the options dialog
                    final int location = getLocationOfMarkerInRoute(marker);
                     RoutePointDialog.newInstance(new ListDialog.OnListDialogResultListener() {
                        @Override
                        public void onListDialogResult(String tag, int which) {
                            PnaDebug.log_d("Callback", "Which " + which);
                            switch (which) {
                                case 0:
                                    setStartPoint(location);
                                    break;
                                case 1:
                                    setEndPoint(location);
                                    break;
                                case 2:
                                    removePoint(location);
                                    break;
                            }
                        }
                    }).build(context).show();
                }
            }
        }else if(mode == LayerMode.VIEW){
            if(markerIsInRoute(marker)){
                final int location = getLocationOfMarkerInRoute(marker);
                RoutePointDialog.newInstanceViewMode(new ListDialog.OnListDialogResultListener() {
                    @Override
                    public void onListDialogResult(String tag, int which) {
                        PnaDebug.log_d("Callback", "Which " + which);
                        switch (which) {
                            case 0:
                                setStartPoint(location);
                                break;
                            case 1:
                                setEndPoint(location);
                                break;
                        }
                    }
                }).build(context).show();

            }
        }

        // true is always returned, so the map never runs its default marker-click behaviour for
        // this layer.
        return true;
    }
/*************************************************************
 *                                                            *
 * Navionics Methods       *
 * ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ ^ *
 *                                                            *                                                      *
 **************************************************************/

    @Override
    public void onMapLongClick(LatLng latLng) {
        //Points are only added while creating or editing
        if(mode == LayerMode.CREATE || mode == LayerMode.EDIT){
            RoutePoint routePoint = new RoutePoint(latLng);

            //Distinguish between map type
                //Navionics Supported; must check if the selection is hard selected
                if(map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS){

                    if(!currentMarkerIsHardSelected){
                        //There is currently no hard marker selected, just add the point to the route
                        addRouteMarkerToEndOfRoute(routePoint);
                        changesMadeToLayer = true;
                    }else {
                        //Move the selected marker in the route (both on the array list and the map)
                        //Move selected marker
                        PnMarker pnMarker = currentRouteMarkers.get(currentSelectedMarkerIndex).getMarker();
                        pnMarker.setPosition(latLng);
                        visibleMarkers.get(pnMarker.nmsMarker).getMarkerOptions().position(latLng);
                        route.routePoints.get(currentSelectedMarkerIndex).setLocation(latLng);

                        //Update markerPoint lines
                        reloadMapPolylines(255);
                    }
                }else {
                    //Google maps does not support hard selection
                    addRouteMarkerToEndOfRoute(routePoint);
                    changesMadeToLayer = true;
                }
        }
    }

    /**
     * Removes the route from the map and deletes it from the database
     * @return  whether the route was deleted
     */
    @Override
    public boolean delete() {
        clearMarkers();
        SqliteDB db = new SqliteDB(context);
        // The database is closed before the result is returned. The markers are already cleared
        // even if the delete fails.
        boolean deleted = db.deleteRoute(route);
        db.close();
        return deleted;
    }

    /**
     * Selects the point below the currently selected
     */
    public void downSelection(){
        //Check if there are any items to get the selection of
        if(currentRouteMarkers.size() == 0) return;

        int temp = currentSelectedMarkerIndex; //Prior selected point
        // Selection stops at 0 and does not wrap. The old marker is restored only when the index
        // actually changed, so a stuck selection keeps its highlight.
        if(currentSelectedMarkerIndex > 0) currentSelectedMarkerIndex--;

        //Call the state change of the marker. Probably Select
        setSelectedMarkerStyle();

        //Reset the color state
        if(temp != currentSelectedMarkerIndex) setRouteMarkerToNormal(temp);
    }

    /**
     * Selects the point above the currently selected
     */
    public void upSelection(){
        //Check if there are any items to get the selection of
        if(currentRouteMarkers.size() == 0) return;

        int temp = currentSelectedMarkerIndex; //Prior selected point
        // Selection stops at the last marker and does not wrap.
        if(currentSelectedMarkerIndex < currentRouteMarkers.size()-1) currentSelectedMarkerIndex++;

        //Call the state change of the marker. Probably Select
        setSelectedMarkerStyle();

        //Reset the color state
       if(temp != currentSelectedMarkerIndex) setRouteMarkerToNormal(temp);
    }

    /**
     * Removes the currently selected marker from the route
     */
    public void deleteSelected(){
        removePoint(currentSelectedMarkerIndex);
    }

    /**
     * Sets the currently selected markers selection mode to hard or not
     */
    public void hardSelectToggle(){
        //Check if there are any items to get the selection of
        if(currentRouteMarkers.size() == 0) return;

        // Toggling only restyles the selected marker. It changes what a later long-press does,
        // either append or move.
        currentMarkerIsHardSelected = !currentMarkerIsHardSelected;
        //Call the state change of the marker. Probably Select
        setSelectedMarkerStyle();
    }

    /**
     * Sets the currently selected marker to a highlighted color
     */
    public void setSelectedMarkerStyle(){
        if(currentRouteMarkers.size() <= 0) return;

        //Set the icon of the currently selected marker
        currentRouteMarkers.get(currentSelectedMarkerIndex).getMarker().setIcon(getNaviSelectionMarker(), 0);
    }

    public int getNaviSelectionMarker(){
        //Determine if the mark currently selected is soft press or not
        return currentMarkerIsHardSelected ? R.drawable.marker_hard_select : R.drawable.marker_soft_select;
    }

    /**
     * Resets a marker color to part of an established route
     * @param markerIndex   The location of a routePoint.
     */
    public void setRouteMarkerToNormal(int markerIndex){
        // With fewer than two points the restyle is skipped, which avoids touching a marker that
        // may not exist.
        if(route.routePoints.size() < 2) return; //Avoid exceptions

        //Start and end routepoints keep their own icons
        int iconRes;
        // Start and end markers get their own icons back. Trimmed markers get the dark icon, but
        // their alpha is left as it is.
        if(markerIndex == startPoint)
            iconRes = R.drawable.marker_start;
        else if(markerIndex == endPoint)
            iconRes = R.drawable.marker_finish;
        else
            iconRes = R.drawable.marker_dark;
        currentRouteMarkers.get(markerIndex).getMarker().setIcon(iconRes, 0);
    }

}
