// Stand-in for the Navionics SDK's NMSMutablePath (the SDK isn't available on this host): the
// coordinates of a polyline in order.
package com.navionics.android.nms;

import com.navionics.android.nms.model.NMSLocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

public class NMSMutablePath {

    final List<NMSLocationCoordinate2D> coordinates = new ArrayList<>();

    public NMSMutablePath() {
    }

    public void addCoordinate(NMSLocationCoordinate2D coordinate) {
        coordinates.add(coordinate);
    }
}
