/*
 * Public-field holder for the distance tool's two endpoints and layer mode, tagged "distance" on
 * creation.
 */
package com.torratix.pronavangler.obj.map.state;

import com.google.android.gms.maps.model.LatLng;
import com.torratix.pronavangler.obj.map.layers.Layer;

public class DistanceToolState {
    public LatLng start, end;
    public String type;
    {
        type = "distance";
    }
    public Layer.LayerMode mode;
    public boolean focus;

}
