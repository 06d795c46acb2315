/*
 * A named, versioned list of RoutePoints that Gson serializes under RouteName, Version, Uuid and
 * Deleted, with the point list under its field name. Transient fields hold a local id, the
 * distance to the start and route-running state. clone gives a copy with its own list of cloned
 * points, toStringWithDistance labels the route by distance, and getHeadingOffLastPoint gives the
 * bearing of its final leg.
 */
package com.torratix.pronavangler.obj.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.services.RouteRunnerService;

import java.util.ArrayList;

public class Route {

    transient public long id;
    /**
     * Stays -1 until it is set, and any negative value makes toStringWithDistance show only the
     * name.
     */
    transient public double distanceToStart = -1;
    transient public byte endRouteCommand = RouteRunnerService.END_ROUTE_STOP;
    transient public int currentPointInRoute = 0;

    public ArrayList<RoutePoint> routePoints;
    @SerializedName("RouteName")
    public String routeName;
    @SerializedName("Version")
    public int version;
    @SerializedName("Uuid")
    public String uuid;
    @SerializedName("Deleted")
    public boolean deleted;

    public Route(){}

    public Route(ArrayList<RoutePoint> routePoints, String routeName, String uuid, int version, boolean deleted, long id, double distanceToStart){
        this.routeName = routeName;
        this.routePoints = routePoints;
        this.deleted = deleted;
        this.distanceToStart = distanceToStart;
        this.id = id;
        this.uuid = uuid;
        this.version = version;
    }

    /**
     * The copy has its own point list, so editing its points leaves this route unchanged;
     * endRouteCommand and currentPointInRoute are not copied and keep their defaults.
     */
    public Route clone(){
        Route newRoute = new Route();
        newRoute.routeName = this.routeName;
        newRoute.id = id;
        newRoute.version = version;
        newRoute.uuid = uuid;
        newRoute.distanceToStart = distanceToStart;

        ArrayList<RoutePoint> newRoutePoints = new ArrayList<>();
        // Throws NullPointerException when routePoints is null.
        for(RoutePoint oldPoint : routePoints){
            newRoutePoints.add(oldPoint.clone());
        }

        newRoute.routePoints = newRoutePoints;

        newRoute.deleted = deleted;

        return newRoute;
    }


    public Route(ArrayList<RoutePoint> routePoints){
        this.routePoints = routePoints;
    }

    public String toString(){
        return routeName;
    }

    public String toStringWithDistance(){
        // Under 10 m, the mile value is printed as metersToMiles gives it, to three decimals. From
        // 10 m up it is rounded to whole miles, so 1609 m shows as 1 mile.
        if(distanceToStart >= 0 && distanceToStart < 10) {
            return routeName + " (" + Calculations.metersToMiles(distanceToStart) + " miles)";
        }else if(distanceToStart >= 0 && distanceToStart >= 10){
            return routeName + " (" + Math.round(Calculations.metersToMiles(distanceToStart)) + " miles)";
        }else{
            return toString();
        }
    }

    /**
     * Builds new RoutePoints that carry only each point's coordinates; route id, order and uuid
     * are left at their defaults.
     */
    public static ArrayList<RoutePoint> convertToRoutePoints(ArrayList<Point> pointArrayList) {
        ArrayList<RoutePoint> routePoints = new ArrayList<>();
        for (int i = 0; i < pointArrayList.size(); i++) {
            routePoints.add(new RoutePoint(pointArrayList.get(i).getLocation()));
        }
        return routePoints;
    }

    /**
     * Returns the bearing in degrees from the second-to-last point to the last, as SphericalUtil
     * computes it, or 0 when the list is null or has fewer than two points.
     */
    public double getHeadingOffLastPoint() {
        if (routePoints != null && routePoints.size() > 1) {
            LatLng secondToLastPoint = routePoints.get(routePoints.size() - 2).getLocation();
            LatLng lastPoint = routePoints.get(routePoints.size() - 1).getLocation();
            return SphericalUtil.computeHeading(secondToLastPoint, lastPoint);
        }
        return 0;
    }
}
