/*
 * Handles results from the android.bluetooth.le scanner, in the same two modes as the legacy
 * callback. In picker mode, showDiscoveredDevicesDialog creates the dialog and each new device
 * named with "pronav" is added to it. In reconnect mode there is no dialog, and the matching
 * device is passed to the application's btLE to connect. Unlike the legacy callback, results are
 * handled on the thread that delivers them, and both modes first require the "pronav" name match.
 * Batch results and scan failures are only logged.
 */
package com.torratix.pronavangler.communication;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.dialog.general.DiscoveredDevicesDialog;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanCallback extends ScanCallback {

    private Activity callbackActivity;
    private ArrayList<BluetoothDevice> devicesFound;
    /**
     * Stays null in reconnect mode, because showDiscoveredDevicesDialog returns before creating
     * it.
     */
    private DiscoveredDevicesDialog devicesDialog = null;
    private String reconnectAddress;

    BluetoothScanCallback(Activity callbackActivity, String reconnectAddress) {
        this.callbackActivity = callbackActivity;
        this.devicesFound = new ArrayList<>();
        this.reconnectAddress = reconnectAddress;

        if (reconnectAddress != null) {
            PnaDebug.log_d("bluetooth_le", "Starting scan with reconnect address " + reconnectAddress);
        }
    }

    void showDiscoveredDevicesDialog() {
        if (reconnectAddress != null) { // If reconnecting, don't show the dialog
            return;
        }

        devicesDialog = new DiscoveredDevicesDialog();
        devicesFound.clear();
        devicesDialog.show(callbackActivity.getFragmentManager(), "Devices");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Duplicate detection relies on BluetoothDevice equality, which compares hardware
        // addresses.
        if (devicesFound.contains(device)) { // Don't add dupes
            return;
        }

        // This name filter applies to both modes, so a reconnect target whose advertised name is
        // null or lacks "pronav" is never connected.
        if (device != null && device.getName() != null && device.getName().toLowerCase().contains("pronav")) {
            PnaDebug.log_d("bluetooth_le", "Found address " + device.getAddress());
            if (devicesDialog != null) {
                devicesFound.add(device);
                devicesDialog.setDiscoveredDevices(devicesFound);
            } else if (reconnectAddress != null) { // Not showing the dialog because it's a reconnect
                PnaDebug.log_d("bluetooth_le", "Reconnect address " + reconnectAddress);
                // The device is added before the address check, so each non-matching device is
                // examined once and then skipped. The matching device is added too, so a connect
                // is requested at most once per device for this callback.
                devicesFound.add(device);
                if (device.getAddress() != null &&
                        device.getAddress().equals(reconnectAddress)) { // We found the device
                    ProNavAngler ctx = (ProNavAngler) callbackActivity.getApplication();
                    ctx.btLE.connectToBleDevice(device, callbackActivity);
                }
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are only written to the debug log; they neither reach the dialog nor
        // trigger a reconnect.
        for (ScanResult sr : results) {
            PnaDebug.log_d("ScanResult - Results", sr.toString());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The failure is only logged; the dialog is not told, so it keeps waiting until
        // scanStopped is called.
        PnaDebug.log_e("Scan Failed", "Error Code: " + errorCode);
    }

    public void scanStopped() {
        if (devicesDialog != null) {
            devicesDialog.scanStopped();
        }
    }
}
