/*
 * Shows the anchor-point panel for the map. It lists the saved anchors sorted by distance, offers
 * a name search through an autocomplete box, and has buttons for create, import, view all, anchor
 * here and close. Button actions go out through sendResult to the CallbackDialogWrapper callback,
 * except "anchor here", which sends a device command directly. Per-anchor actions (zoom, view
 * toggle, edit, share) go through AnchorOptionsListItemClickCallback, while delete is handled here
 * through the map fragment or the database. The factory sets the same MapFragment in all three
 * references, and onCreateDialog sets them again when the dialog is recreated.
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
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.dialog.CallbackDialogWrapper;
import com.torratix.pronavangler.dialog.map_functions.ConfirmationDialog;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.Sort;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.List;

public class MapOptionsAnchorDialog extends CallbackDialogWrapper implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "map_anchor_options";
    /**
     * The one MapFragment fills all three roles: result callback, access to the map, and list-item
     * callback.
     */
    public static MapOptionsAnchorDialog newMapOptionsAnchorDialog(MapFragment callback){
        MapOptionsAnchorDialog d = new MapOptionsAnchorDialog();
        d.callback = callback;
        d.mapFragment = callback;
        d.anchorOptionsListItemClickCallback = callback;
        return d;
    }

    /**
     * Kept so that a delete can rebuild the list inside the same inflated layout.
     */
    private View dialogView;
    private MapFragment mapFragment;
    private AnchorOptionsListItemClickCallback anchorOptionsListItemClickCallback;
    /**
     * Kept as a field so that onItemClick can clear its focus.
     */
    private AutoCompleteTextView autoComplete;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // After a rotation or a restart by the system the map screen is a new fragment, so the one
        // shown now takes the place of the one the factory was given.
        if (getParentFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapFragment) {
            mapFragment = (MapFragment) getParentFragmentManager().findFragmentById(R.id.fragment_container);
            callback = mapFragment;
            anchorOptionsListItemClickCallback = mapFragment;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_map_anchor, null);
        builder.setView(dialogView);
        // The list is filled before the buttons are set up, and each step runs its own sorted
        // query of the anchors.
        populateAnchorList(dialogView);
        initializeButtons(dialogView);
        // The instance is kept across configuration changes so that its fields are not lost;
        // mapFragment and the callbacks are taken again above since the map screen is replaced.
        setRetainInstance(true);
        return builder.create();
    }

    /**
     * Each call builds a new adapter from a new sorted query, which is how the list shows the
     * result of a delete.
     */
    private void populateAnchorList(View v) {
        ListView list = v.findViewById(R.id.anchor_list);
        ArrayList<AnchorPoint> anchorPoints = Sort.sortAnchorPointsByClosest(getActivity());
        AnchorListAdapter adapter = new AnchorListAdapter(getActivity(), R.layout.list_item_editable_map_layer, anchorPoints);
        list.setAdapter(adapter);
    }

    private View getDialogView() {
        return dialogView;
    }

    private void initializeButtons(View v) {
        LinearLayout create = v.findViewById(R.id.create_anchor);
        LinearLayout importAnchor = v.findViewById(R.id.import_anchor);
        LinearLayout viewAll = v.findViewById(R.id.view_all_anchor);
        LinearLayout anchorHere = v.findViewById(R.id.anchor_here);
        TextView close = v.findViewById(R.id.close);

        // The suggestions are the anchor names in sorted order at the time the dialog is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, getAnchorNames());
        autoComplete = v.findViewById(R.id.autoComplete);
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener(this);

        create.setOnClickListener(this);
        importAnchor.setOnClickListener(this);
        viewAll.setOnClickListener(this);
        anchorHere.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    /**
     * The names follow the sorted anchor order, and a name shared by two anchors appears twice.
     */
    private String[] getAnchorNames() {
        ArrayList<AnchorPoint> anchorPoints = Sort.sortAnchorPointsByClosest(getActivity());
        String[] names = new String[anchorPoints.size()];
        for (int i = 0; i < anchorPoints.size(); i++)
            names[i] = anchorPoints.get(i).pointName;
        return names;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        autoComplete.clearFocus();
        ArrayList<AnchorPoint> anchorPoints = Sort.sortAnchorPointsByClosest(getActivity());
        // The position refers to the filtered suggestions, so look the anchor up by its name
        Object selectedName = parent.getItemAtPosition(position);
        // The loop below finds the anchor that matches by name; if two anchors share a name, the
        // first one in sorted order wins. When none does (it was deleted since the suggestions
        // were made), nothing is zoomed to.
        AnchorPoint a = null;
        for (AnchorPoint candidate : anchorPoints) {
            if (candidate.pointName != null && candidate.pointName.equals(selectedName)) {
                a = candidate;
                break;
            }
        }
        if (a != null)
            anchorListItemClicked(a, AnchorOptionsListItemClickCallback.ZOOM_TO_ANCHOR);
    }

    @Override
    public void onClick(View v) {
        // Create, import and view-all report to the callback with a null payload and then close;
        // anchor-here goes straight to the device; close only dismisses.
        switch (v.getId()) {
            case R.id.create_anchor:
                sendResult(null, OnDialogResult.CREATE_ANCHOR);
                dismiss();
                break;
            case R.id.import_anchor:
                sendResult(null, OnDialogResult.IMPORT_DATA);
                dismiss();
                break;
            case R.id.view_all_anchor:
                sendResult(null, OnDialogResult.VIEW_ALL_ANCHOR_POINTS);
                dismiss();
                break;
            case R.id.anchor_here:
                Command.sendCommandToDevice(Command.CMD_ANCHOR_HERE);
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;

        }
    }

    /**
     * When no callback is set, the click is only logged and has no other effect.
     */
    private void anchorListItemClicked(AnchorPoint item, int selectedOption) {
        if (anchorOptionsListItemClickCallback != null)
            anchorOptionsListItemClickCallback.onAnchorOptionsListItemClicked(this, item, selectedOption);
        else
            PnaDebug.log_e("dialog_callback", "List Item Dialog Callback is Null");
    }

    /**
     * Binds each anchor to a row that shows its name, its distance in miles, and buttons for view,
     * edit, delete and share.
     */
    class AnchorListAdapter extends ArrayAdapter<AnchorPoint> {

        AnchorListAdapter(Context context, int textViewResourceId, List<AnchorPoint> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given, and its listeners are replaced on each bind so
            // they act on the anchor now at this position.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                row = inflater.inflate(R.layout.list_item_editable_map_layer, null);
            }

            final AnchorPoint a = getItem(position);
            if (a != null) {
                TextView name = row.findViewById(R.id.name);
                TextView distance = row.findViewById(R.id.distance);

                name.setText(a.pointName);
                // distanceToAnchorPoint is in meters and is converted to miles only for display.
                distance.setText(Calculations.metersToMiles(a.distanceToAnchorPoint) + " miles away");
                setClickListeners(a, row);
            }
            return row;
        }

        /**
         * A tap on the row outside its buttons zooms to the anchor, the same action as picking its
         * name in the autocomplete box.
         */
        private void setClickListeners(final AnchorPoint a, View row) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchorListItemClicked(a, AnchorOptionsListItemClickCallback.ZOOM_TO_ANCHOR);
                }
            });
            final ImageView viewAnchorImg = row.findViewById(R.id.view_img);
            // The eye icon shows pn_visible_off while the anchor is on the map and pn_visible
            // while it is not.
            updateAnchorViewImage(a, viewAnchorImg);

            row.findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchorListItemClicked(a, AnchorOptionsListItemClickCallback.VIEW_ANCHOR);
                    // The icon is checked again right after the callback, so it shows any
                    // visibility change the map fragment made during that call.
                    updateAnchorViewImage(a, viewAnchorImg);

                }
            });
            row.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchorListItemClicked(a, AnchorOptionsListItemClickCallback.EDIT_ANCHOR);
                }
            });
            row.findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmationDialog.create(mapFragment.getContext(), "Are you sure you want to delete " + a.pointName + "?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // An anchor shown on the map is removed through its map layer;
                                    // any other anchor is deleted from the database directly.
                                    if (mapFragment.anchorIsVisibleOnMap(a))
                                        mapFragment.deleteLayer(mapFragment.getAnchorLayerById(a.id));
                                    else {
                                        // A database helper is opened for this single delete and
                                        // closed right after it.
                                        SqliteDB db = new SqliteDB(mapFragment.getContext());
                                        db.deleteAnchorPoint(a);
                                        db.close();
                                    }

                                    // Rebuilds the list from the kept dialogView so that the
                                    // deleted anchor no longer appears.
                                    populateAnchorList(getDialogView());
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).show();
                }
            });
            row.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchorListItemClicked(a, AnchorOptionsListItemClickCallback.SHARE_ANCHOR);
                }
            });
        }

        private void updateAnchorViewImage(AnchorPoint a, ImageView viewAnchorImg) {
            if (mapFragment.anchorIsVisibleOnMap(a))
                viewAnchorImg.setImageResource(R.drawable.pn_visible_off);
            else
                viewAnchorImg.setImageResource(R.drawable.pn_visible);
        }
    }
    /**
     * Implemented by MapFragment, which receives this dialog, the chosen anchor and one of the
     * codes below.
     */
    public interface AnchorOptionsListItemClickCallback {
        /**
         * These are the values passed as selectedOption; ZOOM_TO_ANCHOR comes both from a row tap
         * and from an autocomplete pick.
         */
        int VIEW_ANCHOR = 1, EDIT_ANCHOR = 2, SHARE_ANCHOR = 3, ZOOM_TO_ANCHOR = 5;
        void onAnchorOptionsListItemClicked(MapOptionsAnchorDialog dialog, AnchorPoint item, int selectedOption);
    }
}
