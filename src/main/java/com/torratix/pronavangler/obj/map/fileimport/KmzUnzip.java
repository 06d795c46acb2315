/*
 * Opens the content at a Uri as a zip and walks its entries. The first non-directory entry whose
 * name ends in ".kml", in any case, is written to a fixed file in the app cache, and its path is
 * returned.
 */
package com.torratix.pronavangler.obj.map.fileimport;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A KMZ is a zip holding a KML; this copies the first .kml entry to the cache folder.
 */
public class KmzUnzip {

    private Context context;

    /**
     * The Context supplies the ContentResolver that opens the Uri and the cache folder that
     * receives the copy.
     */
    public KmzUnzip(Context context) {
        this.context = context;
    }

    // Returns the path of the extracted KML
    public String getKmlFromKmz(Uri uri) throws IOException {
        // try-with-resources closes the zip stream on return and on any exception.
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".kml")) {
                    // The name is fixed, so each import overwrites the previous file.
                    File kml = new File(context.getCacheDir(), "imported.kml");
                    copy(zip, new FileOutputStream(kml));
                    return kml.getPath();
                }
            }
        }
        // Reached when no entry matches, including an empty archive.
        throw new FileNotFoundException("No KML in " + uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Wrapping out here makes copy close the file it was given.
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                o.write(buffer, 0, n);
            }
        }
    }
}
