// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps can't run without Google Play
// services on this host): the three camera changes the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on target at zoom, keeping tilt and bearing. */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(view -> {
            CameraPosition camera = view.getCameraPosition();
            return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate(view -> camera);
    }

    /** Shows the whole box with padding pixels free on each side, north up. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(view -> view.fitBounds(bounds, padding));
    }
}
