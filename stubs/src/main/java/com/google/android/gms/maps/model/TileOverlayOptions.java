// Stand-in for Google Maps' TileOverlayOptions (play-services-maps can't run without Google Play
// services on this host): holds the tile provider of a tile overlay before it is added.
package com.google.android.gms.maps.model;

/**
 * Only the tile provider is kept; Google Maps' options also set zIndex, transparency, visibility
 * and fade-in.
 */
public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
