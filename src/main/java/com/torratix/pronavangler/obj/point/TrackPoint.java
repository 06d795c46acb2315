/*
 * A Point stamped with a time in milliseconds; the two-argument constructor leaves that time at 0
 * until setTimeMillis is called.
 */
package com.torratix.pronavangler.obj.point;

public class TrackPoint extends Point{

    private long time;

    public TrackPoint(double lat, double lng) {
        super(lat, lng);
    }
    public TrackPoint(double lat, double lng, long timeMillis){
        super(lat, lng);
        time = timeMillis;
    }
    public void setTimeMillis(long timeMillis){
        time = timeMillis;
    }
    public long getTimeMillis(){
        return time;
    }
}
