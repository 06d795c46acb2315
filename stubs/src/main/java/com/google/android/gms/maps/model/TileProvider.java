// Stand-in for Google Maps' TileProvider (play-services-maps can't run without Google Play services
// on this host): supplies the tile at x/y for a zoom level; NO_TILE means there is none there.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
