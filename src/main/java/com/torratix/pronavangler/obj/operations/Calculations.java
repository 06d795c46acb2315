/*
 * Static unit and spherical-geometry helpers built on the maps utility library, plus millisecond
 * constants that SharedPrefsManager combines into stored durations.
 */
package com.torratix.pronavangler.obj.operations;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.obj.point.Point;

public class Calculations {

    public static double metersToMiles(double meters) {
        // Rounds to three decimals: 1000 m gives 0.621371, times 1000 is 621.371, rounded to 621,
        // so 0.621 miles.
        return Math.round((meters * 0.000621371) * 1000) / 1000.0;
    }

    public static Point calculateLatLngFromDistanceAndHeading(double lat, double lng, double distanceMeters, double headingDegrees) {
        LatLng startPoint = new LatLng(lat, lng);
        LatLng endPoint = SphericalUtil.computeOffset(startPoint, distanceMeters, headingDegrees);
        return new Point(endPoint.latitude,endPoint.longitude);
    }

    public static double computeHeadingBetweenPoints(LatLng point1, LatLng point2) {
        double heading = SphericalUtil.computeHeading(point1, point2);
        // computeHeading yields -180 to 180 degrees, so -90 becomes 270 here.
        if (heading < 0)
            heading += 360;
        return heading;
    }


    public static final long TIME_1_MINUTE_MILLIS = 60000;
    public static final long TIME_1_HOUR_MILLIS = TIME_1_MINUTE_MILLIS * 60;
    public static final long TIME_DAY_MILLIS = TIME_1_HOUR_MILLIS * 24;

}
