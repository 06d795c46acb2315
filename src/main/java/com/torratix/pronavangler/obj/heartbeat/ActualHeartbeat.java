package com.torratix.pronavangler.obj.heartbeat;

import com.torratix.pronavangler.obj.point.Point;

/**
 * Plain holder for one status report; fields are public and filled either field by field after the
 * no-argument constructor or all at once.
 */
public class ActualHeartbeat {
    public int mode;
    public Point location;
    public double speed;
    public float heading;
    public int gpsHeading;
    public byte connectionId;
    public int requestNumber;
    public int thrust;   // current thrust
    public int thrustSetpoint;   // commanded thrust
    public int speedSetpoint;   // commanded boat speed
    public int gpsSats;
    public int hdop;
    public boolean marksAvailable;
    
    //The state flags are stored as binary data
    public boolean[] statusBits = new boolean[8];

    /**
     * Starts at Point(0,0) so location is never null before the first report arrives; statusBits
     * starts as eight false flags.
     */
    public ActualHeartbeat(){
        this.location = new Point(0,0);
    }

    /**
     * The array is stored as passed, not copied, so a shorter array makes the flag getters below
     * return false.
     */
    public ActualHeartbeat(int mode, Point location, float heading, int thrust, double speed, boolean[] statusBits, int gpsHeading, int thrustSetpoint, int speedSetpoint, int gpsSats, int hdop, boolean marksAvailable){
        this.mode = mode;
        this.location = location;
        this.heading = heading;
        this.speed = speed;
        this.statusBits = statusBits;
        this.gpsHeading = gpsHeading;
        this.thrust = thrust;
        this.thrustSetpoint = thrustSetpoint;
        this.speedSetpoint = speedSetpoint;
        this.gpsSats = gpsSats;
        this.hdop = hdop;
        this.marksAvailable = marksAvailable;
    }

    /**
     * Each flag getter checks the array length first, so a short or empty array reads as false
     * instead of throwing.
     */
    public boolean propIsOn(){
        if (statusBits.length >1)

            return statusBits[1]; //True if the prop is on

        return false;
    }

    public boolean calRecommend(){
        if (statusBits.length >=3)

            return statusBits[2]; //True if a calibration would improve
        return false;           //maneuvering / station keeping.
    }

    public boolean gpsFailure(){
        if (statusBits.length >=5)

            return statusBits[4]; //True if the boat gps
        return false;           //has failed / stopped responding
    }

    public boolean anchorPaused(){
        if (statusBits.length >=7)
            return statusBits[6]; //True if the anchor hold
        return false;             //has been paused
    }

    public boolean routePaused(){
        if (statusBits.length >=8)
            return statusBits[7]; //True if the route
        return false;             //has been paused
    }
}
