/*
 * Static helpers that unpack heartbeat broadcasts from Intent extras, export routes and anchors as
 * KML or a line-based .pna text, find cached offline-map files, and do small numeric conversions.
 * Each export builds a string and hands it to createTextFile with a path in the app's external
 * files folder, getting back that path or null. getCachedMaps reads the .pnmap metadata files in
 * the CachedTiles folder, and getCachedMapFiles uses one map's name to pick out the other files in
 * that folder that belong to it.
 */
package com.torratix.pronavangler.obj.operations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.AuxiliaryHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.map.offline.CachedMap;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class ProNavOperations {

    /**
     * Looks up this app's own package with its activities filled in; a NameNotFoundException is
     * only logged, leaving null for the caller.
     */
    public static PackageInfo getPackageInfo(Activity activity) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Each field is read under a fixed key, so the sender must use the same keys and types; a
     * missing extra, or one stored as another type, yields the default (mode 1, otherwise zero or
     * false), and motorState is null when absent.
     */
    public static ActualHeartbeat parseActualHeartbeat(Intent intent) {
        int mode = intent.getIntExtra("mode", 1);
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        float heading = intent.getFloatExtra("heading", 0);
        double speed = intent.getDoubleExtra("speed", 0);
        int thrust = intent.getIntExtra("thrust", 0);
        boolean[] motorValues = intent.getBooleanArrayExtra("motorState");
        int gpsHeading = intent.getIntExtra("gpsHeading",0);
        int thrustSetpoint = intent.getIntExtra("thrustSetpoint",0);
        int speedSetpoint = intent.getIntExtra("speedSetpoint",0);
        int gpsSats = intent.getIntExtra("gps_sats",0);
        int hdop = intent.getIntExtra("hdop",0);
        boolean marksAvailable = intent.getBooleanExtra("marksAvailable",false);
        return new ActualHeartbeat(mode,new Point(lat,lng),heading,thrust,speed,motorValues,
                gpsHeading,thrustSetpoint,speedSetpoint,gpsSats,hdop,marksAvailable);
    }

    /**
     * heading must be sent as a float and ptNum as a short, since the typed getters fall back to 0
     * otherwise.
     */
    public static CommandedHeartbeat parseCommandedHeartbeat(Intent intent) {
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        float heading = intent.getFloatExtra("heading", 0);
        short ptNum = intent.getShortExtra("ptNum", (short)0);
        return new CommandedHeartbeat(new Point(lat,lng),heading,ptNum);
    }

    public static PhoneHeartbeat parsePhoneHeartbeat(Intent intent) {
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        float heading = intent.getFloatExtra("heading", 0);
        double speed = intent.getDoubleExtra("speed", 0);
        return new PhoneHeartbeat(new Point(lat,lng),heading,speed);
    }

    /**
     * GPS quality arrives here under gpsHDOP and gpsNumSats, not the hdop and gps_sats keys of the
     * actual heartbeat.
     */
    public static AuxiliaryHeartbeat parseAuxiliaryHeartbeat(Intent intent) {
        int buildVersion = intent.getIntExtra("firmwareVersion", 0);
        int hardwareVersion = intent.getIntExtra("hardwareVersion",0);
        int gpsHDOP = intent.getIntExtra("gpsHDOP",0);
        int gpsNumSats = intent.getIntExtra("gpsNumSats",0);
        int compassRating = intent.getIntExtra("compassRating",0);
        return new AuxiliaryHeartbeat(buildVersion,hardwareVersion,gpsHDOP,gpsNumSats,compassRating);
    }

    /**
     * Scales by 10^places, rounds to nearest with halves going up, and scales back: round(3.14159,
     * 2) computes 314 / 100.0 = 3.14.
     */
    public static double round(double value, int places) {
        double factor = (int)Math.pow(10,places);
        return Math.round(value*factor)/factor;
    }

    /**
     * Standard web-Mercator tile path zoom/x/y: at zoom 1, lat 0 and lon 0 give x =
     * floor(180/360*2) = 1 and y = floor((1 - ln(1)/pi)/2*2) = 1, so "1/1/1".
     */
    public static String getMapTile(double lat, double lon, int zoom) {
        int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) );
        int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) );
        // Clamping keeps both indices within 0 to 2^zoom - 1, since longitude 180 or latitudes
        // beyond about ±85.05 degrees would compute an index off the grid.
        if (xtile < 0)
            xtile=0;
        if (xtile >= (1<<zoom))
            xtile=((1<<zoom)-1);
        if (ytile < 0)
            ytile=0;
        if (ytile >= (1<<zoom))
            ytile=((1<<zoom)-1);
        return("" + zoom + "/" + xtile + "/" + ytile);
    }

    /**
     * One LineString placemark with a coordinate line per route point, in route order; an empty
     * route yields an empty coordinates element.
     */
    public static String createRouteKML(Route route) {
        String fileText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "\t<Document>\n" +
                "\t\t<Placemark>\n" +
                "\t\t\t<LineString>\n" +
                "\t\t\t\t<coordinates>\n";
        for (RoutePoint point : route.routePoints) {
            // KML lists longitude before latitude, with altitude fixed at 0.
            fileText += (point.getLng()+","+point.getLat()+",0\n");
        }
        fileText += "\t\t\t\t</coordinates>\n" +
                "\t\t\t</LineString>\n" +
                "\t\t</Placemark>\n" +
                "\t</Document>\n" +
                "</kml>";
        // Always writes the same route.kml, replacing any earlier export; returns that path, or
        // null if writing failed.
        return createTextFile(ProNavAngler.getAppContext().getExternalFilesDir(null).getPath() + "/route.kml",fileText);
    }

    /**
     * Same layout as createRouteKML but with a single Point placemark, written to anchor.kml.
     */
    public static String createAnchorKML(Point anchorPoint) {
        String fileText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "\t<Document>\n" +
                "\t\t<Placemark>\n" +
                "\t\t\t<Point>\n" +
                "\t\t\t\t<coordinates>\n" +
                anchorPoint.getLng()+","+anchorPoint.getLat()+",0\n" +
                "\t\t\t\t</coordinates>\n" +
                "\t\t\t</Point>\n" +
                "\t\t</Placemark>\n" +
                "\t</Document>\n" +
                "</kml>";
        return createTextFile(ProNavAngler.getAppContext().getExternalFilesDir(null).getPath() + "/anchor.kml",fileText);
    }

    /**
     * The flag decides the cast, so object must be an AnchorPoint when isAnchor is true and a
     * Route otherwise, or a ClassCastException is thrown.
     */
    public static String createPnaExportFile(boolean isAnchor, Object object) {
        String fileText, fileName;
        if (isAnchor) {
            AnchorPoint anchor = (AnchorPoint)object;
            fileName = anchor.pointName;
            fileText = "type:anchor\n"+
                    "name:"+anchor.pointName+"\n";
            // latlng puts latitude first, the reverse of the KML exports; a route gets one such
            // line per point, in order.
            fileText += "latlng:"+anchor.getLat()+","+anchor.getLng()+"\n";

        }
        else {
            Route route = (Route)object;
            fileName = route.routeName;
            fileText = "type:route\n"+
                    "name:"+route.routeName+"\n";
            for (int i = 0; i < route.routePoints.size(); i++) {
                fileText += "latlng:"+route.routePoints.get(i).getLat()+","+route.routePoints.get(i).getLng()+"\n";
            }
        }
        // The name must be non-null since trim is called on it; an empty or all-whitespace name
        // becomes "unnamed", others are used untrimmed, and exporting two items with the same name
        // replaces the first file.
        if (fileName.trim().equals(""))
            fileName = "unnamed";
        return createTextFile(ProNavAngler.getAppContext().getExternalFilesDir(null).getPath() + "/"+fileName+".pna",fileText);
    }

    /**
     * Returns null when writing fails, so callers must handle a null result.
     */
    public static String createTextFile(String filepath, final String str) {
        FileWriter fw = null;
        try {
            // append is false, so an existing file at the path is replaced.
            fw = new FileWriter(filepath, false);
            fw.write(str);
            fw.close();
        } catch (Exception e) {
            // Any failure, including a failed write after opening, closes the writer quietly (a
            // null writer is ignored) and returns null as the error signal.
            e.printStackTrace();
            IOUtils.closeQuietly(fw);
            return null;
        }
        System.out.println(filepath);
        return filepath;
    }

    //used to extract and return the entire txt file as a whole string, with the \n delimiters included
    private static String readTextFile(File file) {
        // Stays empty if reading fails, because it is only assigned after the whole file has been
        // read.
        String retString = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            StringBuilder text = new StringBuilder();
            line = br.readLine();
            // readLine drops terminators, so '\n' is added back after every line, including the
            // last; the text always ends in '\n' when the file has any lines, and CRLF endings
            // come back as '\n'.
            while (line != null) { //keep looping till we're finished
                text.append(line);
                text.append('\n');
                line = br.readLine();
            }
            retString = text.toString();
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return retString;
    }

    public static ArrayList<CachedMap> getCachedMaps(Context context) {
        File file = new File(context.getExternalFilesDir(null).getPath() +
                "/ProNav/CachedTiles/");
        // Creates the folder on first use, so a fresh install lists an empty folder.
        if (!file.exists())
            file.mkdirs();

        //filter only files that are ProNav map files (pnmap)
        ArrayList<CachedMap> cachedMaps = new ArrayList<CachedMap>();
        File[] fileList = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".pnmap"))
                    return true;
                else
                    return false;
            }
        });
        // listFiles returns null on an I/O error or when the path is not a directory; an empty
        // list is returned then.
        if (fileList != null)
            for (File cacheMetadataFile : fileList) {
                // Each map is built from its file name and the file's full text, and metaFile
                // keeps the file so callers can reach it later.
                CachedMap cachedMap = new CachedMap(cacheMetadataFile.getName(),readTextFile(cacheMetadataFile));
                cachedMap.metaFile = cacheMetadataFile;
                cachedMaps.add(cachedMap);
            }
        return cachedMaps;
    }

    /**
     * Returns null if the folder is missing. It matches any non-.pnmap file whose name starts with
     * mapName without its .pnmap ending (the map's name and time) and "_", so dots in a map's name
     * don't pick up other maps' files, nor does a map whose name ends another's.
     */
    public static File[] getCachedMapFiles(final String mapName,Context context) {
        // Unlike getCachedMaps, this does not create the folder.
        File file = new File(context.getExternalFilesDir(null).getPath() +
                "/ProNav/CachedTiles/");

        return file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".pnmap"))
                    return false;
                else {
                    // The regex strips only a trailing .pnmap: "Bay.pnmap" gives prefix "Bay_", so
                    // "Bay_1" matches and "Bay2_1" does not; a mapName of just ".pnmap" splits
                    // into no parts and matches nothing.
                    String[] mapNameParts = mapName.split("\\.pnmap$");
                    if (mapNameParts.length < 1)
                        return false;
                    else {
                        if (name.startsWith(mapNameParts[0] + "_")) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Sums sizes in mebibytes rounded to two places: files of 1,048,576 and 524,288 bytes give
     * 1.5; a null array gives 0.0.
     */
    public static double getFileSizeSum(File[] files) {
        double sum = 0;
        if (files != null) {
            for (File f : files) {
                //get values in megabytes
                sum += ((f.length() / 1024.0) / 1024.0);
            }
        }
        return round(sum,2);
    }

    /**
     * Adds or subtracts one full turn, so inputs from -360 up to 720 land in 0 to 360: 370 becomes
     * 10 and -10 becomes 350.
     */
    public static float getHeadingTo360Range(float heading) {
        if (heading >= 360)
            heading -= 360;
        else if (heading < 0) {
            heading += 360;
        }
        return heading;
    }
}
