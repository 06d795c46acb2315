// Stand-in for the Navionics SDK's NMSCameraPosition (the SDK isn't available on this host): a
// camera target and zoom.
package com.navionics.android.nms;

import com.navionics.android.nms.model.NMSLocationCoordinate2D;

public class NMSCameraPosition {

    private final NMSLocationCoordinate2D target;
    private final float zoom;

    private NMSCameraPosition(NMSLocationCoordinate2D target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static NMSCameraPosition cameraWithTarget(NMSLocationCoordinate2D target, float zoom) {
        return new NMSCameraPosition(target, zoom);
    }

    public NMSLocationCoordinate2D getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
