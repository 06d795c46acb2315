/*
 * Base for marker holders: each subclass supplies a point and a type, while this class keeps the
 * options, the icon resource and the drawn PnMarker. It registers itself in a MarkerMap when drawn
 * and unregisters when removed.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.obj.map.layers.management.MarkerMap;
import com.torratix.pronavangler.obj.point.Point;

public abstract class MarkerInfo
{
    public static final int TYPE_ROUTE = 0;
    public static final int TYPE_ANCHOR = 1;
    public static final int TYPE_LOCATION = 2;
    public static final int TYPE_VECTOR_THROUGH_POINT = 3;
    public static final int TYPE_DISTANCE_TOOL = 4;

    protected MarkerOptions markerOptions;
    protected PnMarker marker;
    protected int type;
    protected int iconRes;

    public MarkerOptions getMarkerOptions()
    {
        return markerOptions;
    }

    public PnMarker getMarker()
    {
        return this.marker;
    }

    abstract public Point getMarkerPoint();
    abstract public int getMarkerType();

    /**
     * Call this before removeMarkerFromMap; until then marker is null and removal does nothing.
     * Calling it again replaces the stored reference with the newly returned marker.
     */
    public PnMarker addMarkerToMap(ProNavMapFragment proNavMapFragment, MarkerMap markerPoints)
    {
        this.marker = proNavMapFragment.addMarker(this.markerOptions, this.iconRes);
        markerPoints.put(this);
        return this.marker;
    }

    public void removeMarkerFromMap(MarkerMap markerPoints)
    {
        if (this.marker != null)
        {
            this.marker.remove();
            markerPoints.remove(this);
        }
    }

    /**
     * Only the route and anchor types have names; every other type, location included, yields an
     * empty string.
     */
    public String getTypeNicename()
    {
        switch (this.type)
        {
            case TYPE_ROUTE:
                return "route point";
            case TYPE_ANCHOR:
                return "anchor point";
            default:
                return "";
        }
    }
}
