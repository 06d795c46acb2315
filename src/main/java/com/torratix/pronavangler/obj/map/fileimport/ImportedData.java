/*
 * Collects points and an optional name from an import and classifies the result by point count:
 * several points form a route, one an anchor point, none an error.
 */
package com.torratix.pronavangler.obj.map.fileimport;

import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;

public class ImportedData {

    final static public int TYPE_ANCHOR_POINT = 0;
    final static public int TYPE_ROUTE = 1;
    final static public int TYPE_ERROR = 2;

    private String name;
    private ArrayList<Point> points = new ArrayList<>();

    public ImportedData(){

    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    /**
     * Only "name" and "latlng" keys are used; latlng needs exactly two comma-separated numbers,
     * and any other count or unparsable number adds nothing.
     */
    public void set(String key, String value){
        if (key.equals("name")){
            setName(value);
        } else if (key.equals("latlng")){
            String[] coords = value.split(",");
            if (coords.length == 2)
                try {
                    addPoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                    PnaDebug.log_d("importing_file", "Setting Coordinates: " +  (coords[0]) + ", " + coords[1]);
                } catch (Exception e){
                    PnaDebug.printStackTrace(e);
                }
        }
    }

    public void addPoint(Point point){
        points.add(point);
    }

    public void addPoint(double lat, double lng){
        points.add(new Point(lat, lng));
    }

    /**
     * Three points give TYPE_ROUTE, one gives TYPE_ANCHOR_POINT, zero gives TYPE_ERROR.
     */
    public int getType(){
        if (points.size() > 1){
            return TYPE_ROUTE;
        } else if (points.size() == 1){
            return TYPE_ANCHOR_POINT;
        } else {
            return TYPE_ERROR;
        }
    }

    /**
     * Keeps the caller's list itself; getPoints likewise returns the live list, so outside changes
     * alter this object.
     */
    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }
}
