// Stand-in for the Navionics SDK's NMSProjection (the SDK isn't available on this host): turns a
// point on the most recently created NMSMapView into a coordinate, using that view's camera
// ((0, 0) when there is no view).
package com.navionics.android.nms;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;

public class NMSProjection {

    private NMSProjection() {
    }

    public static NMSLocationCoordinate2D fromScreenLocation(Point point) {
        NMSMapView view = NMSMapView.latest();
        LatLng location = view == null ? new LatLng(0, 0) : view.fromScreenLocation(point);
        return new NMSLocationCoordinate2D(location.latitude, location.longitude);
    }
}
