/*
 * Holds a route point with the options and icon used to draw it, fixed to TYPE_ROUTE so that
 * getTypeNicename reads "route point".
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;

public class RouteMarkerInfo extends MarkerInfo
{
    private RoutePoint routePoint;

    public RouteMarkerInfo(RoutePoint routePoint, MarkerOptions markerOptions, int iconRes)
    {
        this.type = TYPE_ROUTE;
        this.routePoint = routePoint;
        this.markerOptions = markerOptions;
        this.iconRes = iconRes;
    }

    @Override
    public int getMarkerType()
    {
        return this.type;
    }

    @Override
    public Point getMarkerPoint()
    {
        // The stored RoutePoint is returned as the base Point type, so callers needing route data
        // must cast.
        return this.routePoint;
    }
}
