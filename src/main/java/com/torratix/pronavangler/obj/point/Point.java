/*
 * Holds one coordinate twice: as the public lat and lng fields, which Gson serializes as Lat and
 * Lng, and as a LatLng. The getters read the LatLng but toString reads the fields, so code that
 * writes lat or lng directly must also call setLocation to keep the two in step.
 */
package com.torratix.pronavangler.obj.point;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.Arrays;

public class Point {

    private LatLng location;

    @SerializedName("Lat")
    public double lat;
    @SerializedName("Lng")
    public double lng;

    /**
     * Transient, so it is kept out of the Gson output.
     */
    transient public long id;

    public Point(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        location = new LatLng(lat, lng);

    }
    public Point(LatLng latLng){
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
        location = latLng;
    }

    /**
     * Reads longitude from the first column and latitude from the second. With null input or fewer
     * than two columns the point keeps 0,0; a parse failure is thrown.
     */
    public Point (String csvString) throws Exception{
        if (csvString != null) {
            String[] values = csvString.split(",");
            PnaDebug.log_d("parsing_file", Arrays.toString(values));
            if (values.length >= 2) {
                try{
                    lat = Double.parseDouble(values[1]);
                    lng = Double.parseDouble(values[0]);
                }catch(Exception e){
                    PnaDebug.printStackTrace(e);
                    throw e;
                }
            }
        }
        location = new LatLng(lat, lng);
    }

    public void setLocation(LatLng latLng){
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
        location = latLng;
    }
    public LatLng getLocation(){
        return location;
    }
    public double getLat(){
        return location.latitude;
    }
    public double getLng(){
        return location.longitude;
    }

    /**
     * Prints latitude first, the reverse of the CSV column order, so the point read from 10,20
     * prints as 20.0,10.0.
     */
    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
