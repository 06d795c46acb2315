// Stand-in for the Navionics SDK's NMSMarker (the SDK isn't available on this host): a marker shown
// on an NMSMapView from setMap(view) until setMap(null); each change redraws it. Compared by
// identity.
package com.navionics.android.nms;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.navionics.android.nms.model.CGPoint;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;

public class NMSMarker {

    private NMSLocationCoordinate2D position;
    private Bitmap image;
    private CGPoint anchor = CGPoint.CGPointMake(0.5f, 1f);
    private float opacity = 1f;
    private int zIndex;
    private String title;
    private NMSMapView map;
    private Marker shown;

    private NMSMarker(NMSLocationCoordinate2D position) {
        this.position = position;
    }

    public static NMSMarker markerWithPosition(NMSLocationCoordinate2D position) {
        return new NMSMarker(position);
    }

    public NMSLocationCoordinate2D getPosition() {
        return position;
    }

    public void setPosition(NMSLocationCoordinate2D position) {
        this.position = position;
        redraw();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        redraw();
    }

    public void setAnchor(CGPoint anchor) {
        this.anchor = anchor;
        redraw();
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        redraw();
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        redraw();
    }

    public void setTitle(String title) {
        this.title = title;
        redraw();
    }

    public void setMap(NMSMapView map) {
        this.map = map;
        redraw();
    }

    private void redraw() {
        if (shown != null) {
            shown.remove();
            shown = null;
        }
        if (map != null) {
            shown = map.addMarker(new MarkerOptions()
                    .position(new LatLng(position.getLatitude(), position.getLongitude()))
                    .icon(image == null ? null : BitmapDescriptorFactory.fromBitmap(image))
                    .anchor(anchor.x, anchor.y)
                    .alpha(opacity)
                    .zIndex(zIndex)
                    .title(title));
        }
    }
}
