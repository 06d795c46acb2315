// Stand-in for Google Maps' TileOverlay (play-services-maps can't run without Google Play services
// on this host): tiles from a TileProvider drawn by the stand-in map view until remove(). Decoded
// tiles are kept in a small cache; a null tile is asked for again on the next draw.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TileOverlay {

    private static final int CACHED_TILES = 64;

    private final PlainMapView map;
    private final TileProvider provider;
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHED_TILES;
        }
    };

    TileOverlay(PlainMapView map, TileOverlayOptions options) {
        this.map = map;
        this.provider = options.tileProvider;
    }

    /**
     * Returns the decoded tile, or null when the provider has none.
     */
    Bitmap bitmap(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Tile tile = provider == null ? null : provider.getTile(x, y, zoom);
        if (tile == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (tile != TileProvider.NO_TILE && tile.data != null) {
            bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        }
        cache.put(key, bitmap);
        return bitmap;
    }

    public void remove() {
        map.remove(this);
    }
}
