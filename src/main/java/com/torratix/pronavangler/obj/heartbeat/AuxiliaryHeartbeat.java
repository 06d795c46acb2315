/*
 * Plain holder for auxiliary status values: firmware and hardware versions, GPS HDOP, satellite
 * count and a compass rating, all set by the constructor.
 */
package com.torratix.pronavangler.obj.heartbeat;

public class AuxiliaryHeartbeat {

    public int fwVersion; //Firmware version
    public int hwVersion; //Hardware version

    public int gpsHDOP;
    public int gpsNumSats;
    public int compassRating;

    public AuxiliaryHeartbeat(int fwVersion, int hwVersion, int gpsHDOP, int gpsNumSats, int compassRating){
        this.fwVersion = fwVersion;
        this.hwVersion = hwVersion;
        this.gpsHDOP = gpsHDOP;
        this.gpsNumSats = gpsNumSats;
        this.compassRating = compassRating;
    }
}
