/*
 * Builds lists ordered nearest first from the current location held in Mode.values. Routes and
 * anchors are loaded through SqliteDB, given a distance field, and sorted with their comparators;
 * layers are sorted by a comparator handed that location. When no location is known, each method
 * returns its list in the order it was loaded or passed.
 */
package com.torratix.pronavangler.obj.operations;

import android.app.Activity;

import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.compare.AnchorDistanceComparator;
import com.torratix.pronavangler.obj.compare.LayerDistanceComparator;
import com.torratix.pronavangler.obj.compare.RouteDistanceComparator;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class Sort {

    public static ArrayList<Route> sortRoutesByClosest(Activity activity) {
        ArrayList<Route> routes = (ArrayList)new SqliteDB(activity).getRoutes(false);
        // routes sorted closest to furthest
        if (Mode.values.getCurrentLocation() != null) {
            for (Route route : routes) {
                // Routes with no points are skipped and keep their previous distanceToStart, which
                // still takes part in the sort.
                if (route.routePoints.size() > 0) {
                    RoutePoint firstPoint = route.routePoints.get(0);
                    route.distanceToStart = SphericalUtil.computeDistanceBetween(
                            Mode.values.getCurrentLocation().getLocation(), firstPoint.getLocation());
                }
            }
            Collections.sort(routes, new RouteDistanceComparator());
        }
        return routes;
    }

    public static ArrayList<AnchorPoint> sortAnchorPointsByClosest(Activity activity) {
        ArrayList<AnchorPoint> anchors = new SqliteDB(activity).getSpots(false);

        if (Mode.values.getCurrentLocation() != null) {
            for (AnchorPoint point : anchors) {
                point.distanceToAnchorPoint = SphericalUtil.computeDistanceBetween(
                        Mode.values.getCurrentLocation().getLocation(),point.getLocation());
            }
            Collections.sort(anchors, new AnchorDistanceComparator());
        }
        return anchors;
    }

    public static LinkedList<Layer> sortLayersByClosest(LinkedList<Layer> layers) {
        if (Mode.values.getCurrentLocation() != null) {
            // Sorts the passed list in place, so the list returned is the same object the caller
            // gave.
            Collections.sort(layers,new LayerDistanceComparator(
                    Mode.values.getCurrentLocation().getLocation()));
        }
        return layers;
    }
}
