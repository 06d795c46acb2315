/*
 * Keeps the list of map layers, the one layer that has focus, and dedicated slots for the distance
 * tool, tracks and live view layers. The live view layer is kept only in its own slot and never in
 * the list. Because of that, list-wide work such as browsing, marker ownership lookup, clearing
 * markers and building the save state skips it. Focus changes run in order: a focused layer still
 * being created is removed, every listed layer is sent to the background, and then the new layer
 * takes focus and updates the fragment UI. The save state is the list of JSON strings the layers
 * produce, and each one knows whether it had focus.
 */
package com.torratix.pronavangler.obj.map.layers.management;

import android.view.View;

import com.google.android.gms.maps.model.Polygon;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.obj.map.layers.CurrentLocationLayer;
import com.torratix.pronavangler.obj.map.layers.DistanceToolLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.LiveViewLayer;
import com.torratix.pronavangler.obj.map.layers.TracksLayer;
import com.torratix.pronavangler.obj.map.layers.VectorLayer;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.operations.Sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class LayerManager {

    /**
     * Duplicates are allowed. The list order decides which layer getMarkerOwner returns first and
     * the order of the saved state.
     */
    private ArrayList<Layer> layers = new ArrayList<>();

    private DistanceToolLayer distanceToolLayer;
    private TracksLayer tracksLayer;
    private LiveViewLayer liveViewLayer;

    /**
     * Polygons drawn for cached map areas. They are kept so clearCachedMapBoundries can remove
     * them from the map together.
     */
    private ArrayList<Polygon> cachedMapBoundries = new ArrayList<>();

    public CurrentLocationLayer currentLocationLayer;

    /**
     * Null when no layer has focus. currentlyEditing and currentlyCreating then return false.
     */
    private Layer currentFocusLayer;

    public void addLayer(Layer layer){
        // A live view layer only replaces the slot and never enters the list. Unlike
        // setLiveViewLayer, this does not clear the previous layer's markers.
        if(layer instanceof LiveViewLayer){
            liveViewLayer = (LiveViewLayer)layer;
        }else {
            layers.add(layer);
        }
    }

    public void removeLayer(Layer layer){
        // Only detaches the first equal entry from the list. Its markers stay on the map unless
        // the caller clears them.
        layers.remove(layer);
    }

    public LinkedList<Layer> getBrowsableLayers(){
        LinkedList<Layer> browsableLayers = new LinkedList<>();

        for(Layer layer : layers){
            // VectorLayer is excluded by exact class, in addition to the isSortable check.
            if(layer.isSortable() && !layer.getClass().equals(VectorLayer.class)){
                browsableLayers.add(layer);
            }
        }

        // The list is sorted by closeness, and setDefaultFocus takes its first entry.
        return Sort.sortLayersByClosest(browsableLayers);
    }

    public boolean isVisible(Layer layer){
        return layers.contains(layer);
    }

    public ArrayList<Layer> getLayerByType(Class layerType){
        ArrayList<Layer> layerList = new ArrayList<>();

        for(Layer layer : layers){
            // The class must match exactly, so subclasses of layerType are not returned.
            if(layer.getClass().equals(layerType)){
                layerList.add(layer);
            }
        }

        return layerList;
    }

    public ArrayList<Layer> getLayers(){
       // Returns the live list itself, so any change a caller makes changes the manager.
       return layers;
    }

    public Layer getMarkerOwner(MarkerInfo markerInfo){

        for(Layer layer : layers){
            if(layer.isOwnerOf(markerInfo)){
                return layer;
            }
        }

        return null;
    }

    public void removeAllLayers(){
        Iterator<Layer> iterator;
        iterator = layers.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while clearing
        // the list it walks.
        while (iterator.hasNext()){
            Layer layer = iterator.next();
            layer.clearMarkers();
            iterator.remove();
        }

        if(liveViewLayerActive()) {
            liveViewLayer.clearMarkers();
            liveViewLayer.remove();
            liveViewLayer = null;
        }

        // The slot references are dropped here without any further clearing.
        currentFocusLayer = null;
        distanceToolLayer = null;
        tracksLayer = null;
    }

    public boolean currentlyEditing(){

        if(currentFocusLayer != null){
            return getCurrentFocusLayer().getMode() == Layer.LayerMode.EDIT;
        }

        return false;
    }

    public boolean currentlyCreating(){
        if(currentFocusLayer != null){
            return getCurrentFocusLayer().getMode() == Layer.LayerMode.CREATE;
        }

        return false;
    }

    public Layer getCurrentFocusLayer(){
        return currentFocusLayer;
    }

    public void setCurrentFocusLayer(MapFragment fragment, Layer layer, boolean zoomToLayer){

        // A layer that is still being created is discarded when focus moves elsewhere.
        if(currentlyCreating()){
            getCurrentFocusLayer().remove();
        }

        // Every listed layer goes to the background, including the incoming one if it is in the
        // list. setViewLayerFocus below then sets up the new focus.
        for(Layer l : layers){
            l.sendToBackground();
        }

        currentFocusLayer = layer;

        (fragment.getView().findViewById(R.id.naviPointLayout)).setVisibility(View.GONE);

        layer.setViewLayerFocus();
        fragment.showHideGoButton();

        // The flag controls zooming to the layer and stopping center lock.
        if(zoomToLayer){
            layer.zoomToLayer();
            fragment.stopAllCenterLock();
        }
    }

    // This method will take the current layer out of focus mode an put it into mode specified
    public void performFocusLayerModeSwap(Layer.LayerMode newMode, MapFragment fragment){

        // The old layer is converted before it is removed. A non-null result is added to the map
        // and focused without zooming. A null result, which VectorLayer always returns, resets the
        // action bar instead.
        if(currentFocusLayer != null){
            Layer layer = getCurrentFocusLayer().convertLayerToMode(newMode);
            getCurrentFocusLayer().remove();

            if(layer != null) {
                layer.addLayerToMap(fragment);
                setCurrentFocusLayer(fragment, layer, false);
            }else{
                fragment.setActionBarToDefault();
                fragment.hideActionButtons();
            }
        }
    }

    public void clearCurrentCreateLayer(){
        if(currentFocusLayer != null){
            // Only a layer in CREATE mode is removed, both from the list and from the map. A
            // focused layer in any other mode is kept.
            if(currentFocusLayer.getMode() == Layer.LayerMode.CREATE){
                removeLayer(currentFocusLayer);
                currentFocusLayer.remove();
                currentFocusLayer = null;
            }
        }
    }

    public void removeCurrentFocusLayer(MapFragment fragment){
        if(currentFocusLayer != null){
            currentFocusLayer.remove();
        }

        currentFocusLayer = null;

        fragment.showHideGoButton();
    }

    public void setDefaultFocus(MapFragment fragment){
        LinkedList<Layer> browsableLayers = getBrowsableLayers();

        // The closest browsable layer gets focus. If none exist, focus is dropped and the action
        // bar, action buttons and navigation point panel are reset.
        if(browsableLayers.size() > 0){
            setCurrentFocusLayer(fragment, browsableLayers.peekFirst(), false);
        }else{
            removeCurrentFocusLayer(fragment);
            fragment.setActionBarToDefault();
            fragment.hideActionButtons();

            fragment.getView().findViewById(R.id.naviPointLayout).setVisibility(View.GONE);
        }
    }

    public ArrayList<String> getMapSaveState(){
        ArrayList<String> mapState = new ArrayList<>();

        for(Layer layer : layers){
            // Focus is checked with equals. Layers that return a null state string are left out of
            // the saved state.
            String layerState = layer.getLayerStateString(layer.equals(currentFocusLayer));
            if(layerState != null){
                mapState.add(layerState);
            }
        }

        return mapState;
    }

    public void addCachedMapBoundry(Polygon cachedMapBoundry){
        cachedMapBoundries.add(cachedMapBoundry);
    }

    public void clearCachedMapBoundries(){
        if(cachedMapBoundries == null){
            return;
        }

        for(Polygon p : cachedMapBoundries){
            p.remove();
        }

        cachedMapBoundries.clear();
    }

    public DistanceToolLayer getDistanceToolLayer(){
        return distanceToolLayer;
    }

    public boolean distanceToolLayerActive() {
        return distanceToolLayer != null;
    }

    public void setDistanceToolLayer(DistanceToolLayer distanceToolLayer){
        // The previous distance tool layer has its markers cleared and leaves the list before it
        // is replaced.
        clearDistanceToolLayer();
        this.distanceToolLayer = distanceToolLayer;
    }

    public void clearAllMarkers(){
        for(Layer layer : getLayers()){
            layer.clearMarkers();
        }
    }

    public void clearDistanceToolLayer(){
        if(distanceToolLayer != null){
            distanceToolLayer.clearMarkers();
            removeLayer(distanceToolLayer);
            distanceToolLayer = null;
        }
    }

    public LiveViewLayer getLiveViewLayer(){
        return liveViewLayer;
    }

    public boolean liveViewLayerActive(){
        return liveViewLayer != null;
    }

    public void setLiveViewLayer(LiveViewLayer liveViewLayer){
        // The old live view layer's markers are cleared before the slot is replaced.
        clearLiveViewLayer();
        this.liveViewLayer = liveViewLayer;
    }

    private void clearLiveViewLayer(){
        if(liveViewLayerActive()){
            liveViewLayer.clearMarkers();
            liveViewLayer = null;
        }
    }

    public boolean tracksActive(){
        return tracksLayer != null;
    }

    public TracksLayer getTracksLayer(){
        return tracksLayer;
    }

    public void setTracksLayer(TracksLayer tracksLayer){
        // The old tracks layer's markers are cleared before the slot is replaced.
        clearTracksLayer();
        this.tracksLayer = tracksLayer;
    }

    public void clearTracksLayer(){
        if(tracksActive()){
            tracksLayer.clearMarkers();
            tracksLayer = null;
        }
    }
}
