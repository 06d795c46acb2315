/*
 * Holds the current-location marker, pairing the given point with its options and icon under the
 * fixed TYPE_LOCATION type.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.obj.point.Point;

public class LocationMarkerInfo extends MarkerInfo
{
    private Point currentLocation;

    public LocationMarkerInfo(Point currentLocation, MarkerOptions markerOptions, int iconRes)
    {
        this.type = TYPE_LOCATION;
        // The point is kept by reference, so getMarkerPoint returns the very object the caller
        // passed in.
        this.currentLocation = currentLocation;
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
        return this.currentLocation;
    }
}
