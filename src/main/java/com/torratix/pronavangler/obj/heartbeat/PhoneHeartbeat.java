/*
 * Plain holder for a phone's position, heading and speed, all set by the constructor into public
 * fields.
 */
package com.torratix.pronavangler.obj.heartbeat;

import com.torratix.pronavangler.obj.point.Point;

public class PhoneHeartbeat {
    public Point location;
    public float heading;
    public double speed;

    public PhoneHeartbeat(Point location, float heading, double speed){
        this.location = location;
        this.heading = heading;
        this.speed = speed;
    }
}
