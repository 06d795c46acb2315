/*
 * Plain holder pairing a commanded location and heading with a request number; the constructor
 * keeps the given Point reference.
 */
package com.torratix.pronavangler.obj.heartbeat;

import com.torratix.pronavangler.obj.point.Point;

public class CommandedHeartbeat {

    public Point location;
    public float heading;
    public int requestNumber;

    public CommandedHeartbeat(Point location, float heading, int requestNumber){

        this.location = location;
        this.heading = heading;
        this.requestNumber = requestNumber;
    }
}
