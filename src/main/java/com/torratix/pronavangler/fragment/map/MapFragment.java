/*
 * Runs the map screen. It builds a map of the stored provider, routes taps, drags and camera moves
 * through a MapInteractionManager, then draws the current-location, live-view and tracks layers,
 * and rebuilds any route, anchor, vector and distance layers from JSON states kept by
 * setSavedMapState. The LayerManager holds every layer and which one has focus, and the Go,
 * Reverse, Edit, Delete and action bar controls act on that focused layer. Tab dialogs and layer
 * functions call back through onDialogResult, the list-item callbacks and onLayerFunctionsResult
 * to add, show, hide, edit, zoom to, share or delete layers. Heartbeats move the location marker,
 * refresh the live view and may keep the camera on the boat, but only once the view and the
 * location layer exist.
 */
package com.torratix.pronavangler.fragment.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.navionics.android.nms.NMSMapView;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.CallbackDialogWrapper;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.SingleLineTextDialog;
import com.torratix.pronavangler.dialog.map_functions.ConfirmationDialog;
import com.torratix.pronavangler.dialog.map_functions.ManageCachedMapsDialog;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsAnchorDialog;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsRouteDialog;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsToolsDialog;
import com.torratix.pronavangler.fragment.FragmentWrapper;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.constants.ActivityResultCodes;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.map.fileimport.FileParser;
import com.torratix.pronavangler.obj.map.fileimport.ImportedData;
import com.torratix.pronavangler.obj.map.interaction.MapInteractionManager;
import com.torratix.pronavangler.obj.map.layers.AnchorLayer;
import com.torratix.pronavangler.obj.map.layers.CurrentLocationLayer;
import com.torratix.pronavangler.obj.map.layers.DistanceToolLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.LiveViewLayer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.map.layers.TracksLayer;
import com.torratix.pronavangler.obj.map.layers.VectorLayer;
import com.torratix.pronavangler.obj.map.layers.management.LayerManager;
import com.torratix.pronavangler.obj.map.layers.management.MarkerMap;
import com.torratix.pronavangler.obj.map.offline.MapPosition;
import com.torratix.pronavangler.obj.map.state.AnchorState;
import com.torratix.pronavangler.obj.map.state.DistanceToolState;
import com.torratix.pronavangler.obj.map.state.RouteState;
import com.torratix.pronavangler.obj.map.state.VectorState;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.TrackPoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.permissions.RuntimePermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The map screen: hosts the Google or Navionics map through ProNavMapFragment, keeps the layers in
 * a LayerManager, and answers the map tabs, the action bar and the heartbeats.
 */
public class MapFragment extends FragmentWrapper implements OnMapReadyCallback, Layer.OnLayerFunctionsResult,
        CallbackDialogWrapper.OnDialogResult, MapOptionsAnchorDialog.AnchorOptionsListItemClickCallback,
        View.OnClickListener {

    // Modes passed to newInstance, numbered as in ManualFragment
    public static final int VECTOR_CREATE = 1;
    public static final int ANCHOR_CREATE = 2;
    public static final int ROUTE_OPTIONS = 3;
    public static final int ANCHOR_OPTIONS = 4;

    /**
     * Argument keys read by setUpMap, which clears the Bundle after the first read so each mode or
     * file is acted on once.
     */
    private static final String ARG_MODE = "mode";
    private static final String ARG_FILE = "file";

    /**
     * Replaced by every loadMap call; the layer manager and saved state outlive it.
     */
    public ProNavMapFragment map;
    /**
     * Public so a dialog can reach the tab, and clicked by setUpMap to open the anchor options for
     * ANCHOR_OPTIONS.
     */
    public View anchorTabTitle;

    private OnFragmentInteractionListener mListener;
    /**
     * Final, so the same manager and its focus survive switching between map providers.
     */
    private final LayerManager layerManager = new LayerManager();
    private final MarkerMap visibleMarkers = new MarkerMap();
    /**
     * Null except between setSavedMapState and the next reloadMapState, which reads it and sets it
     * back to null.
     */
    private ArrayList<String> savedMapState;
    private View goButton;
    private MapScaleView scaleView;
    // Follows the boat until the user moves the map or a layer is zoomed to
    private boolean centerLock = true;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * The mode must be one of the four constants; any other value matches no case in setUpMap and
     * only the saved layers are drawn.
     */
    public static MapFragment newInstance(int mode) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    // Opens the map on a KML, KMZ or PNA file: one point becomes an anchor to save, more a route
    public static MapFragment loadFileInstance(String uriString) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE, uriString);
        fragment.setArguments(args);
        return fragment;
    }

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        anchorTabTitle = rootView.findViewById(R.id.anchor_tab);
        goButton = rootView.findViewById(R.id.go);
        scaleView = rootView.findViewById(R.id.scaleView);
        // All these views share this fragment as listener, and onClick tells them apart by id.
        int[] buttons = {R.id.route_tab, R.id.anchor_tab, R.id.tools_tab, R.id.go, R.id.reverse, R.id.edit, R.id.delete,
                R.id.select_point, R.id.point_up, R.id.point_down, R.id.point_delete, R.id.point_options};
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        // Without this call the fragment would get no onCreateOptionsMenu or onOptionsItemSelected
        // calls, and the layer action bar would not show.
        setHasOptionsMenu(true);
        SharedPrefsManager prefs = new SharedPrefsManager(getContext());
        // Only the Navionics setting picks the Navionics map; every other stored type, offline
        // included, uses the Android map, and reloadMapState then applies the exact layer type.
        loadMap(prefs.getMapType() == SharedPrefsManager.VALUE_MAP_TYPE_NAVIONICS ?
                ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS : ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
        return rootView;
    }

    // Puts a new map of the given provider in fragment_map; onMapReady then draws the layers again
    public void loadMap(ProNavMapFragment.MapType type) {
        // A new map object is made each time; getMapAsync leads back to onMapReady when the map
        // can be used, and only then are listeners and layers set up.
        map = ProNavMapFragment.newInstance(type, getContext());
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The adapter keeps the Google map only through its own onMapReady
        map.onMapReady(googleMap);
        setUpMap();
    }

    /**
     * The Navionics view needs nothing handed over, so this goes straight to the shared setup.
     */
    public void onMapReady(NMSMapView mapView) {
        setUpMap();
    }

    private void setUpMap() {
        // One manager receives clicks, long clicks, marker clicks and marker drags, so all map
        // gestures go through a single place.
        MapInteractionManager interactionManager = new MapInteractionManager(this);
        map.setOnMapClickListener(interactionManager);
        map.setOnMapLongClickListener(interactionManager);
        map.setOnMarkerClickListener(interactionManager);
        map.setOnMarkerDragListener(interactionManager);
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateScaleView();
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only camera moves started by a user gesture release the center lock; moves the
                // app makes itself, such as centerOnBoat, keep it.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                    stopAllCenterLock();
            }
        });

        // Restores the camera saved in onPause; when isValid is false the map keeps its default
        // camera.
        MapPosition position = new SharedPrefsManager(getContext()).getLastKnownMapLocation();
        if (position.isValid())
            map.moveCamera(new LatLng(position.lat, position.lng), position.zoom, false);
        updateScaleView();

        // Saved layers are redrawn before the arguments are applied, so a layer created for
        // VECTOR_CREATE or ANCHOR_CREATE takes focus after any saved focus layer.
        reloadMapState();

        Bundle args = getArguments();
        if (args != null) {
            // Acted on once, so a new map after a provider change does not repeat it
            int mode = args.getInt(ARG_MODE);
            String file = args.getString(ARG_FILE);
            args.clear();
            switch (mode) {
                case VECTOR_CREATE:
                    focusNewLayer(new VectorLayer());
                    break;
                case ANCHOR_CREATE:
                    focusNewLayer(new AnchorLayer());
                    break;
                case ROUTE_OPTIONS:
                    showRouteOptions();
                    break;
                case ANCHOR_OPTIONS:
                    anchorTabTitle.callOnClick();
                    break;
            }
            if (file != null)
                importFile(file);
        }
    }

    private void updateScaleView() {
        // Reading the camera before the map is ready is avoided; the scale is updated again on the
        // next camera move.
        if (map.mapIsReady()) {
            CameraPosition camera = map.getCameraPosition();
            // Metres per pixel depend on both zoom and latitude on this projection, so the scale
            // bar needs the camera target's latitude.
            scaleView.update(camera.zoom, camera.target.latitude);
        }
    }

    public ProNavMapFragment getMap() {
        return map;
    }

    public MarkerMap getVisibleMarkers() {
        return visibleMarkers;
    }

    public LayerManager getMapLayerManager() {
        return layerManager;
    }

    // Keeps the layers' JSON states so reloadMapState can draw them on the next map
    public void setSavedMapState() {
        // Each string is one layer's JSON state, carrying a "type" field that reloadMapState
        // switches on.
        savedMapState = layerManager.getMapSaveState();
    }

    /**
     * Applies the stored map type, adds the location, live view and tracks layers, and rebuilds
     * the layers kept by setSavedMapState.
     */
    public void reloadMapState() {
        SharedPrefsManager prefs = new SharedPrefsManager(getContext());
        // Map layer type and cached-map outlines apply only to the Android map; for Navionics this
        // block is skipped.
        if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID) {
            map.setMapLayerType(prefs.getMapType(), this);
            // Old cached-map boundaries are dropped so the offline outlines are drawn afresh, and
            // are not drawn at all for other layer types.
            layerManager.clearCachedMapBoundries();
            if (prefs.getMapType() == SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE)
                map.showCachedMapLines(this);
        }

        // The location provider is chosen once per reload from Mode.values; the heartbeat handlers
        // below pass their own provider with each fix.
        layerManager.currentLocationLayer = new CurrentLocationLayer(Mode.values.useDeviceLocation() ?
                CurrentLocationLayer.PROVIDER_PNA_GPS : CurrentLocationLayer.PROVIDER_PHONE_GPS);
        layerManager.currentLocationLayer.addLayerToMap(this);
        // The live view is updated at once so it shows the current state without waiting for the
        // next heartbeat.
        new LiveViewLayer().addLayerToMap(this).updateLayer();
        if (prefs.getTracksOn())
            new TracksLayer().addLayerToMap(this);

        // With nothing saved, only the three fixed layers above are on the map.
        if (savedMapState == null)
            return;
        Gson gson = new Gson();
        Layer focusLayer = null;
        for (String state : savedMapState) {
            Layer layer = null;
            boolean focus = false;
            // Each state is parsed twice: first as a plain JsonObject to read its type, then as
            // the matching state class. A type not listed here leaves layer null and is skipped.
            switch (gson.fromJson(state, JsonObject.class).get("type").getAsString()) {
                case "route":
                    RouteState rs = gson.fromJson(state, RouteState.class);
                    // A saved route with no point list becomes an empty RouteLayer, but its id,
                    // start and end points and marker selection are still copied onto it.
                    RouteLayer routeLayer = rs.route.routePoints == null ? new RouteLayer() : new RouteLayer(rs.mode, rs.route);
                    routeLayer.route.id = rs.id;
                    routeLayer.startPoint = rs.startPoint;
                    routeLayer.endPoint = rs.endPoint;
                    routeLayer.currentSelectedMarkerIndex = rs.currentlySelected;
                    routeLayer.currentMarkerIsHardSelected = rs.currentlyHardSelected;
                    layer = routeLayer;
                    focus = rs.focus;
                    break;
                case "anchor":
                    AnchorState as = gson.fromJson(state, AnchorState.class);
                    // The id is stored beside the point in the state and written back, so
                    // getAnchorLayerById can find the layer; a null point gives a layer that
                    // lookup skips.
                    if (as.anchorPoint != null)
                        as.anchorPoint.id = as.id;
                    layer = new AnchorLayer(as.mode, as.anchorPoint);
                    focus = as.focus;
                    break;
                case "vector":
                    VectorState vs = gson.fromJson(state, VectorState.class);
                    // The vector is redrawn from its distance and heading only if it had been
                    // drawn and a current location is known; otherwise a blank vector layer is
                    // made.
                    layer = vs.vectorHasBeenDrawn && Mode.values.getCurrentLocation() != null ?
                            new VectorLayer(vs.distance, vs.heading) : new VectorLayer();
                    focus = vs.focus;
                    break;
                case "distance":
                    DistanceToolState ds = gson.fromJson(state, DistanceToolState.class);
                    // This constructor adds the tool to the map itself
                    layerManager.setDistanceToolLayer(new DistanceToolLayer(ds.start, ds.end, this));
                    break;
            }
            // Layers go onto the map in saved order, and the last one flagged as focus is the one
            // that gets focus; the distance tool never does.
            if (layer != null) {
                layer.addLayerToMap(this);
                if (focus)
                    focusLayer = layer;
            }
        }
        // Cleared so a later reload without a new setSavedMapState draws only the fixed layers.
        savedMapState = null;
        if (focusLayer != null)
            layerManager.setCurrentFocusLayer(this, focusLayer, false);
    }

    /**
     * For layers not yet on the map: it adds the layer first and then gives it focus. Layers
     * already shown go straight to setCurrentFocusLayer.
     */
    private void focusNewLayer(Layer layer) {
        layer.addLayerToMap(this);
        layerManager.setCurrentFocusLayer(this, layer, false);
    }

    private void showRouteOptions() {
        MapOptionsRouteDialog.newMapOptionsRouteDialog(this).show(getParentFragmentManager(), MapOptionsRouteDialog.TAG);
    }

    //==============================================================
    //  Buttons, tabs and action bar
    //==============================================================

    @Override
    public void onClick(View v) {
        // Focus is read once per click and may be null; each case that uses it checks for null or
        // for the right layer type.
        Layer focus = layerManager.getCurrentFocusLayer();
        switch (v.getId()) {
            case R.id.route_tab:
                showRouteOptions();
                break;
            case R.id.anchor_tab:
                MapOptionsAnchorDialog.newMapOptionsAnchorDialog(this).show(getParentFragmentManager(), MapOptionsAnchorDialog.TAG);
                break;
            case R.id.tools_tab:
                MapOptionsToolsDialog.newMapOptionsToolsDialog(this).show(getParentFragmentManager(), MapOptionsToolsDialog.TAG);
                break;
            case R.id.go:
                // showHideGoButton shows this button only when the focused layer reports canGo.
                if (focus != null)
                    focus.go();
                break;
            case R.id.reverse:
                if (focus instanceof RouteLayer)
                    ((RouteLayer) focus).reverseRoute();
                break;
            case R.id.edit:
                layerManager.performFocusLayerModeSwap(Layer.LayerMode.EDIT, this);
                break;
            case R.id.delete:
                // Nothing is deleted until Yes is pressed, and the layer deleted is the one that
                // had focus when Delete was tapped, even if focus has moved since.
                if (focus != null) {
                    ConfirmationDialog.create(getContext(), "Are you sure you want to delete " + focus.getLayerSaveName() + "?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        deleteLayer(focus);
                                }
                            }).show();
                }
                break;
            // The Navionics point panel, shown only while a route is created or edited there
            case R.id.point_up:
                if (focus instanceof RouteLayer)
                    ((RouteLayer) focus).upSelection();
                break;
            case R.id.point_down:
                if (focus instanceof RouteLayer)
                    ((RouteLayer) focus).downSelection();
                break;
            case R.id.point_delete:
                if (focus instanceof RouteLayer)
                    ((RouteLayer) focus).deleteSelected();
                break;
            case R.id.point_options:
                if (focus instanceof RouteLayer)
                    ((RouteLayer) focus).pointOptions();
                break;
            case R.id.select_point:
                // The icon follows the new state: release while a marker is hard-selected, select
                // otherwise.
                if (focus instanceof RouteLayer) {
                    ((RouteLayer) focus).hardSelectToggle();
                    ((ImageButton) v).setImageResource(((RouteLayer) focus).currentMarkerIsHardSelected ? R.drawable.release : R.drawable.select);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionBarMenu = menu;
        // The menu can come after the first layer took focus; give that layer its bar now
        if (layerManager.getCurrentFocusLayer() != null)
            layerManager.getCurrentFocusLayer().setViewLayerFocus();
        else
            setActionBarToDefault();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no focused layer, no item is handled here and false lets others handle it.
        final Layer focus = layerManager.getCurrentFocusLayer();
        if (focus == null)
            return false;
        switch (item.getItemId()) {
            case R.id.action_save:
                // Create mode asks for a name and edit mode asks how to save; in view mode nothing
                // happens but the item still counts as handled.
                if (focus.getMode() == Layer.LayerMode.CREATE)
                    focus.showSaveLayerDialog();
                else if (focus.getMode() == Layer.LayerMode.EDIT)
                    focus.showChooseSaveTypeDialog();
                return true;
            case R.id.action_clear:
                // An unsaved layer is thrown away and focus goes to the default.
                if (focus.getMode() == Layer.LayerMode.CREATE) {
                    layerManager.clearCurrentCreateLayer();
                    layerManager.setDefaultFocus(this);
                } else {
                    // Drops the edits: the layer is read again from the database
                    layerManager.performFocusLayerModeSwap(Layer.LayerMode.VIEW, this);
                }
                return true;
            case R.id.action_rename:
                // The new name is written with the next save
                SingleLineTextDialog.newInstance(new SingleLineTextDialog.SingleLineTextCallback() {
                    @Override
                    public void positivePressed(String text) {
                        // The title is rewritten at once so the bar shows the new name before it
                        // is saved.
                        focus.setLayerSaveName(text);
                        setActionBarTitle("Editing: " + focus.getLayerSaveName());
                    }
                }).title("Rename").defaultText(focus.getLayerSaveName()).show(getParentFragmentManager(), SingleLineTextDialog.TAG);
                return true;
            case R.id.action_left:
            case R.id.action_right:
                LinkedList<Layer> layers = layerManager.getBrowsableLayers();
                if (layers.size() > 0) {
                    // Left and right cycle through the browsable layers with wrap-around. With 3
                    // layers and focus at index 0, left gives (0 - 1 + 3) % 3 = 2, the last layer.
                    // If the focus is not in the list, indexOf gives -1, so right lands on index 0
                    // and left on index 1.
                    int step = item.getItemId() == R.id.action_right ? 1 : -1;
                    int next = (layers.indexOf(focus) + step + layers.size()) % layers.size();
                    layerManager.setCurrentFocusLayer(this, layers.get(next), true);
                }
                return true;
        }
        return false;
    }

    /**
     * Needs the fragment's view to exist; the Go button is handled separately by showHideGoButton.
     */
    public void hideActionButtons() {
        View view = getView();
        view.findViewById(R.id.reverse).setVisibility(View.GONE);
        view.findViewById(R.id.edit).setVisibility(View.GONE);
        view.findViewById(R.id.delete).setVisibility(View.GONE);
    }

    public void showHideGoButton() {
        Layer focus = layerManager.getCurrentFocusLayer();
        goButton.setVisibility(focus != null && focus.canGo() ? View.VISIBLE : View.GONE);
    }

    public void stopAllCenterLock() {
        // Nothing here sets the lock back to true, so once released the camera stops following the
        // boat for the rest of this fragment's life.
        centerLock = false;
    }

    private void centerOnBoat(Point location) {
        if (centerLock) {
            // The camera moves to the fix but keeps the current zoom.
            map.moveCamera(location.getLocation(), map.getCameraPosition().zoom, true);
            // The Navionics view reports no camera gestures, so there the lock lets go after one fix
            if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
                centerLock = false;
        }
    }

    //==============================================================
    //  Tabs and layer results
    //==============================================================

    @Override
    public void onDialogResult(Bundle result, int requestCode) {
        // One database handle per result, closed after the switch, whichever branch ran.
        SqliteDB db = new SqliteDB(getContext());
        switch (requestCode) {
            case IMPORT_DATA:
                // Any openable file type may be picked; the choice comes back to onActivityResult
                // under IMPORT_FILE and is then parsed.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, ActivityResultCodes.IMPORT_FILE);
                break;
            case CREATE_ROUTE:
                focusNewLayer(new RouteLayer());
                break;
            case CREATE_ANCHOR:
                focusNewLayer(new AnchorLayer());
                break;
            case VIEW_ALL_ROUTES:
                // Routes already on the map are skipped, so each route appears once; focus then
                // goes to the first browsable layer.
                for (Route route : db.getRoutes(false)) {
                    if (!routeIsVisibleOnMap(route))
                        new RouteLayer(Layer.LayerMode.VIEW, route).addLayerToMap(this);
                }
                focusClosestLayer();
                break;
            case VIEW_ALL_ANCHOR_POINTS:
                for (AnchorPoint anchorPoint : db.getSpots(false)) {
                    if (!anchorIsVisibleOnMap(anchorPoint))
                        new AnchorLayer(Layer.LayerMode.VIEW, anchorPoint).addLayerToMap(this);
                }
                focusClosestLayer();
                break;
            case CACHE_MAP:
                // The map name and number of layers come from the Bundle that the cache dialog
                // sent back.
                map.cacheCurrentMap(this, result.getString("map_name"), new ArrayList<>(), result.getInt("number_layers"));
                break;
        }
        db.close();
    }

    // The Tools tab asks for storage before listing the cached maps; they are in the app's own
    // folder, so the list opens whatever the answer
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RuntimePermissions.CACHE_MAP_LIST)
            ManageCachedMapsDialog.newInstance(this).show(getActivity().getFragmentManager(), "manage_cached_maps");
    }

    private void focusClosestLayer() {
        // Focus goes to the first layer in the list getBrowsableLayers returns, so which layer
        // wins depends on that list's order.
        LinkedList<Layer> layers = layerManager.getBrowsableLayers();
        if (layers.size() > 0)
            layerManager.setCurrentFocusLayer(this, layers.peekFirst(), true);
    }

    @Override
    public void onLayerFunctionsResult(int request) {
        // Other request codes are ignored here.
        if (request == RESET_EDITING_LAYER) {
            // Saved: the layer is shown again from the database
            layerManager.performFocusLayerModeSwap(Layer.LayerMode.VIEW, this);
        }
    }

    public void onRouteOptionsListItemClicked(MapOptionsRouteDialog dialog, Route route, int selectedOption) {
        // Null when the route is not on the map; each option then builds a new layer for it and
        // passes false as its shown flag.
        RouteLayer layer = getRouteLayerById(route.id);
        switch (selectedOption) {
            case MapOptionsRouteDialog.RouteOptionsListItemClickCallback.VIEW_ROUTE:
                toggleLayer(layer == null ? new RouteLayer(Layer.LayerMode.VIEW, route) : layer, layer != null);
                break;
            case MapOptionsRouteDialog.RouteOptionsListItemClickCallback.EDIT_ROUTE:
                dialog.dismiss();
                // The options dialog is closed before editing so the map and edit bar are visible.
                editLayer(layer == null ? new RouteLayer(Layer.LayerMode.EDIT, route) : layer, layer != null);
                break;
            case MapOptionsRouteDialog.RouteOptionsListItemClickCallback.SHARE_ROUTE:
                // createPnaExportFile returns the written file's path or null, and share handles
                // both.
                share(ProNavOperations.createPnaExportFile(false, route));
                break;
            case MapOptionsRouteDialog.RouteOptionsListItemClickCallback.ZOOM_TO_ROUTE:
                dialog.dismiss();
                zoomToLayer(layer == null ? new RouteLayer(Layer.LayerMode.VIEW, route) : layer, layer != null);
                break;
        }
    }

    @Override
    public void onAnchorOptionsListItemClicked(MapOptionsAnchorDialog dialog, AnchorPoint item, int selectedOption) {
        // Same lookup as for routes, matched on the anchor point's id.
        AnchorLayer layer = getAnchorLayerById(item.id);
        switch (selectedOption) {
            case VIEW_ANCHOR:
                toggleLayer(layer == null ? new AnchorLayer(Layer.LayerMode.VIEW, item) : layer, layer != null);
                break;
            case EDIT_ANCHOR:
                dialog.dismiss();
                editLayer(layer == null ? new AnchorLayer(Layer.LayerMode.EDIT, item) : layer, layer != null);
                break;
            case SHARE_ANCHOR:
                share(ProNavOperations.createPnaExportFile(true, item));
                break;
            case ZOOM_TO_ANCHOR:
                dialog.dismiss();
                zoomToLayer(layer == null ? new AnchorLayer(Layer.LayerMode.VIEW, item) : layer, layer != null);
                break;
        }
    }

    // The eye in a tab row: hides a shown layer, or shows and focuses a new one
    private void toggleLayer(Layer layer, boolean shown) {
        // Focus is checked before removal, since afterwards the layer can no longer be compared
        // with the focus.
        if (shown) {
            boolean hadFocus = layer == layerManager.getCurrentFocusLayer();
            layer.remove();
            if (hadFocus)
                layerManager.setDefaultFocus(this);
        } else {
            focusNewLayer(layer);
        }
    }

    private void editLayer(Layer layer, boolean shown) {
        // A shown layer gets focus and is then swapped to edit mode; a new layer is already built
        // in EDIT mode, so it only needs adding and focus.
        if (shown) {
            layerManager.setCurrentFocusLayer(this, layer, false);
            layerManager.performFocusLayerModeSwap(Layer.LayerMode.EDIT, this);
        } else {
            focusNewLayer(layer);
        }
    }

    private void zoomToLayer(Layer layer, boolean shown) {
        // A hidden layer is added first so setCurrentFocusLayer can move the camera to something
        // on the map.
        if (!shown)
            layer.addLayerToMap(this);
        layerManager.setCurrentFocusLayer(this, layer, true);
    }

    public boolean routeIsVisibleOnMap(Route route) {
        return getRouteLayerById(route.id) != null;
    }

    public RouteLayer getRouteLayerById(long id) {
        // Linear scan of the route layers; the first one with a matching id is returned, and null
        // means the route is not shown.
        for (Layer layer : layerManager.getLayerByType(RouteLayer.class)) {
            if (((RouteLayer) layer).route.id == id)
                return (RouteLayer) layer;
        }
        return null;
    }

    public boolean anchorIsVisibleOnMap(AnchorPoint anchorPoint) {
        return getAnchorLayerById(anchorPoint.id) != null;
    }

    public AnchorLayer getAnchorLayerById(long id) {
        for (Layer layer : layerManager.getLayerByType(AnchorLayer.class)) {
            AnchorPoint anchorPoint = ((AnchorLayer) layer).anchorPoint;
            // Layers whose anchor point is null are skipped, so they never match an id.
            if (anchorPoint != null && anchorPoint.id == id)
                return (AnchorLayer) layer;
        }
        return null;
    }

    // Deletes the layer's route or anchor and takes it off the map
    public void deleteLayer(Layer layer) {
        // Order matters: focus is checked first, the stored data is deleted, the layer leaves the
        // map, and only then is a default focus chosen.
        boolean hadFocus = layer == layerManager.getCurrentFocusLayer();
        layer.delete();
        layerManager.removeLayer(layer);
        if (hadFocus)
            layerManager.setDefaultFocus(this);
    }

    // A mark dropped while the map shows, read back so it has its "Mark N" name like its row
    public void placeMarkOnMap(AnchorPoint anchorPoint) {
        // When no map is ready, no layer is added here; the mark still exists in the database.
        if (map != null && map.mapIsReady()) {
            SqliteDB db = new SqliteDB(getContext());
            // The point is read back by id so the layer shows the stored record, name included,
            // rather than the object passed in.
            new AnchorLayer(Layer.LayerMode.VIEW, db.getSpot(anchorPoint.id)).addLayerToMap(this);
            db.close();
        }
    }

    //==============================================================
    //  Import and share
    //==============================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results are ignored.
        if (requestCode == ActivityResultCodes.IMPORT_FILE && resultCode == Activity.RESULT_OK && data != null)
            importFile(data.getData().toString());
    }

    private void importFile(String uriString) {
        ImportedData data = FileParser.parseFile(uriString, getContext());
        ArrayList<Point> points = data.getPoints();
        switch (data.getType()) {
            case ImportedData.TYPE_ROUTE:
                // Several points become a new route in create mode, so it has to be saved before
                // it is kept.
                Route route = new Route(Route.convertToRoutePoints(points));
                route.routeName = data.getName();
                zoomToLayer(new RouteLayer(Layer.LayerMode.CREATE, route), false);
                break;
            case ImportedData.TYPE_ANCHOR_POINT:
                // A single point becomes an anchor at the first parsed point, also in create mode.
                AnchorPoint anchorPoint = new AnchorPoint(points.get(0).lat, points.get(0).lng);
                anchorPoint.pointName = data.getName();
                zoomToLayer(new AnchorLayer(Layer.LayerMode.CREATE, anchorPoint), false);
                break;
            default:
                ErrorMessageDialog.newInstance("Unable To Open File", "Unable to import this file, please try again.")
                        .show(getActivity().getFragmentManager(), "error");
        }
    }

    // Hands the written .pna file to a share chooser, or tells the user it could not be written
    private void share(String path) {
        if (path == null) {
            ErrorMessageDialog.newInstance("Unable To Share", "Unable to write the file, please try again.")
                    .show(getActivity().getFragmentManager(), "error");
            return;
        }
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(path));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/octet-stream");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app gets temporary read access to the content URI; without it the shared
        // file could not be opened.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share"));
    }

    //==============================================================
    //  Heartbeats
    //==============================================================

    private boolean layersReady() {
        // Heartbeats can arrive before the view exists or before reloadMapState has made the
        // location layer; until both exist they are dropped.
        return getView() != null && layerManager.currentLocationLayer != null;
    }

    @Override
    public void actualHeartbeatReceived(ActualHeartbeat heartbeat) {
        if (layersReady()) {
            layerManager.currentLocationLayer.updateCurrentLocation(heartbeat.location, heartbeat.heading,
                    map.getCameraPosition().bearing, CurrentLocationLayer.PROVIDER_PNA_GPS, heartbeat.speed);
            // The boat's fix is the current location unless its GPS reports a failure
            if (Mode.values.useDeviceLocation())
                centerOnBoat(heartbeat.location);
        }
    }

    @Override
    public void phoneHeartbeatReceived(PhoneHeartbeat heartbeat) {
        if (layersReady()) {
            layerManager.currentLocationLayer.updateCurrentLocation(heartbeat.location, heartbeat.heading,
                    map.getCameraPosition().bearing, CurrentLocationLayer.PROVIDER_PHONE_GPS, heartbeat.speed);
            // Phone fixes move the camera only when the boat's location is not in use, so exactly
            // one source drives the camera at a time.
            if (!Mode.values.useDeviceLocation())
                centerOnBoat(heartbeat.location);
        }
    }

    @Override
    public void commandedHeartbeatReceived(CommandedHeartbeat heartbeat) {
        // Commanded and route heartbeats refresh the live view only while that layer is active.
        if (layersReady() && layerManager.liveViewLayerActive())
            layerManager.getLiveViewLayer().updateLayer();
    }

    @Override
    public void routeHeartbeatReceived() {
        if (layersReady() && layerManager.liveViewLayerActive())
            layerManager.getLiveViewLayer().updateLayer();
    }

    @Override
    public void disconnectHeartbeatReceived() {
        // On disconnect the live-view markers are cleared rather than left showing stale
        // positions.
        if (layersReady() && layerManager.liveViewLayerActive())
            layerManager.getLiveViewLayer().clearMarkers();
    }

    @Override
    public void trackAdded(TrackPoint trackPoint) {
        if (layersReady() && layerManager.tracksActive()) {
            // The point is added before trimming so the tracks layer keeps within its own limit
            // after every addition.
            layerManager.getTracksLayer().addTrack(trackPoint);
            layerManager.getTracksLayer().removeExcessTracks();
        }
    }

    //==============================================================
    //  Lifecycle
    //==============================================================

    @Override
    public void onResume() {
        super.onResume();
        // mListener comes from onAttach, so it is set whenever the fragment resumes; the activity
        // is told the map is now showing.
        mListener.onFragmentInteraction(MainActivity.MAP_FRAGMENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is stored only from a ready map, and setUpMap restores it on the next map.
        if (map != null && map.mapIsReady()) {
            CameraPosition camera = map.getCameraPosition();
            new SharedPrefsManager(getContext()).setLastKnownMapLocation(camera.zoom, camera.target.latitude, camera.target.longitude);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }
}
