/*
 * Holds a vector-through point built from a LatLng, always paired with the arrow drawable as its
 * icon resource.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.obj.point.Point;

/**
 * Holder for vector-through points
 */
public class VectorThroughMarkerInfo extends MarkerInfo
{
    private Point vectorThroughPoint;

    public VectorThroughMarkerInfo(LatLng latLng, MarkerOptions markerOptions)
    {
        // The coordinates are copied into a new Point at construction, separate from the options'
        // own position.
        this.vectorThroughPoint = new Point(latLng.latitude, latLng.longitude);
        this.markerOptions = markerOptions;
        this.iconRes = R.drawable.arrow;
    }

    @Override
    public Point getMarkerPoint()
    {
        return this.vectorThroughPoint;
    }

    @Override
    public int getMarkerType()
    {
        // Returns the constant itself rather than the type field, which this constructor never
        // assigns.
        return TYPE_VECTOR_THROUGH_POINT;
    }
}
