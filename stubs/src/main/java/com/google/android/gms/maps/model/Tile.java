// Stand-in for Google Maps' Tile (play-services-maps can't run without Google Play services on this
// host): one map tile image, its size in pixels and its encoded (PNG or JPEG) bytes.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
