// Stand-in for the Navionics SDK's NMSLocationCoordinate2D (the SDK isn't available on this host):
// a latitude/longitude pair in degrees.
package com.navionics.android.nms.model;

public class NMSLocationCoordinate2D {

    private final double latitude;
    private final double longitude;

    public NMSLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
