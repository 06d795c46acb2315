package com.torratix.pronavangler.obj.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.z_debug.PnaDebug;

/**
 * The phone's own GPS: each fix becomes the phone heartbeat that MainActivity shows.
 */
public class GPSLocation implements LocationListener {

    // metres per second to miles per hour, the unit the speed field shows
    private static final double MPS_TO_MPH = 2.23694;

    private final MainActivity activity;

    public GPSLocation(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts phone location updates; called once the location permission is granted.
     */
    @SuppressLint("MissingPermission")
    public void startDeviceGps() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // 1000 ms interval and 0 m minimum distance, so a fix arrives every second even when
            // the boat is still. A missing permission or provider is logged here and never reaches
            // the caller.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (Exception e) {
            PnaDebug.printStackTrace(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Speed arrives in m/s; for example 2 m/s × 2.23694 = 4.47 mph, which the speed field
        // shows as 4.5.
        Mode.values.setValuesFromPhoneHeartbeat(new Point(location.getLatitude(), location.getLongitude()),
                location.getBearing(), location.getSpeed() * MPS_TO_MPH);
        // Sent only after the values are stored, so receivers read this fix.
        Mode.values.sendBroadcast(activity, Values.PHONE_HEARTBEAT);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
