/*
 * Public-field holder for a route layer's state, including point indices and selection flags;
 * every instance starts tagged "route".
 */
package com.torratix.pronavangler.obj.map.state;

import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.route.Route;

public class RouteState {
    public String type;
    {
        type = "route";
    }
    public long id;
    public Route route;
    public int startPoint,endPoint,currentlySelected;
    public Layer.LayerMode mode;
    public boolean focus, currentlyHardSelected;

}
