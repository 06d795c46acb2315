/*
 * List of route marker infos that can build a same-ordered list of their route points.
 */
package com.torratix.pronavangler.obj.list;

import com.torratix.pronavangler.obj.map.marker.RouteMarkerInfo;
import com.torratix.pronavangler.obj.point.RoutePoint;

import java.util.ArrayList;

public class RouteList<T> extends ArrayList<RouteMarkerInfo> {

    public ArrayList<RoutePoint> getRoutePointList() {
        ArrayList<RoutePoint> routePoints = new ArrayList<>();
        // Each marker's point is cast, so a point that is not a RoutePoint throws
        // ClassCastException.
        for (RouteMarkerInfo markerInfo :this)
            routePoints.add((RoutePoint)markerInfo.getMarkerPoint());
        return routePoints;
    }
}
