package com.torratix.pronavangler.obj.map.offline;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Serves the tiles DownloadTilesTask saved as <map name>_<zoom>.<x>.<y>.nomedia in
 * ProNav/CachedTiles, from whichever cached map has the tile; NO_TILE where none was saved, so the
 * satellite map shows through.
 */
public class LocalTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private File tileFolder;

    public LocalTileProvider(AssetManager assets, Context context) {
        tileFolder = new File(context.getExternalFilesDir(null).getPath() + "/ProNav/CachedTiles");
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // For example zoom 2, x 3, y 4 gives "_2.3.4.nomedia". The leading "_" keeps it from
        // matching a zoom 12 file, which ends in "_12.3.4.nomedia".
        final String suffix = "_" + zoom + "." + x + "." + y + ".nomedia";
        File[] files = tileFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });
        // listFiles gives null when the folder is missing. With several maps holding the tile, the
        // first one listed is used.
        if (files != null && files.length > 0) {
            try {
                return new Tile(TILE_SIZE, TILE_SIZE, FileUtils.readFileToByteArray(files[0]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A failed read also ends here.
        return NO_TILE;
    }
}
