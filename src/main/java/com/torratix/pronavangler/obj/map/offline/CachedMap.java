/*
 * Describes one offline map: a name and four bounding-box corners parsed from metadata text, plus
 * tile files whose total size is computed on demand and cached. The metadata must be exactly two
 * lines, the second holding a label, one colon and four comma-separated numbers in north, east,
 * south, west order. Any other shape returns early and leaves all four corners null.
 */
package com.torratix.pronavangler.obj.map.offline;

import com.google.android.gms.maps.model.LatLng;
import com.torratix.pronavangler.obj.operations.ProNavOperations;

import java.io.File;

public class CachedMap
{
    public File metaFile;
    public String name;
    public LatLng northeast;
    public LatLng northwest;
    public LatLng southeast;
    public LatLng southwest;
    public File[] tiles;

    /**
     * -1 means calculateSize has not run yet, because getSize only reads this field and never
     * computes it.
     */
    private double size = -1;

    public CachedMap(String name, String metaText)
    {
        this.name = name;
        parseCachedMapString(metaText);
    }

    private void parseCachedMapString(String text)
    {
        String[] lines = text.split("\n");
        if (lines.length != 2)
        {
            return;
        }

        // For example a second line "b:50.1,-1.2,49.8,-1.6" gives north 50.1 and west -1.6, so
        // northwest becomes (50.1, -1.6). A second colon anywhere yields three parts and is
        // rejected.
        String[] bounds = lines[1].split(":");
        if (bounds.length != 2)
        {
            return;
        }


        String[] boundNums = bounds[1].split(",");
        if (boundNums.length != 4)
        {
            return;
        }


        // A value that is not a number throws NumberFormatException out of the constructor,
        // instead of taking the quiet early return used for wrong counts.
        double north = Double.parseDouble(boundNums[0]);
        double east = Double.parseDouble(boundNums[1]);
        double south = Double.parseDouble(boundNums[2]);
        double west = Double.parseDouble(boundNums[3]);

        this.northeast = new LatLng(north, east);
        this.northwest = new LatLng(north, west);
        this.southwest = new LatLng(south, west);
        this.southeast = new LatLng(south, east);
    }

    public double getSize()
    {
        return this.size;
    }

    /**
     * Sums whatever tiles holds at call time and stores the result, so getSize returns it until
     * the next call.
     */
    public double calculateSize()
    {
        this.size = ProNavOperations.getFileSizeSum(tiles);
        return this.size;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
