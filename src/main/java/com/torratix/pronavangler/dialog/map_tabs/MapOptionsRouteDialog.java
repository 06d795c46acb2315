/*
 * Shows the saved routes, in the order Sort.sortRoutesByClosest returns them, together with a name
 * search and buttons to create, import or browse routes. Taps on rows and picks from the search go
 * to the map screen through mapFragment.onRouteOptionsListItemClicked, with one of the
 * RouteOptionsListItemClickCallback codes. The buttons instead send an OnDialogResult code through
 * sendResult and then close the dialog. A delete asks for confirmation, removes the route either
 * through its map layer or from the database, then rebuilds the list. The mapFragment field is the
 * one piece of state that the listeners, the adapter and the delete flow all share.
 */
package com.torratix.pronavangler.dialog.map_tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.CallbackDialogWrapper;
import com.torratix.pronavangler.dialog.map_functions.ConfirmationDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.Sort;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.List;

public class MapOptionsRouteDialog extends CallbackDialogWrapper implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = "map_route_options";

    private MapFragment mapFragment;
    private AutoCompleteTextView autoComplete;
    private View dialogView;

    /**
     * Option codes passed as the third argument of onRouteOptionsListItemClicked, so the map
     * screen can tell which row action or search pick was made.
     */
    public interface RouteOptionsListItemClickCallback {
        int VIEW_ROUTE = 1;
        int EDIT_ROUTE = 2;
        int SHARE_ROUTE = 3;
        int ZOOM_TO_ROUTE = 5;
    }

    /*
     * Parent Constructor
     * */
    public MapOptionsRouteDialog() {
        // Empty Constructor Required for Fragment Manager to Restore Fragment
    }

    /**
     * Stores the same MapFragment as both the inherited callback and mapFragment. The row actions
     * and the search use mapFragment, while the buttons go through sendResult.
     */
    public static MapOptionsRouteDialog newMapOptionsRouteDialog(MapFragment callback) {
        MapOptionsRouteDialog dialog = new MapOptionsRouteDialog();
        dialog.callback = callback;
        dialog.mapFragment = callback;
        return dialog;
    }
    /*
    * END Parent Constructor
    * */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rotation or a restart by the system the map screen is a new fragment, so the one
        // shown now takes the place of the one the factory was given.
        if (getParentFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapFragment)
            callback = mapFragment = (MapFragment) getParentFragmentManager().findFragmentById(R.id.fragment_container);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container once
        // builder.setView attaches the layout.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_map_route, null);
        builder.setView(dialogView);

        // Each of these calls reads the routes again through Sort.sortRoutesByClosest. The list
        // and the search suggestions are therefore built from two separate reads of the same
        // source.
        populateRouteList(dialogView);
        initializeButtons(dialogView);

        // The retained instance keeps its fields across rotation; mapFragment is taken again above
        // since the map screen itself is replaced.
        setRetainInstance(true); // Allows for persistence on orientation changes
        return builder.create();
    }

    private void populateRouteList(View thisView) {
        ListView listview = thisView.findViewById(R.id.routes_list);
        // Replaces the whole adapter on every call, which is how the delete flow refreshes the
        // rows after a route is removed.
        listview.setAdapter(new RoutesListAdapter(getActivity(), R.layout.list_item_editable_map_layer,
                Sort.sortRoutesByClosest(getActivity())));
    }
    private View getDialogView(){
        return dialogView;
    }

    private void initializeButtons(View v) {
        LinearLayout newRoute = v.findViewById(R.id.create_route);
        LinearLayout importRoute = v.findViewById(R.id.import_route);
        LinearLayout routeBrowser = v.findViewById(R.id.route_browser);
        TextView close = v.findViewById(R.id.close);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, getRouteNames());
        autoComplete = v.findViewById(R.id.autoComplete);
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener(this);

        newRoute.setOnClickListener(this);
        importRoute.setOnClickListener(this);
        routeBrowser.setOnClickListener(this);
        close.setOnClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
    {
        autoComplete.clearFocus();
        // The position refers to the filtered suggestions, so match the selected name
        Object selected = adapterView.getItemAtPosition(pos);
        // Reads the routes fresh rather than using the suggestion list. If two routes share a
        // name, the first in sorted order is the one zoomed to.
        ArrayList<Route> routes = Sort.sortRoutesByClosest(getActivity());
        for (Route route : routes) {
            if (selected != null && selected.equals(route.routeName)) {
                routesListItemClicked(route, RouteOptionsListItemClickCallback.ZOOM_TO_ROUTE);
                return;
            }
        }
        // Reached only when no route name equals the selected suggestion (its route was deleted
        // since the suggestions were made), so nothing is zoomed to.
    }

    private String[] getRouteNames(){
        ArrayList<Route> routes = Sort.sortRoutesByClosest(getActivity());

        // Keeps the same order as the sorted routes. With no saved routes the array is empty and
        // the search offers nothing.
        String[] names = new String[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            names[i] = routes.get(i).routeName;
        }

        return names;
    }

    @Override
    public void onClick(View v) {
        // Any view id not listed is ignored. The three action buttons send their result with null
        // data before dismissing, so the receiver gets the code while the dialog is still
        // attached.
        switch(v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.create_route:
                sendResult(null, OnDialogResult.CREATE_ROUTE);
                dismiss();
                break;
            case R.id.import_route:
                sendResult(null, OnDialogResult.IMPORT_DATA);
                dismiss();
                break;
            case R.id.route_browser:
                sendResult(null, OnDialogResult.VIEW_ALL_ROUTES);
                dismiss();
                break;
        }
    }

    private void routesListItemClicked(Route route, int optionSelected) {
        // When no map screen is set, for example if onCreateDialog found no MapFragment in the
        // container, the action only logs an error and does nothing.
        if (mapFragment != null) {
            mapFragment.onRouteOptionsListItemClicked(this, route, optionSelected);
        } else {
            PnaDebug.log_e("dialog_callback", "List Item Dialog Callback is Null");
        }
    }
    /**
     * Adapter for the list of saved routes, with view, edit, delete and share actions per row
     */
    class RoutesListAdapter extends ArrayAdapter<Route> {
        RoutesListAdapter(Context context, int rowResourceId, List<Route> items) {
            super(context, rowResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so every binding below sets text and listeners again. Otherwise a
            // reused row would keep acting on the route it showed before.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_editable_map_layer, null);
            }
            final Route r = getItem(position);
            // A null item returns the row untouched, so a recycled view would keep its previous
            // route's text and listeners.
            if (r != null) {
                TextView routeName = view.findViewById(R.id.name);
                TextView miles = view.findViewById(R.id.distance);

                routeName.setText(r.routeName);
                // distanceToStart is converted by Calculations.metersToMiles and shown with a
                // trailing " miles away".
                miles.setText(Calculations.metersToMiles(r.distanceToStart) + " miles away");
                setClickListeners(r, view);
            }
            return view;
        }

        private void setClickListeners(final Route r, final View view) {
            // Tapping the row body zooms to the route. The view, edit, trash and share controls
            // inside the row have their own listeners.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routesListItemClicked(r, RouteOptionsListItemClickCallback.ZOOM_TO_ROUTE);
                }
            });
            final ImageView viewRouteImg = view.findViewById(R.id.view_img);
            // Sets the icon from the route's current visibility each time the row is bound:
            // pn_visible_off while the route is on the map, pn_visible while it is not.
            updateRouteViewImage(r, viewRouteImg);
            view.findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routesListItemClicked(r, RouteOptionsListItemClickCallback.VIEW_ROUTE);
                    // Runs after the map screen has handled VIEW_ROUTE, so the icon matches
                    // whatever visibility the map reports afterwards rather than assuming a
                    // toggle.
                    updateRouteViewImage(r, viewRouteImg);
                }
            });
            view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routesListItemClicked(r, RouteOptionsListItemClickCallback.EDIT_ROUTE);
                }
            });

            view.findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation is built on the map screen's context. mapFragment must be
                    // non-null here, since unlike routesListItemClicked there is no null check.
                    ConfirmationDialog.create(mapFragment.getContext(), "Are you sure you want to delete " + r.routeName + "?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // A route shown on the map is removed through deleteLayer,
                                    // using the layer found by its id. A hidden route is deleted
                                    // straight from the database, which is opened and closed
                                    // around the single delete.
                                    if (mapFragment.routeIsVisibleOnMap(r)) {
                                        mapFragment.deleteLayer(mapFragment.getRouteLayerById(r.id));
                                    } else {
                                        SqliteDB database = new SqliteDB(mapFragment.getContext());
                                        database.deleteRoute(r);
                                        database.close();
                                    }
                                    // Uses the dialogView saved in onCreateDialog, so the list
                                    // rebuilt here is the one inside this dialog's layout.
                                    populateRouteList(getDialogView()); // update list
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelling only closes the confirmation; the route list is
                                    // left unchanged.
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).show();
                }
            });
            view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routesListItemClicked(r, RouteOptionsListItemClickCallback.SHARE_ROUTE);
                }
            });
        }

        private void updateRouteViewImage(Route route, ImageView routeImage) {
            if (mapFragment.routeIsVisibleOnMap(route)) {
                routeImage.setImageResource(R.drawable.pn_visible_off);
            } else {
                routeImage.setImageResource(R.drawable.pn_visible);
            }
        }
    }
}
