// Stand-in for the Navionics SDK's NMSMapFragment (the SDK isn't available on this host): an
// androidx Fragment whose view is an NMSMapView (the plain map of the Google Maps stand-in).
package com.navionics.android.nms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.navionics.android.nms.NMSMapView;

public class NMSMapFragment extends Fragment {

    private NMSMapView mapView;

    public NMSMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new NMSMapView(inflater.getContext());
        } else if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        return mapView;
    }

    public NMSMapView getMapView() {
        return mapView;
    }
}
