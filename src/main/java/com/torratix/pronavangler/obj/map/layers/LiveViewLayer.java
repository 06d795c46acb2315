/*
 * Draws the live state of the running mode on the map: the active route's points joined by
 * segments, a line from a commanded location along a commanded heading, or an anchor marker.
 * updateLayer reads Mode.values on each call and clears and rebuilds a drawing through
 * loadMapPoints, addVector or addAnchorPoint when that state changed or a reload is flagged. Drawn
 * markers and polylines are held in fields so the clear methods can remove them from the map and
 * from the inherited visibleMarkers collection. getLayerStateString serializes the last drawn
 * route, anchor, heading, start point and liveType to JSON.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.list.RouteList;
import com.torratix.pronavangler.obj.map.marker.AnchorMarkerInfo;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.map.marker.RouteMarkerInfo;
import com.torratix.pronavangler.obj.map.marker.VectorThroughMarkerInfo;
import com.torratix.pronavangler.obj.map.state.LiveViewState;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;

import java.util.ArrayList;

/**
 * This layer is reserved for displaying live view data
 */
public class LiveViewLayer extends Layer {

    /**
     * Only one anchor marker is held and adding another overwrites it, which is why updateLayer
     * clears anchor markers before calling addAnchorPoint.
     */
    private AnchorMarkerInfo currentAnchorMarker;

    /**
     * Markers in route order; addAllPolylines joins each neighbouring pair in this list, so
     * insertion order decides the segments.
     */
    private RouteList<RouteMarkerInfo> currentRouteMarkers = new RouteList<>();
    /**
     * One polyline per pair of consecutive route markers.
     */
    private ArrayList<PnPolyline> currentRoutePolylines = new ArrayList<>();

    private VectorThroughMarkerInfo vectorThroughMarker;
    private PnPolyline vectorLine;

    /**
     * Last heading drawn, compared with the commanded heading in updateLayer to detect a change.
     */
    public double heading;
    /**
     * Compared by reference with Mode.values.getCommandedLocation(), so a new Point object with
     * the same coordinates still triggers a redraw.
     */
    private Point startPoint;

    /**
     * Also compared by reference with the current anchor point.
     */
    private AnchorPoint anchorPoint;

    /**
     * Set whenever route mode, a paused route or a paused anchor is active, forcing a redraw
     * below; each redraw branch clears it.
     */
    public boolean needsReload;

    public Route route;

    // Used internally to correctly populate LiveViewState
    private LiveType liveType;

    public enum LiveType {
        ROUTE, VECTOR, ANCHOR, DISCONNECTED
    }

    /**
     * Index of the route point being run, copied from the route's currentPointInRoute on each
     * redraw; points before it are drawn as done and faded.
     */
    private int currentRoutePoint = 0;

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo) {return false;}

    @Override
    public boolean saveChanges(Context context) { return false;}

    @Override
    public void zoomToLayer() {}

    @Override
    public String layerToString() { return null;}

    @Override
    public boolean delete() {return false;}

    @Override
    public void updateChanges(Context context) {}

    @Override
    public void onMarkerDragStart(Marker marker) {}

    @Override
    public void onMarkerDrag(Marker marker) {}

    @Override
    public void onMarkerDragEnd(Marker marker) {}

    @Override
    public void onMapClick(LatLng latLng) {}

    @Override
    public void onMapLongClick(LatLng latLng) {}

    @Override
    public LiveViewLayer addLayerToMap(MapFragment mapFragment) {
        // Removes whatever this layer still holds from an earlier attach before the base class
        // adds the layer.
        clearMarkers();
        super.addLayerToMap(mapFragment);
        return this;
    }

    @Override
    public void setViewLayerFocus() {}

    @Override
    public void reloadLayerOnMap(ProNavMapFragment mMap) {}

    @Override
    public boolean canGo() {return false;}

    @Override
    public void sendToForeground() {}

    @Override
    public void sendToBackground() {}

    @Override
    public Layer convertLayerToMode(Layer.LayerMode layerMode) { return null;}

    @Override
    public double getDistanceToStart(LatLng place) { return 0;}

    @Override
    public boolean isSortable() { return false;}

    public void updateLayer() {
        // The anchor marker stays only while anchor mode is active or paused.
        if (!Mode.values.isAnchorMode() && !Mode.values.anchorPaused())
            clearAnchorMarkers();

        // Because these states set the flag on every call, route and paused-anchor drawings are
        // rebuilt on each update while they are active.
        if (Mode.values.isRouteMode() || Mode.values.anchorPaused() || Mode.values.routePaused())
            needsReload = true;

        // In route mode or with a paused route the flag was just set above, so the first branch
        // clears and redraws the whole route from the current route and its current point.
        if ((Mode.values.isRouteMode() || Mode.values.routePaused()) && Mode.values.getCurrentRoute() != null)
            if (needsReload)
            {
                route = Mode.values.getCurrentRoute();
                liveType = LiveType.ROUTE;
                clearRouteMarkers();
                // Must be set before loadMapPoints, which picks each icon and alpha from this
                // index.
                currentRoutePoint = Mode.values.getCurrentRoute().currentPointInRoute;
                loadMapPoints(route.routePoints);
                needsReload = false;
            }
            else if (Mode.values.routePaused())
            {
                route = Mode.values.getCurrentRoute();
                liveType = LiveType.ROUTE;
                clearRouteMarkers();
                currentRoutePoint = Mode.values.getCurrentRoute().currentPointInRoute;
                loadMapPoints(route.routePoints);
                needsReload = false;
            }
            else if (route != Mode.values.getCurrentRoute() ||
                    currentRoutePoint != Mode.values.getCurrentRoute().currentPointInRoute)
            {
                route = Mode.values.getCurrentRoute();
                liveType = LiveType.ROUTE;
                clearRouteMarkers();
                currentRoutePoint = Mode.values.getCurrentRoute().currentPointInRoute;
                loadMapPoints(route.routePoints);
                needsReload = false;
            }

        // Vector, anchor and disconnected drawings are only touched once the commanded heartbeat
        // is ready; until then the last drawing stays.
        if (Mode.values.commandedHeartbeatReady())
        {
            // Redraws when forced, or when the commanded location object or heading differs from
            // what was last drawn.
            if (Mode.values.isVectorMode() && (needsReload || (startPoint != Mode.values.getCommandedLocation() ||
                    heading != Mode.values.getCommandedHeading())))
            {
                startPoint = Mode.values.getCommandedLocation();
                heading = Mode.values.getCommandedHeading();
                liveType = LiveType.VECTOR;
                clearVectorMarkers();
                addVector(heading, startPoint);
                needsReload = false;
            }
            else if (Mode.values.anchorPaused() || Mode.values.isAnchorMode()
                    && (needsReload || anchorPoint != Mode.values.getCurrentAnchorPoint()))
            {
                // Because && binds tighter than ||, a paused anchor enters this branch on every
                // heartbeat whatever needsReload holds.
                anchorPoint = Mode.values.getCurrentAnchorPoint();
                liveType = LiveType.ANCHOR;
                clearVectorMarkers();
                clearAnchorMarkers();
                // A paused anchor is drawn at half opacity.
                addAnchorPoint(anchorPoint, Mode.values.anchorPaused() ? .5f : 1f);
                needsReload = false;
            }
            else if (Mode.values.isCalibrating() || Mode.values.isManualMode() || Mode.values.isReverted())
            {
                // In calibration, manual or reverted modes the live drawing is removed, except
                // that a paused route or paused anchor stays visible.
                liveType = LiveType.DISCONNECTED;
                if (!Mode.values.routePaused())
                    clearRouteMarkers();
                if (!Mode.values.anchorPaused())
                    clearAnchorMarkers();
                clearVectorMarkers();
            }
        }
    }

    /**
     * Draws a fixed 3218.69 m line from startPoint along heading, plus a rotated icon at its far
     * end.
     */
    private void addVector(double heading, Point startPoint) {
        this.heading = heading;
        this.startPoint = startPoint;
        double distanceM = 3218.69;
        Point endPoint = Calculations.calculateLatLngFromDistanceAndHeading(this.startPoint.getLat(),
                this.startPoint.getLng(), distanceM, heading);

        if (this.startPoint != null && endPoint != null)
        {
            // Removes the previous end marker and line so only one vector is shown.
            if (vectorThroughMarker != null)
                vectorThroughMarker.removeMarkerFromMap(visibleMarkers);
            if (vectorLine != null)
                vectorLine.remove();
            // zIndex 9999 keeps the line above route segments at 9998 and breadcrumbs at -9999.
            vectorLine = map.addPolyline(new PolylineOptions()
                    .add(this.startPoint.getLocation(), endPoint.getLocation())
                    .width(10)
                    .zIndex(9999)
                    .color(Color.parseColor("#ff7200")));
            MarkerOptions markerOptions = new MarkerOptions().position(endPoint.getLocation())
                    .title(null)
                    .draggable(false)
                    .zIndex(9999)
                    .anchor(.5f, .5f);
            vectorThroughMarker = new VectorThroughMarkerInfo(endPoint.getLocation(), markerOptions);
            vectorThroughMarker.addMarkerToMap(map, visibleMarkers);
            // The icon is rotated by the heading so it points along the line.
            vectorThroughMarker.getMarker().setIcon(R.drawable.vector_live, (float)heading);
        }
    }

    /**
     * Picks an icon and alpha per position. Example with five points, currentRoutePoint 2 and no
     * pause: points 0 and 1 get the done icon at 0.5, points 2 and 3 the live icon at 1, and point
     * 4 the end icon at 1.
     */
    private void loadMapPoints(ArrayList<RoutePoint> routePoints) {
        if (routePoints == null)
            return;
        int markerId;

        // A single-point route only takes the i == 0 branch, so it gets no end marker.
        for (int i = 0; i < routePoints.size(); i++) {
            if (i == 0) {
                // Start
                RoutePoint point = routePoints.get(i);
                markerId = R.drawable.marker_route_done;
                // The start shows the live-start icon only before any progress and while not
                // paused.
                if (currentRoutePoint <= 0 && !Mode.values.routePaused())
                    markerId = R.drawable.marker_live_start;
                float alpha = 1;
                if (currentRoutePoint > 0 || Mode.values.routePaused())
                    alpha = .5f;
                addMarker(point, markerId, alpha);
            } else if (i == routePoints.size() - 1) {
                // End
                int endMarker;

                // A route that ends in anchor or vector mode shows that mode's icon; any other
                // value shows a plain end marker.
                switch (Mode.values.getCurrentRoute().endRouteCommand) {
                    case RouteRunnerService.END_ROUTE_ANCHOR:
                        endMarker = R.drawable.marker_live_anchor;
                        break;
                    case RouteRunnerService.END_ROUTE_VECTOR:
                        endMarker = R.drawable.marker_live_vector;
                        break;
                    default:
                        endMarker = R.drawable.marker_live_end;
                        break;
                }

                RoutePoint point = routePoints.get(i);
                float alpha = 1;
                // The end marker is faded only by a pause, not by progress.
                if (Mode.values.routePaused())
                    alpha = .5f;
                addMarker(point, endMarker, alpha);
            } else {
                // Middle
                RoutePoint point = routePoints.get(i);
                markerId = R.drawable.marker_route_done;
                if (currentRoutePoint <= i)
                    markerId = R.drawable.marker_live;
                float alpha = 1;
                if (currentRoutePoint > i || Mode.values.routePaused())
                    alpha = .5f;
                addMarker(point, markerId, alpha);
            }
        }

        // Runs after all markers exist because segments are built from currentRouteMarkers.
        addAllPolylines();
    }

    private void addAnchorPoint(AnchorPoint anchorPoint, float alpha) {
        addMarker(anchorPoint, R.drawable.marker_live_anchor, alpha);
    }

    private void addAllPolylines()
    {
        // Segment i joins markers i-1 and i and is opaque orange when i >= currentRoutePoint and
        // not paused, otherwise translucent gray. With currentRoutePoint 2, segment 1 is gray and
        // segment 2 orange. A null route point adds no marker, which shifts these indices against
        // the route's.
        for (int i = 1; i < currentRouteMarkers.size(); i++) {
            addPolyline(currentRouteMarkers.get(i - 1).getMarkerPoint(), currentRouteMarkers.get(i).getMarkerPoint(),
                    currentRoutePoint <= i && !Mode.values.routePaused() ?
                            Color.argb(255, 255, 114, 0) : Color.argb(150, 191, 191, 191));
        }
    }

    private void addMarker(RoutePoint point, int markerId, float alpha) {
        if (point != null) {

            MarkerOptions mo = new MarkerOptions()
                    .position(point.getLocation())
                    .draggable(false).zIndex(9999).anchor(.5f, .5f).alpha(alpha)
                    .rotation(markerId == R.drawable.marker_live_vector ?
                            (float) Mode.values.getCurrentRoute().getHeadingOffLastPoint() : 0f);
            RouteMarkerInfo mi = new RouteMarkerInfo(point, mo, markerId);
            mi.addMarkerToMap(map, visibleMarkers);
            currentRouteMarkers.add(mi);
        }
    }

    private void addMarker(AnchorPoint point, int markerId, float alpha) {
        if (point != null) {
            MarkerOptions mo = new MarkerOptions()
                    .position(point.getLocation())
                    .draggable(false).zIndex(9999).alpha(alpha).anchor(.5f, .5f);
            AnchorMarkerInfo amf = new AnchorMarkerInfo(point, mo, markerId, 1);
            amf.addMarkerToMap(map, visibleMarkers);
            currentAnchorMarker = amf;
        }
    }

    /**
     * Width 20 at zIndex 9998 draws segments under the markers at 9999.
     */
    private void addPolyline(Point point1, Point point2, int color) {
        PolylineOptions plo = new PolylineOptions();
        plo.add(point1.getLocation(), point2.getLocation());
        plo.color(color);
        plo.width(20);
        plo.zIndex(9998);
        currentRoutePolylines.add(map.addPolyline(plo));
    }

    /**
     * Removes route markers and segments from the map, then empties both lists so the next load
     * starts fresh.
     */
    public void clearRouteMarkers() {
        for (RouteMarkerInfo mf : currentRouteMarkers)
            mf.removeMarkerFromMap(visibleMarkers);

        for (PnPolyline polyline : currentRoutePolylines) {
            polyline.remove();
        }

        if (currentRoutePolylines != null)
            currentRoutePolylines.clear();

        if (currentRouteMarkers != null)
            currentRouteMarkers.clear();
    }

    /**
     * Removes the vector line and its end marker from the map.
     */
    public void clearVectorMarkers() {
        if (vectorThroughMarker != null)
            vectorThroughMarker.removeMarkerFromMap(visibleMarkers);
        if (vectorLine != null)
            vectorLine.remove();
    }

    public void clearAnchorMarkers()
    {
        if (currentAnchorMarker != null) {
            currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
            currentAnchorMarker = null;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        return false;
    }

    /**
     * Does the work of the three clear methods together.
     */
    @Override
    public void clearMarkers() {
        for (RouteMarkerInfo mf : currentRouteMarkers)
            mf.removeMarkerFromMap(visibleMarkers);

        for (PnPolyline polyline : currentRoutePolylines) {
            polyline.remove();
        }

        if (currentRoutePolylines != null)
            currentRoutePolylines.clear();

        if (currentRouteMarkers != null)
            currentRouteMarkers.clear();

        if (currentAnchorMarker != null) {
            currentAnchorMarker.removeMarkerFromMap(visibleMarkers);
            currentAnchorMarker = null;
        }

        if (vectorThroughMarker != null)
            vectorThroughMarker.removeMarkerFromMap(visibleMarkers);
        if (vectorLine != null)
            vectorLine.remove();
    }

    @Override
    public String getLayerStateString(boolean focus) {
        // Gson leaves out null fields by default, so states never drawn, such as a missing anchor,
        // are absent from the JSON.
        LiveViewState state = new LiveViewState();
        state.mode = liveType;
        state.anchorPoint = anchorPoint;
        state.route = route;
        state.heading = heading;
        state.startPoint = startPoint;

        return new Gson().toJson(state);
    }
}
