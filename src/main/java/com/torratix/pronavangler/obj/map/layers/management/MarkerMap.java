/*
 * Gives a reverse lookup from a map marker object back to its MarkerInfo. It covers both Google
 * Maps markers and NMSMarker objects and keeps a separate HashMap for each kind. put picks the map
 * by whether the MarkerInfo holds a Google marker, and remove checks both kinds on their own.
 */
package com.torratix.pronavangler.obj.map.layers.management;

import com.google.android.gms.maps.model.Marker;
import com.navionics.android.nms.NMSMarker;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;

import java.util.HashMap;

public class MarkerMap {

    private HashMap<Marker, MarkerInfo> googleMarkers = new HashMap<Marker, MarkerInfo>();
    private HashMap<NMSMarker, MarkerInfo> nmsMarkers = new HashMap<>();

    public MarkerInfo get(Marker marker){
        return googleMarkers.get(marker);
    }

    public MarkerInfo get(NMSMarker nmsMarker){
        return nmsMarkers.get(nmsMarker);
    }

    public void put(MarkerInfo markerInfo){

        // If there is no Google marker, the NMS marker becomes the key even when it is null, since
        // HashMap accepts a null key.
        if(markerInfo.getMarker().marker != null){
            googleMarkers.put(markerInfo.getMarker().marker, markerInfo);
        }else{
            nmsMarkers.put(markerInfo.getMarker().nmsMarker, markerInfo);
        }

    }

    public void remove(MarkerInfo markerInfo){

        // A null MarkerInfo, or one without a marker, is ignored.
        if(markerInfo == null || markerInfo.getMarker() == null)
            return;

        if(markerInfo.getMarker().marker != null){
            googleMarkers.remove(markerInfo.getMarker().marker);
        }

        if(markerInfo.getMarker().nmsMarker != null){
            nmsMarkers.remove(markerInfo.getMarker().nmsMarker);
        }
    }

}
