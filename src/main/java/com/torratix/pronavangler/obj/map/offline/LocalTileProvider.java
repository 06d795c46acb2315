package com.torratix.pronavangler.obj.map.offline;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Serves the tiles DownloadTilesTask saved as "<map name>_<zoom>.<x>.<y>.nomedia" in
 * ProNav/CachedTiles, from any cached map; NO_TILE where none was saved.
 */
public class LocalTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private File tileFolder;

    public LocalTileProvider(AssetManager assets, Context context) {
        this.tileFolder = new File(context.getExternalFilesDir(null).getPath() + "/ProNav/CachedTiles");
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        final String suffix = "_" + zoom + "." + x + "." + y + ".nomedia";
        File[] files = tileFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(suffix)) {
                    try {
                        return new Tile(TILE_SIZE, TILE_SIZE, FileUtils.readFileToByteArray(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return NO_TILE;
    }
}
