/*
 * Holds a distance-tool marker whose point is taken from the position already set on its marker
 * options, so no separate point is passed in.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.obj.point.Point;

public class DistanceToolMarkerInfo extends MarkerInfo
{
    private Point location;

    public DistanceToolMarkerInfo(MarkerOptions markerOptions, int iconRes)
    {
        this.type = TYPE_DISTANCE_TOOL;
        // The point is built once from the options' position at construction, so giving the
        // options a new position later does not change getMarkerPoint.
        this.location = new Point(markerOptions.getPosition());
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
        return this.location;
    }
}
