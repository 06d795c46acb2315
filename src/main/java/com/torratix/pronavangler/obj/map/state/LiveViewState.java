/*
 * Public-field holder for live-view state; each instance is tagged "live", and its mode is a
 * live-view type rather than the layer mode the other states use.
 */
package com.torratix.pronavangler.obj.map.state;

import com.torratix.pronavangler.obj.map.layers.LiveViewLayer;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.route.Route;

public class LiveViewState {
    public LiveViewLayer.LiveType mode;
    public String type;
    {
        type = "live";
    }
    public Route route;
    public AnchorPoint anchorPoint;
    public Point startPoint;
    public double heading;

}
