/*
 * A dialog of map options and tools shown over the map screen. Its switches add or remove the
 * distance-tool and tracks layers through the map fragment's layer manager, and the tracks switch
 * also saves its state in shared preferences. A spinner changes the map type by saving the shown
 * layers, clearing them, and then either loading the other map provider or restoring the saved
 * layers. One click handler routes each row to its own action or sub-dialog: track colour, track
 * length and spacing, track deletion, Navionics account, map management, and offline caching,
 * whose result goes back to the callback tagged CACHE_MAP. Every handler reads the shared
 * mapFragment field, so it must be set by the factory or by onCreateDialog before the views are
 * built.
 */
package com.torratix.pronavangler.dialog.map_tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.navionics.android.nms.NavionicsMobileServices;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.CallbackDialogWrapper;
import com.torratix.pronavangler.dialog.map_functions.ConfirmationDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.DistanceToolLayer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.map.layers.TracksLayer;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.permissions.RuntimePermissions;
import com.thebluealliance.spectrum.SpectrumDialog;

/**
 * The dialog itself is the listener for the spinner, for every clickable row and for the spacing
 * seek bar, so each callback tells its sources apart by position or view id.
 */
public class MapOptionsToolsDialog extends CallbackDialogWrapper implements AdapterView.OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "map_options_tools";

    /**
     * The map screen that every handler reads the layer manager, map and activity from. It is the
     * same object as callback, because both are assigned together in the factory and in
     * onCreateDialog.
     */
    private MapFragment mapFragment;
    TextView distanceTitle;
    /**
     * Assigned each time the track length dialog is built, before its seek bar gets this dialog as
     * listener, so onProgressChanged always has a label to write into.
     */
    TextView spacingTitle;
    /**
     * Kept as a field so the colour picker's callback can repaint the swatch after the user picks
     * a colour.
     */
    private TextView tracksColorDisplay;
    RelativeLayout distanceTool;
    /**
     * These rows are switched between shown and hidden by showHideNavionicsItems, so all of them
     * must be found before that method runs.
     */
    RelativeLayout manageMaps, navionicsAccount, cacheMaps;

    /**
     * Both references get the same fragment. Nothing is put into arguments, so a recreated dialog
     * depends on the retained instance and on the lookup in onCreateDialog.
     */
    public static MapOptionsToolsDialog newMapOptionsToolsDialog(MapFragment callback) {
        MapOptionsToolsDialog dialog = new MapOptionsToolsDialog();
        dialog.callback = callback;
        dialog.mapFragment = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rotation or a restart by the system the map screen is a new fragment, so the one
        // shown now takes the place of the one the factory was given.
        if (getParentFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapFragment)
            callback = mapFragment = (MapFragment) getParentFragmentManager().findFragmentById(R.id.fragment_container);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_map_tools, null);
        builder.setView(view);
        // initializeSubViews reads mapFragment at once, so the fragment lookup above has to come
        // first.
        initializeSubViews(view);
        // The fragment is retained across configuration changes. That keeps map_fired_count alive
        // when the dialog is recreated; mapFragment is taken again above since the map screen is
        // replaced.
        setRetainInstance(true);
        return builder.create();
    }

    /**
     * Each switch and the spinner is given its current state before its listener is attached, so
     * setting the starting value does not run the add or remove logic.
     */
    private void initializeSubViews(View view) {
        Switch distanceToolSwitch = view.findViewById(R.id.toggle_distance_tool);
        distanceToolSwitch.setChecked(mapFragment.getMapLayerManager().distanceToolLayerActive());
        distanceToolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning the tool on builds a new DistanceToolLayer, adds it to the map and
                // registers it with the layer manager, then closes the dialog so the map can be
                // used with the tool.
                if (checked) {
                    DistanceToolLayer distanceToolLayer = new DistanceToolLayer();
                    distanceToolLayer.addLayerToMap(mapFragment);
                    mapFragment.getMapLayerManager().setDistanceToolLayer(distanceToolLayer);
                    dismiss();
                }
                else {
                    // Turning it off clears the layer and hands focus back to the default layer.
                    mapFragment.getMapLayerManager().clearDistanceToolLayer();
                    mapFragment.getMapLayerManager().setDefaultFocus(mapFragment);
                }
            }
        });

        Switch tracksSwitch = view.findViewById(R.id.toggle_tracks);
        // Declared final so the tracks switch listener below can write the tracks setting through
        // the same instance.
        final SharedPrefsManager prefs = new SharedPrefsManager(getActivity());
        tracksSwitch.setChecked(prefs.getTracksOn());
        // These four rows belong to tracks. Here they are only made visible when tracks are on;
        // the tracks switch listener shows or hides them as it changes.
        final RelativeLayout saveTracksAsRoute = view.findViewById(R.id.save_tracks);
        final RelativeLayout setTracksColor = view.findViewById(R.id.tracks_color);
        final RelativeLayout deleteTracks = view.findViewById(R.id.delete_tracks);
        final RelativeLayout trackLength = view.findViewById(R.id.track_length);
        // distanceTool and navionicsAccount, like cacheMaps and manageMaps below, must be assigned
        // before showHideNavionicsItems is called.
        distanceTool = view.findViewById(R.id.distance_tool);
        navionicsAccount = view.findViewById(R.id.navionics_account);

        setTracksColor.setOnClickListener(this);
        saveTracksAsRoute.setOnClickListener(this);
        deleteTracks.setOnClickListener(this);
        trackLength.setOnClickListener(this);
        navionicsAccount.setOnClickListener(this);

        tracksColorDisplay = view.findViewById(R.id.tracks_color_display);
        tracksColorDisplay.setBackgroundColor(prefs.getTracksColor());

        if (prefs.getTracksOn()) {
            saveTracksAsRoute.setVisibility(View.VISIBLE);
            setTracksColor.setVisibility(View.VISIBLE);
            deleteTracks.setVisibility(View.VISIBLE);
            trackLength.setVisibility(View.VISIBLE);
        }

        cacheMaps = view.findViewById(R.id.cache_map);
        cacheMaps.setOnClickListener(this);

        manageMaps = view.findViewById(R.id.manage_maps);
        manageMaps.setOnClickListener(this);

        // Called only after all four rows it touches have been found.
        showHideNavionicsItems();

        tracksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // Each time tracks are turned on a new TracksLayer is added; turning them off
                    // clears the layer through the manager and hides the tracks rows again.
                    new TracksLayer().addLayerToMap(mapFragment);
                    prefs.setTracksOn(true);
                    saveTracksAsRoute.setVisibility(View.VISIBLE);
                    setTracksColor.setVisibility(View.VISIBLE);
                    deleteTracks.setVisibility(View.VISIBLE);
                    trackLength.setVisibility(View.VISIBLE);
                }
                else {
                    mapFragment.getMapLayerManager().clearTracksLayer();
                    prefs.setTracksOn(false);
                    saveTracksAsRoute.setVisibility(View.GONE);
                    setTracksColor.setVisibility(View.GONE);
                    deleteTracks.setVisibility(View.GONE);
                    trackLength.setVisibility(View.GONE);
                }
            }
        });

        //Setting up spinner options
        Spinner spinner = view.findViewById(R.id.map_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mapFragment.getActivity(), R.array.map_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The saved map type is used directly as a spinner position, which matches onItemSelected
        // storing one constant for each position.
        int mapType = new SharedPrefsManager(mapFragment.getActivity()).getMapType();
        //Check to see if the saved map position hasn't been removed
        if (mapType < getResources().getStringArray(R.array.map_types).length){
            spinner.setSelection(mapType);
        }
        else {
            mapType = 0;
            spinner.setSelection(mapType);
        }

        // Android spinners report their starting selection once they are laid out, even though
        // setSelection ran before this listener; onItemSelected absorbs that first event with
        // map_fired_count.
        spinner.setOnItemSelectedListener(this);

        view.findViewById(R.id.close).setOnClickListener(this);
    }

    /**
     * Depends on the type of map the fragment shows now, so it is run when the views are built and
     * again after the map type changes.
     */
    private void showHideNavionicsItems() {
        //Show the Navionics account option and hide the distance tool and map caching options if we are using Navionics
        if (mapFragment.getMap().getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
            navionicsAccount.setVisibility(View.VISIBLE);
            manageMaps.setVisibility(View.GONE);
            cacheMaps.setVisibility(View.GONE);
            distanceTool.setVisibility(View.GONE);
        }
        else {
            navionicsAccount.setVisibility(View.GONE);
            manageMaps.setVisibility(View.VISIBLE);
            cacheMaps.setVisibility(View.VISIBLE);
            distanceTool.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only whether this is zero matters. Nothing in this class sets it back, so only the first
     * selection event this instance receives is skipped.
     */
    private int map_fired_count = 0;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The map is fetched before the counter check, but a null map only stops processing once
        // the first event has been counted.
        ProNavMapFragment map = mapFragment.getMap();
        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(getActivity());

        //Ignore the first selection event, which fires when the dialog opens
        if (map_fired_count == 0){
            map_fired_count++;
            return;
        }

        if (map == null) { return; }

        //The scale is drawn dark on the light Normal and Terrain maps and light on the others, so it can be read against the map
        if (mapFragment.getView().findViewById(R.id.scaleView) != null) {
            //Normal and Terrain
            if (pos == SharedPrefsManager.VALUE_MAP_TYPE_NORMAL || pos == SharedPrefsManager.VALUE_MAP_TYPE_TERRAIN) {
                ((MapScaleView)mapFragment.getView().findViewById(R.id.scaleView)).setColor(Color.argb(238, 119, 119, 119));
            }
            //Satellite, Hybrid, Offline and Navionics
            else {
                ((MapScaleView)mapFragment.getView().findViewById(R.id.scaleView)).setColor(Color.argb(238, 238, 238, 238));
            }
        }


        //Save all shown layers in memory in case we have to switch between maps
        mapFragment.setSavedMapState();

        //Clear layers
        mapFragment.getMapLayerManager().removeAllLayers();

        // Before this switch the shown layers are saved and then removed, in that order, so
        // reloadMapState can put them back. For positions 0 to 4 the Android type is saved; if
        // Navionics is showing, the whole Android map is loaded, otherwise the saved layers are
        // restored. For example, choosing Hybrid (2) on Navionics saves HYBRID and calls
        // loadMap(ANDROID), while choosing Normal on Satellite only restores the layers.
        switch(pos) {
            case 0:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_SATELLITE);
                //Switching between Navionics and Android maps needs a full map load
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
            case 1:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_NORMAL);
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
            case 2:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_HYBRID);
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
            case 3:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_TERRAIN);
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
            case 4:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE);
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_ANDROID);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
            // Navionics is the reverse case: a full load is needed only when an Android map is
            // showing, and otherwise the layers are restored on the current map.
            case 5:
                sharedPrefsManager.setMapType(SharedPrefsManager.VALUE_MAP_TYPE_NAVIONICS);
                if (map.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID) {
                    mapFragment.loadMap(ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS);
                }
                else {
                    mapFragment.reloadMapState();
                }
                break;
        }

        // Shows or hides the Navionics-only rows to match the map type now reported, although the
        // dialog is closed right after.
        showHideNavionicsItems();

        dismiss();

    }

    /**
     * Required by the spinner listener interface; no selection being cleared needs no action here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Every row registered in initializeSubViews, and the close button, comes through here and is
     * told apart by its view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_tracks:
                // Acts only when a tracks layer is active. The tracks are turned into a route
                // layer, which is added to the map and made the focused layer, and then this
                // dialog closes. With no active tracks the click does nothing and the dialog stays
                // open.
                if (mapFragment.getMapLayerManager().tracksActive()) {
                    RouteLayer routeLayer = mapFragment.getMapLayerManager().getTracksLayer().convertLayerToRoute();
                    routeLayer.addLayerToMap(mapFragment);
                    mapFragment.getMapLayerManager().setCurrentFocusLayer(mapFragment, routeLayer, true);
                    this.dismiss();
                }
                break;
            case R.id.delete_tracks:
                // The deletion runs only from the confirmation's button handler, so cancelling
                // leaves both the stored tracks and the markers in place.
                ConfirmationDialog.create(mapFragment.getActivity(), "Are you sure you want to delete all of your tracks?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any button but the positive one only closes the confirmation. Stored
                        // tracks are deleted before the on-screen markers, so a redraw cannot bring
                        // them back from the database.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SqliteDB sqliteDB = new SqliteDB(mapFragment.getContext());
                            sqliteDB.deleteTracks();

                            mapFragment.getMapLayerManager().getTracksLayer().clearMarkers();
                        }

                        dialogInterface.dismiss();
                    }
                }).show();
                break;
            case R.id.navionics_account:
                // Handed to the Navionics services library; this dialog stays open.
                NavionicsMobileServices.navionicsUser();
                break;
            case R.id.tracks_color:
                // Final so the colour callback can save the chosen colour through this instance.
                final SharedPrefsManager prefs = new SharedPrefsManager(mapFragment.getActivity());
                int tracksColor = prefs.getTracksColor();

                SpectrumDialog.Builder builder = new SpectrumDialog.Builder(getActivity());
                builder.setColors(R.array.demo_colors);
                builder.setSelectedColor(tracksColor);
                builder.setTitle("Select a Track Color");
                builder.setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {
                        // A negative result, such as cancelling the picker, leaves the colour, the
                        // swatch and the map unchanged.
                        if (positiveResult) {
                            prefs.setTracksColor(color);

                            tracksColorDisplay.setBackgroundColor(color);

                            // A new TracksLayer is added so the tracks are drawn again in the
                            // colour just saved.
                            new TracksLayer().addLayerToMap(mapFragment);
                        }
                    }
                });
                // The picker is shown as a separate fragment dialog tagged "color", on top of this
                // one.
                builder.build().show(getFragmentManager(), "color");
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.track_length:
                // Builds a dialog for track spacing and for how long tracks are kept. Nothing is
                // saved unless the user presses Set.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                final View tracksView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tracks, null);
                alertDialogBuilder.setView(tracksView);

                final SharedPrefsManager trackPrefs = new SharedPrefsManager(getContext());

                spacingTitle = tracksView.findViewById(R.id.spacingTitle);
                final SeekBar spacing = tracksView.findViewById(R.id.spacing);
                spacing.setOnSeekBarChangeListener(this);
                // A maximum of 5 gives six steps, 0 to 5, which match the six labels in
                // onProgressChanged. The listener is attached before setProgress so the saved
                // spacing updates the label.
                spacing.setMax(5);

                distanceTitle = tracksView.findViewById(R.id.distanceTitle);
                spacing.setProgress(trackPrefs.getTracksSpacing());

                final NumberPicker daysField = tracksView.findViewById(R.id.track_length_days);
                // Minutes up to 59 and hours up to 23 match the remainders left by the split
                // below, so those two parts always fit their pickers.
                daysField.setMaxValue(999);
                final NumberPicker hoursField = tracksView.findViewById(R.id.track_length_hours);
                hoursField.setMaxValue(23);
                final NumberPicker minutesField = tracksView.findViewById(R.id.track_length_minutes);
                minutesField.setMaxValue(59);

                // The saved length is split into days, hours and whole minutes, and any seconds
                // are dropped. For example, 90,061,000 ms gives 1 day, then 3,661,000 ms left
                // gives 1 hour, then 61,000 ms gives 1 minute.
                long totalMillis = trackPrefs.getTracksTimeLengthMillis();
                long days = totalMillis / Calculations.TIME_DAY_MILLIS;

                totalMillis = totalMillis % Calculations.TIME_DAY_MILLIS;


                long hours = totalMillis / Calculations.TIME_1_HOUR_MILLIS;

                totalMillis = totalMillis % Calculations.TIME_1_HOUR_MILLIS;

                long minutes = totalMillis / Calculations.TIME_1_MINUTE_MILLIS;

                daysField.setValue((int) days);
                hoursField.setValue((int) hours);
                minutesField.setValue((int) minutes);

                alertDialogBuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The spacing and time length are saved first; loadTrackPoints then
                        // reloads the tracks with the new settings.
                        SeekBar seekBar = tracksView.findViewById(R.id.spacing);
                        trackPrefs.setTracksSpacing(seekBar.getProgress());

                        trackPrefs.setTracksTimeLength(daysField.getValue(), hoursField.getValue(), minutesField.getValue());

                        mapFragment.getMapLayerManager().getTracksLayer().loadTrackPoints();

                        dialogInterface.dismiss();
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                alertDialogBuilder.show();
                break;
            case R.id.cache_map:
                // Navionics maps use the map's own caching. For other map types a form is built in
                // code and shown, asking for a map name and a number of layers.
                if (mapFragment.getMap().getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS) {
                    mapFragment.getMap().navionicsCache();
                }
                else {
                    //Google Maps
                    final EditText mapName = new EditText(getActivity());
                    TextView mapNameTitle = new TextView(getActivity());
                    mapNameTitle.setText("Map name");
                    final EditText numberLayers = new EditText(getActivity());
                    numberLayers.setInputType(InputType.TYPE_CLASS_NUMBER);
                    TextView numberLayersTitle = new TextView(getActivity());
                    numberLayersTitle.setText("Number of layers (2 - 6)");
                    // The layer count starts at 3, inside the 2 to 6 range the OK button accepts.
                    numberLayers.setText("3");
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(65,15,65,0);
                    linearLayout.setLayoutParams(params);
                    linearLayout.addView(mapNameTitle);
                    linearLayout.addView(mapName);
                    linearLayout.addView(numberLayersTitle);
                    linearLayout.addView(numberLayers);
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setView(linearLayout)
                            .setTitle("Cache Map For Offline Use")
                            .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    //Replace the positive button's click handler so the dialog stays open on invalid input
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int number;
                                    try {
                                        // Examples: "4" is accepted; "7" and "1" fail the range
                                        // check; "", "abc" and a value too large for an int throw,
                                        // become 0 and also fail. On failure the form stays open
                                        // with a toast.
                                        number = Integer.valueOf(numberLayers.getText().toString());
                                    } catch (NumberFormatException e) {
                                        //Empty or unparsable input falls through to the range warning
                                        number = 0;
                                    }
                                    if (number < 2 || number > 6) {
                                        Toast.makeText(getActivity(), "Number of layers must be between 2 and 6", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("map_name", mapName.getText().toString());
                                        // The same text that passed the range check is parsed
                                        // again, so it gives the same number.
                                        bundle.putInt("number_layers", Integer.valueOf(numberLayers.getText().toString()));
                                        // CACHE_MAP tells the callback that this bundle holds
                                        // map_name and number_layers. The map name may be empty.
                                        callback.onDialogResult(bundle, OnDialogResult.CACHE_MAP);
                                        // Both the form and this options dialog close, leaving the
                                        // map showing.
                                        dialog.dismiss();
                                        MapOptionsToolsDialog.this.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.manage_maps:
                // Asks for the storage permission group on behalf of the map fragment, so the
                // result goes to mapFragment rather than to this dialog, with CACHE_MAP_LIST
                // marking the request.
                RuntimePermissions.requestFragmentRuntimePermission(mapFragment, RuntimePermissions.GROUP_STORAGE, RuntimePermissions.CACHE_MAP_LIST);
                break;
        }
    }

    /**
     * Turns the spacing step into a label: 1 is Very Sparse, 3 is Normal and 5 is Very Dense. Step
     * 0, and any value outside 1 to 5, falls to Extremely Sparse.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String textLabel;
        switch (progress) {
            case 1:
                textLabel = "Very Sparse";
                break;
            case 2:
                textLabel = "Sparse";
                break;
            case 3:
                textLabel = "Normal";
                break;
            case 4:
                textLabel = "Dense";
                break;
            case 5:
                textLabel = "Very Dense";
                break;
            default:
                textLabel = "Extremely Sparse";
                break;
        }

        // Only the spacing seek bar has a label here; any other seek bar gets a label worked out
        // but not shown.
        if (seekBar.getId() == R.id.spacing) {
            spacingTitle.setText("Track Spacing: " + textLabel);
        }
    }

    /**
     * Required by the seek bar listener interface; the label changes in onProgressChanged as the
     * bar moves, so a touch starting needs no action.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Nothing happens when the touch ends, because the value is only saved when the Set button is
     * pressed.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
