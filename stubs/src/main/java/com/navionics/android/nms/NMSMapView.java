// Stand-in for the Navionics SDK's NMSMapView (the SDK isn't available on this host): the same
// plain map view as the Google Maps stand-in (PlainMapView), with the Navionics camera and settings
// calls. The most recently created one serves NMSProjection.
package com.navionics.android.nms;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PlainMapView;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;

import java.lang.ref.WeakReference;

public class NMSMapView extends PlainMapView {

    private static WeakReference<NMSMapView> latest = new WeakReference<>(null);

    private NMSMapSettingsEdit settings = new NMSMapSettingsEdit(null);

    public NMSMapView(Context context) {
        super(context);
        latest = new WeakReference<>(this);
    }

    static NMSMapView latest() {
        return latest.get();
    }

    public NMSCameraPosition getCamera() {
        CameraPosition camera = getCameraPosition();
        return NMSCameraPosition.cameraWithTarget(
                new NMSLocationCoordinate2D(camera.target.latitude, camera.target.longitude), camera.zoom);
    }

    /** Moves at once, animated or not. */
    public void moveToCameraPosition(NMSCameraPosition position, boolean animated) {
        LatLng target = new LatLng(position.getTarget().getLatitude(), position.getTarget().getLongitude());
        moveCamera(new CameraPosition(target, position.getZoom(), 0, 0),
                GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public NMSMapSettingsEdit getSettings() {
        return new NMSMapSettingsEdit(settings);
    }

    public void setSettings(NMSMapSettingsEdit settings) {
        this.settings = new NMSMapSettingsEdit(settings);
    }
}
