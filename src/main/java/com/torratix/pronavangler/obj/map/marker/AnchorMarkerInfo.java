/*
 * Pairs an anchor point with the options and icon resource used to draw its marker, which the
 * inherited addMarkerToMap places on the map.
 */
package com.torratix.pronavangler.obj.map.marker;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.obj.point.AnchorPoint;

public class AnchorMarkerInfo extends MarkerInfo
{
    private AnchorPoint anchorPoint;

    public AnchorMarkerInfo(AnchorPoint anchorPoint, MarkerOptions markerOptions, int iconRes, int markerType)
    {
        // The type comes from the caller rather than a fixed constant, so getTypeNicename only
        // reads "anchor point" when TYPE_ANCHOR is passed.
        this.type = markerType;
        this.anchorPoint = anchorPoint;
        this.markerOptions = markerOptions;
        this.iconRes = iconRes;
    }

    @Override
    public int getMarkerType()
    {
        return this.type;
    }

    @Override
    public AnchorPoint getMarkerPoint()
    {
        return this.anchorPoint;
    }
}
