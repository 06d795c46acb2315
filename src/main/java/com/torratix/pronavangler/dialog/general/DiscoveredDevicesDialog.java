/*
 * Lists Bluetooth devices found by a scan and passes the tapped one to the application's btLE
 * object. The caller pushes devices through setDiscoveredDevices, which rebuilds the names list
 * that the adapter displays in place. The caller then calls scanStopped to swap the progress view
 * for a rescan link. Tapping rescan clears both lists, dismisses the dialog and asks btLE to scan
 * again. Tapping a row hands the device at that row's position to btLE and closes the dialog.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.obj.operations.ByteOps;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;

import java.util.ArrayList;

public class DiscoveredDevicesDialog extends DialogFragment implements View.OnClickListener
{

    /**
     * setDiscoveredDevices replaces this with the caller's list reference, so the clear() in
     * onClick empties that same list.
     */
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * The adapter is built on this exact instance. Clearing or refilling it in place and then
     * calling notifyDataSetChanged updates the rows on screen.
     */
    private ArrayList<String> names = new ArrayList<>();
    /**
     * Null until onCreateDialog runs. setDiscoveredDevices may run earlier, and then only fills
     * names, which the adapter shows once it is created.
     */
    private DevicesListAdapter adapter;
    private LinearLayout scanning;
    private TextView rescan;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Connect to a Device");


        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_discovered_devices, null);


        builder.setView(view);


        ListView devicesList = view.findViewById(R.id.devicesListView);
        devicesList.setAdapter(adapter = new DevicesListAdapter(getActivity(), R.layout.list_item_device, names));


        AlertDialog dialog = builder.create();
        // A touch outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);

        scanning = view.findViewById(R.id.scanning);
        rescan = view.findViewById(R.id.rescan);
        rescan.setOnClickListener(this);

        return dialog;
    }

    /**
     * Relies on scanning and rescan having been found in onCreateDialog, so it may only be called
     * after the dialog is created.
     */
    public void scanStopped()
    {
        scanning.setVisibility(View.GONE);
        rescan.setVisibility(View.VISIBLE);
    }



    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.rescan)
        {
            // The isAdded check keeps getActivity() non-null for the rescan call below.
            if(isAdded())
            {
                rescan.setVisibility(View.GONE);
                scanning.setVisibility(View.GONE);
                discoveredDevices.clear();
                names.clear();
                dismiss();
                ((ProNavAngler)getActivity().getApplication()).btLE.rescan(getActivity());
            }
        }
    }

    /**
     * Rebuilds the display labels from the given devices and refreshes the list if the adapter
     * exists.
     */
    public void setDiscoveredDevices(ArrayList<BluetoothDevice> discoveredDevices)
    {
        this.discoveredDevices = discoveredDevices;
        //List names of discovered devices

        names.clear();

        for(BluetoothDevice device : discoveredDevices)
        {
            // Devices that report no name get no label.
            if(device.getName() != null)
            {
                // The default label is the device name followed by its address.
                String name =  device.getName() + " " + device.getAddress().toString();
                // For names containing PRONAV_REMOTE, a name stored under the device's address
                // bytes replaces the default label. isAdded keeps getActivity() valid for
                // SharedPrefsManager. When nothing is stored, the default label stays.
                if(device.getName().contains("PRONAV_REMOTE") && isAdded())
                {
                    SharedPrefsManager prefsManager = new SharedPrefsManager(getActivity());
                    String remoteName = prefsManager.getRemoteName(ByteOps.btStringAddressToByteAddress(device.getAddress()));
                    if(remoteName != null) name = remoteName;
                }

                names.add(name);
            }
        }

        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

    }


    private class DevicesListAdapter extends ArrayAdapter<String>
    {
        DevicesListAdapter(Context context, int resource, ArrayList<String> objects)
        {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates a new row only when none is.
            View view = convertView;
            if(view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.list_item_device, null);
            }

            String name = getItem(position);
            if(name != null)
            {
                TextView nameText = view.findViewById(R.id.deviceName);
                nameText.setText(name);
            }

            // The listener is set again on every bind, so a recycled row picks up its current
            // position.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Any error from the selection call is only printed. The dialog closes either
                    // way.
                    try
                    {
                        ((ProNavAngler) getActivity().getApplication()).btLE
                                .bluetoothDeviceSelected(discoveredDevices.get(position), getActivity());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });

            return view;
        }
    }
}
