/*
 * Wraps one polyline drawn on either a Google Maps or a Navionics map, giving an ID and delegating
 * removal to the fragment.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.Polyline;
import com.navionics.android.nms.NMSPolyline;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;

public class PnPolyline
{
    public ProNavMapFragment fragment;
    public Polyline polyline;
    public NMSPolyline nmsPolyline;

    public PnPolyline(ProNavMapFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Retrieve an ID for the PnPolyline object from the hash code of the underlying polyline
     */
    public int getId()
    {
        // The ID is the hash code of whichever backing object matches the current map type, so it
        // need not be unique. If the map type is neither, -1 is returned.
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            return polyline.hashCode();
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            return nmsPolyline.hashCode();
        }

        return -1;
    }

    public void remove()
    {
        this.fragment.removePolyline(this);
    }
}
