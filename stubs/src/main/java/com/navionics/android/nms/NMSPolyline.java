// Stand-in for the Navionics SDK's NMSPolyline (the SDK isn't available on this host): a line shown
// on an NMSMapView from setMap(view) until setMap(null); each change redraws it. Compared by
// identity.
package com.navionics.android.nms;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.navionics.android.nms.model.NMSColor;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;

public class NMSPolyline {

    private final NMSMutablePath path;
    private NMSColor strokeColor = NMSColor.argb(1, 0, 0, 0);
    private float strokeWidth = 1;
    private NMSMapView map;
    private Polyline shown;

    private NMSPolyline(NMSMutablePath path) {
        this.path = new NMSMutablePath();
        this.path.coordinates.addAll(path.coordinates);
    }

    public static NMSPolyline polylineWithPath(NMSMutablePath path) {
        return new NMSPolyline(path);
    }

    public void setStrokeColor(NMSColor color) {
        this.strokeColor = color;
        redraw();
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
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
            PolylineOptions options = new PolylineOptions()
                    .color(Color.argb(Math.round(strokeColor.alpha * 255), Math.round(strokeColor.red * 255),
                            Math.round(strokeColor.green * 255), Math.round(strokeColor.blue * 255)))
                    .width(strokeWidth);
            for (NMSLocationCoordinate2D coordinate : path.coordinates) {
                options.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            }
            shown = map.addPolyline(options);
        }
    }
}
