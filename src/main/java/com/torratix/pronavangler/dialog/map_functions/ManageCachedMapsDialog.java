/*
 * Shows the cached offline maps in a list, one row per map with its short name and its size, and
 * deletes a map's files after the user confirms a tap on the trash icon. onCreateDialog loads the
 * maps, binds them to the inner adapter, and then starts one background thread per map. Each
 * thread lists that map's tile files, computes its size and, if the dialog is still attached,
 * refreshes the list on the UI thread. The dialog and the adapter share one list, so removing an
 * entry after a delete changes the rows that are shown.
 */
package com.torratix.pronavangler.dialog.map_functions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.obj.map.offline.CachedMap;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;

import java.util.ArrayList;

/**
 * Lists the cached offline maps with their sizes and lets each one be deleted; mapFragment is set
 * through newInstance, and again when the dialog is recreated, and is used to redraw the cached
 * map lines after a delete.
 */
public class ManageCachedMapsDialog extends DialogFragment {

    private MapFragment mapFragment;
    /**
     * This is the same list object that the adapter wraps, so maps.remove in a row's delete
     * handler changes what the adapter draws.
     */
    private ArrayList<CachedMap> maps;

    public static ManageCachedMapsDialog newInstance(MapFragment m){
        ManageCachedMapsDialog dialog = new ManageCachedMapsDialog();
        dialog.mapFragment = m;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rotation the map screen is a new fragment, so the one shown now is taken.
        if (((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapFragment)
            mapFragment = (MapFragment) ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cache_maps, null);
        ListView listView = dialogView.findViewById(R.id.cachedMaps);
        // The list is loaded again each time the dialog is created, and sizes are filled in later
        // by the threads below.
        maps = ProNavOperations.getCachedMaps(getActivity().getApplicationContext());
        final CachedMapsListAdapter adapter = new CachedMapsListAdapter(getActivity(), R.layout.list_item_manage_cache_maps, maps);
        listView.setAdapter(adapter);
        builder.setView(dialogView);
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final Context appContext = getActivity().getApplicationContext();
        // Each map gets its own thread, so n maps start n threads, and each thread writes only to
        // its own CachedMap's tiles and size.
        for (final CachedMap cachedMap : maps) {
            new Thread(new Runnable() {
                public void run() {
                    cachedMap.tiles = ProNavOperations.getCachedMapFiles(cachedMap.metaFile.getName(), appContext);
                    cachedMap.calculateSize();
                    // isAdded() skips the refresh when the dialog was dismissed or detached before
                    // the thread finished, because getActivity() would then be null.
                    if (isAdded())
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraws the rows so that each one picks up a size computed since
                                // the last bind.
                                adapter.notifyDataSetChanged();
                            }});

                }
            }).start();
        }
        return builder.create();
    }

    /**
     * Binds each CachedMap to a row and wires the row's trash icon to a confirm-then-delete flow.
     */
    private class CachedMapsListAdapter extends ArrayAdapter<CachedMap> {

        CachedMapsListAdapter(Context context, int textViewResourceId, ArrayList<CachedMap> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused when one is given, and a new row is inflated otherwise;
            // listeners are set again on every bind so they capture the current item and position.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.list_item_manage_cache_maps, null);
            }

            final CachedMap cachedMap = getItem(position);
            if (cachedMap != null) {
                final TextView name = row.findViewById(R.id.name);
                // The displayed name is the part before the first underscore, so "Lake_1234" shows
                // as "Lake"; a name made only of underscores splits into an empty array, and the
                // row then keeps whatever text it had.
                String[] splitName = cachedMap.name.split("_");
                if (splitName.length > 0)
                    name.setText(splitName[0]);

                TextView size = row.findViewById(R.id.size);
                // Sizes of zero or more are shown in megabytes, and anything below zero is shown
                // as still being calculated.
                if (cachedMap.getSize() >= 0)
                    size.setText("Size: " + cachedMap.getSize() + " mb");
                else
                    size.setText("calculating size...");

                ImageView trash = row.findViewById(R.id.trash);
                trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation message uses the shortened name taken from the row.
                        ConfirmationDialog.create(getContext(), "Are you sure you want to delete map " + name.getText().toString() + "?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // If the user deletes before the background thread has
                                        // listed the tiles, they are listed here.
                                        if (cachedMap.tiles == null)
                                            cachedMap.tiles = ProNavOperations.getCachedMapFiles(cachedMap.metaFile.getName(), getContext());
                                        // Each tile that still exists is deleted, then the meta
                                        // file; when tiles is still null here, no files are
                                        // touched but the list entry is still removed below.
                                        if (cachedMap.tiles != null) {
                                            for (int i = 0; i < cachedMap.tiles.length; i++){
                                                if (cachedMap.tiles[i].exists())
                                                    cachedMap.tiles[i].delete();
                                            }
                                            if (cachedMap.metaFile != null && cachedMap.metaFile.exists())
                                                cachedMap.metaFile.delete();
                                        }
                                        // position is the one captured when this row was bound;
                                        // the entry is removed from the shared list before the map
                                        // lines are redrawn (on the offline type, the only one
                                        // that shows them) and the list refreshed.
                                        maps.remove(position);
                                        if (new SharedPrefsManager(getActivity()).getMapType() == SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE)
                                            mapFragment.getMap().showCachedMapLines(mapFragment);
                                        notifyDataSetChanged();
                                        break;
                                    // Cancel only closes the confirmation and leaves the list and
                                    // the files as they were.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }).show();
                    }
                });
            }
            return row;
        }

    }
}
