package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torratix.pronavangler.dialog.CallbackDialogWrapper;
import com.torratix.pronavangler.dialog.ListDialog;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.map_functions.ChooseSaveTypeDialog;
import com.torratix.pronavangler.dialog.map_functions.SaveLayerDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.map.layers.management.LayerManager;
import com.torratix.pronavangler.obj.map.layers.management.MarkerMap;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;

public abstract class Layer implements CallbackDialogWrapper.OnDialogResult {
    private String layerSaveName;
    protected Vibrator vibrator;
    protected MapFragment mapFragment;
    protected ProNavMapFragment map;
    protected Context context;
    protected LayerManager layerManager;
    protected MarkerMap visibleMarkers;
    private OnLayerFunctionsResult callback;
    protected LayerMode mode;

    // Controls how layers interact with the map
    public enum LayerMode{EDIT,CREATE,VIEW,UNOBTRUSIVE};

    public interface OnLayerFunctionsResult {
        int RESET_EDITING_LAYER = 0;

        void onLayerFunctionsResult(int request);
    }

    // Keep track of whether any changes have actually been made to the layer
    protected boolean changesMadeToLayer = false;

    /*
    * Adds layer to global layer manager
    *
    * @param mapFragment
    * */
    public Layer addLayerToMap(MapFragment mapFragment) {
        // Every layer must pass through here before use. It copies the map, marker registry,
        // context and manager from the fragment, and the fragment becomes the callback for
        // results.
        this.map = mapFragment.getMap();
        this.callback = mapFragment;
        this.mapFragment = mapFragment;
        this.visibleMarkers = mapFragment.getVisibleMarkers();
        this.context = mapFragment.getContext();
        // Reads the vibrator service from the fragment's context, so the fragment must already be
        // attached.
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        this.layerManager = mapFragment.getMapLayerManager();
        // Registers the layer with the fragment's manager. Calling this twice on one layer adds it
        // to the manager twice.
        this.layerManager.addLayer(this);
        return this;
    }

    // Convert layer markers from a resource integer to BitmapDescriptor that google can handle
    protected BitmapDescriptor getBitmapDescriptorFromResource(final int res) {
        return BitmapDescriptorFactory.fromResource(res);
    }

    // Shows the dialog for naming and saving the layer
    public void showSaveLayerDialog() {
        SaveLayerDialog.newInstance(this).show(mapFragment.getFragmentManager(), "save_layer_dialog");
    }

    public void showChooseSaveTypeDialog() {
        ChooseSaveTypeDialog.newInstance(new ListDialog.OnListDialogResultListener() {
            @Override
            public void onListDialogResult(String result, int listPosition) {
                // Position 0 updates the existing layer and ends editing, and position 1 saves it
                // as a new named layer. Other positions do nothing.
                switch (listPosition) {
                    case 0:
                        updateChanges(mapFragment.getActivity());
                        callback.onLayerFunctionsResult(OnLayerFunctionsResult.RESET_EDITING_LAYER);
                        break;
                    case 1:
                        // We are adding a new layer, handle it now
                        showSaveLayerDialog();
                        break;
                }
            }
        }).build(context).show();
    }

    // Sets the name the layer is saved under
    public void setLayerSaveName(String name) {
        this.layerSaveName = name;
    }

    public String getLayerSaveName() {
        // A null, empty or whitespace-only name is reported as "(no name)". The stored field
        // itself keeps whatever was set.
        if (layerSaveName == null || layerSaveName.trim().equals("")) {
            return "(no name)";
        } else {
            return layerSaveName;
        }
    }

    // Removes layer from layer manager
    public void remove() {
        // Markers are cleared from the map before the layer leaves the manager, because
        // clearMarkers depends on visibleMarkers being set up.
        clearMarkers();
        layerManager.removeLayer(this);
    }

    // Getter for changesMadeToLayer
    public Boolean changesHaveBeenMadeToLayer() {
        return changesMadeToLayer;
    }

    // Gets the returned information and name of the newly saved layer if applicable
    public void onDialogResult(Bundle bundle, int origin) {
        // The origin codes tell the dialogs apart. UPDATE_LAYER updates the layer and resets
        // editing, SHOW_SAVE_LAYER_DIALOG opens the naming dialog, and SAVE_LAYER saves under the
        // returned name. Any other code is ignored.
        switch(origin) {
            case UPDATE_LAYER:
                updateChanges(mapFragment.getActivity());
                callback.onLayerFunctionsResult(OnLayerFunctionsResult.RESET_EDITING_LAYER);
                break;
            case SHOW_SAVE_LAYER_DIALOG:
                // Let the user name and save the layer
                showSaveLayerDialog();
                break;
            case SAVE_LAYER:
                // If the bundle has no "name" entry, the layer is saved as "(no name)".
                setLayerSaveName(bundle.getString("name", "(no name)"));

                // Save the changes to this layer
                boolean changesSaved = saveChanges(mapFragment.getContext());
                // Editing is reset only when the subclass reports a successful save. On failure
                // the layer stays in its current state.
                if (changesSaved)
                    callback.onLayerFunctionsResult(OnLayerFunctionsResult.RESET_EDITING_LAYER);
                break;
        }
    }

    public LayerMode getMode(){return mode;}

    // If the Layer gets sent to the Motor
    public boolean go() {
        // Make sure the motor is indeed connected
        if (!Mode.values.motorIsConnected()) {
            ErrorMessageDialog.newInstance("Failed to Send", "Please connect to the motor first").show(mapFragment.getActivity().getFragmentManager(), "error");
            return false;
        }

        return true;
    }

    // Answers if the map is in a state where it can go
    abstract public boolean canGo();

    // Sets the focus of the layer in view mode
    abstract public void setViewLayerFocus();

    // Convert layer into different modes to make the stuff happen with layer modes possible
    abstract public Layer convertLayerToMode(LayerMode mode);

    // Write layer in JSON to save as a string
    abstract public String getLayerStateString(boolean focus);

    // Save changes to layer
    abstract public boolean saveChanges(Context context);

    // Update changes to layer
    abstract public void updateChanges(Context context);

    // Move the marker on the map
    abstract public void onMarkerDrag(Marker marker);

    // Remove all markers from the map
    abstract public void clearMarkers();

    // Delete all data on this layer (waypoints, rings, ...)
    abstract public boolean delete();

    // Returns distance to waypoint if a waypoint exists
    abstract public double getDistanceToStart(LatLng point);

    // Returns whether layer is sortable in the list ring
    abstract public boolean isSortable();

    // Called when marker is clicked
    abstract public boolean onMarkerClick(Marker marker);

    // Called when a marker drag ends
    abstract public void onMarkerDragEnd(Marker marker);

    // Called when a marker drag starts
    abstract public void onMarkerDragStart(Marker marker);

    // Redraw Layers on map
    abstract public void reloadLayerOnMap(ProNavMapFragment map);

    // Handle map clicks
    abstract public void onMapClick(LatLng point);

    // Handle map long clicks
    abstract public void onMapLongClick(LatLng point);

    // Send Layer to Background
    abstract public void sendToBackground();

    // Bring Layer to Foreground
    abstract public void sendToForeground();

    // Make the map zoom to the proper state for the layer
    abstract public void zoomToLayer();

    // Write the layer in protocol format for sending and saving
    abstract public String layerToString();

    // Check if the layer contains a given marker
    abstract public boolean isOwnerOf(MarkerInfo markerInfo);
}
