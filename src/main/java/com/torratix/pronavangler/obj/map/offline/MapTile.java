package com.torratix.pronavangler.obj.map.offline;

/**
 * One slippy-map tile; toString gives "zoom/x/y", the path form the tile server takes.
 */
public class MapTile {

    private int x;
    private int y;
    private int zoom;

    /**
     * Built as (x, y, zoom), but toString puts zoom first: new MapTile(3, 5, 4) gives "4/3/5".
     */
    public MapTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
