/*
 * Holds a saved map camera position as a zoom level plus latitude and longitude floats.
 */
package com.torratix.pronavangler.obj.map.offline;

public class MapPosition
{
    public float zoom;
    public float lat;
    public float lng;

    public MapPosition(float zoom, float lat, float lng)
    {
        this.zoom = zoom;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * A negative zoom or a coordinate of -9999 or below fails, so lat -9999 is invalid while -90
     * passes.
     */
    public boolean isValid()
    {
        return (zoom >= 0 && lat > -9999 && lng > -9999);
    }
}
