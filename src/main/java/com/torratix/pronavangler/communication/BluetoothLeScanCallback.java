/*
 * Receives results from the legacy Bluetooth LE scan API and keeps a list of distinct devices.
 * With no reconnect address the callback runs in picker mode: showDiscoveredDevicesDialog must be
 * called first to create the dialog, and each new device whose name contains "pronav" in any
 * letter case is then pushed to it. With a reconnect address the dialog is never created, and a
 * device whose address equals the stored one is handed to the application's btLE to connect.
 * scanStopped passes the end of the scan on to the dialog if one exists.
 */
package com.torratix.pronavangler.communication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.dialog.general.DiscoveredDevicesDialog;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;

public class BluetoothLeScanCallback implements BluetoothAdapter.LeScanCallback {
    private DiscoveredDevicesDialog devicesDialog;
    private Activity callbackActivity;
    private ArrayList<BluetoothDevice> devicesFound;
    /**
     * Null selects picker mode; a non-null value selects reconnect mode and suppresses the dialog.
     */
    private String reconnectAddress;

    public BluetoothLeScanCallback(Activity callbackActivity, String reconnectAddress) {
        this.callbackActivity = callbackActivity;
        this.devicesFound = new ArrayList<>();
        this.reconnectAddress = reconnectAddress;
    }

    public void showDiscoveredDevicesDialog() {
        if (reconnectAddress != null) { // If we are reconnecting, don't show the dialog
            return;
        }

        devicesDialog = new DiscoveredDevicesDialog();
        // Clearing here means a reopened dialog starts from an empty list even if this callback
        // has already seen devices.
        devicesFound.clear();

        devicesDialog.show(callbackActivity.getFragmentManager(), "Devices");
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The list and the dialog are only touched inside this runnable on the UI thread, so the
        // contains check and the add never interleave across scan hits.
        callbackActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (devicesFound.contains(device)) {
                    return; // Don't add dupes
                }

                // The picker branch needs the dialog, so before showDiscoveredDevicesDialog runs,
                // matching devices fall through to the reconnect branch instead.
                if (device != null && device.getName() != null && device.getName().toLowerCase().contains("pronav") && devicesDialog != null) {
                    PnaDebug.log_d("bluetooth_le", "RSSI" + rssi);
                    devicesFound.add(device);
                    devicesDialog.setDiscoveredDevices(devicesFound);
                } else if (reconnectAddress != null) {
                    PnaDebug.log_d("bluetooth_le", "Reconnect address " + reconnectAddress);

                    if (device.getAddress() != null
                            && device.getAddress().equals(reconnectAddress)) {
                        // Recording the match makes later hits for it return at the duplicate
                        // check, so connectToBleDevice is requested only once per device for this
                        // callback.
                        devicesFound.add(device);
                        ProNavAngler app = (ProNavAngler) callbackActivity.getApplication();
                        app.btLE.connectToBleDevice(device, callbackActivity);
                    }
                }
            }
        });
    }

    public void scanStopped() {
        if (devicesDialog != null) {
            devicesDialog.scanStopped();
        }
    }
}
