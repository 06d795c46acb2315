// Stand-in for Google Maps' CameraUpdate (play-services-maps can't run without Google Play services
// on this host): a camera change, worked out against the map view when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.PlainMapView;

import java.util.function.Function;

public final class CameraUpdate {

    private final Function<PlainMapView, CameraPosition> change;

    CameraUpdate(Function<PlainMapView, CameraPosition> change) {
        this.change = change;
    }

    CameraPosition resolve(PlainMapView view) {
        return change.apply(view);
    }
}
