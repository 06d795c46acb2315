/*
 * A Point that belongs to a route. It carries the route's uuid, version and deleted flag for Gson,
 * plus a transient route id, name and order.
 */
package com.torratix.pronavangler.obj.point;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class RoutePoint extends Point{

    transient public long routeID;
    transient public int order;

    @SerializedName("RouteVersion")
    public int routeVersion;
    @SerializedName("RouteUuid")
    public String uuid;
    @SerializedName("Deleted")
    public boolean deleted;


    transient public String routeName;

    public RoutePoint(double lat, double lng) {
        super(lat, lng);
    }

    public RoutePoint(LatLng latLng){
        super(latLng.latitude, latLng.longitude);
    }

    /**
     * Copies the route fields and coordinates, rebuilding the LatLng from lat and lng; the
     * inherited id is not copied and stays 0.
     */
    public RoutePoint clone(){
        RoutePoint routePoint = new RoutePoint(lat, lng);
        routePoint.routeID = routeID;
        routePoint.order = order;
        routePoint.routeName = routeName;
        routePoint.routeVersion = routeVersion;
        routePoint.uuid = uuid;
        routePoint.deleted = deleted;
        return routePoint;
    }
}
