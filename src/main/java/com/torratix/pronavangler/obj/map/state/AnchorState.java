/*
 * Plain public-field holder for an anchor's map state; every new instance starts with its type tag
 * set to "anchor".
 */
package com.torratix.pronavangler.obj.map.state;

import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.point.AnchorPoint;

public class AnchorState {
    public long id;
    public String type;
    {
        type = "anchor";
    }
    public Layer.LayerMode mode;
    public boolean focus;
    public AnchorPoint anchorPoint;
}
