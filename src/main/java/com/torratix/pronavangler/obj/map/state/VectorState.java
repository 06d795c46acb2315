/*
 * Public-field holder for vector state, a distance and heading plus a drawn flag, tagged "vector"
 * on creation.
 */
package com.torratix.pronavangler.obj.map.state;

import com.torratix.pronavangler.obj.map.layers.Layer;

public class VectorState {
    public String type;
    {
        type = "vector";
    }
    public Layer.LayerMode mode;
    public boolean focus;
    //vector specific attributes
    public boolean vectorHasBeenDrawn;
    public double distance,heading;
}
