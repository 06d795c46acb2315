/*
 * Offers three upgrade paths from its handler methods. The main unit goes to the Bootload wizard,
 * while remote and hub units are chosen from a BLE scan and flashed through the DFU library. For a
 * chosen device the shared BLE connection is closed, a DFU starter is built for its address, a
 * firmware archive is picked by matching the advertised name, and the DFU service is started. A
 * progress listener is registered while the activity is resumed and removed again on pause.
 */
package com.torratix.pronavangler.bootload;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.services.RemoteUpgradeService;
import com.torratix.pronavangler.z_debug.PnaDebug;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class BootloadRouter extends AppCompatActivity {
    private BluetoothLowEnergy btLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootload_router);
        btLE = ((ProNavAngler) getApplication()).btLE;
    }

    public void upgradeRemote(View v) {
        btLE.scanBluetoothDevicesForCallback(BootloadRouter.this, new BluetoothLowEnergy.DeviceChosenCallback() {
            @Override
            public void onDeviceChosen(final BluetoothDevice d) {
                onDeviceSelected(d, false);
            }
        });
    }

    public void upgradeHub(View v) {
        // A hub upgrade drops the current BLE link before scanning, whereas a remote upgrade scans
        // without disconnecting first.
        btLE.disconnect();
        btLE.scanBluetoothDevicesForCallback(BootloadRouter.this, new BluetoothLowEnergy.DeviceChosenCallback() {
            @Override
            public void onDeviceChosen(final BluetoothDevice d) {
                onDeviceSelected(d, true);
            }
        });
    }

    public void upgradeProNav(View v) {
        startActivity(new Intent(BootloadRouter.this, Bootload.class));
    }

    public void onDeviceSelected(BluetoothDevice device, boolean isHub) {
        // The shared app connection is closed before the DFU service takes over the device.
        btLE.close(this);
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(false);
        PnaDebug.log_d("DFU Versions", Build.VERSION.SDK_INT + " " + Build.VERSION_CODES.O);
        // On API 26 and above, a notification channel must exist before the DFU foreground service
        // can post its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PnaDebug.log_d("DFU", "Creating notificaton");
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // Lets the library switch the device into its bootloader over Secure DFU without a button
        // press on the device.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Names are matched in lower case and in this order, so a name containing more than one
        // key takes the first match. An unmatched name shows a toast and starts nothing.
        if (device.getName().toLowerCase().contains("pronav central")) {
            starter.setZip(R.raw.pronav_conn_hub_firmware_v0_0_6);
        } else if (device.getName().toLowerCase().contains("pronav_hub")) {
            starter.setZip(R.raw.pronav_conn_hub_firmware_v0_0_1);
        } else if (device.getName().toLowerCase().contains("pronav_remote")) {
            starter.setZip(R.raw.pronav_remote_firmware_v1_0_3);
        } else {
            Toast.makeText(this, "Unable to Bootload this device", Toast.LENGTH_LONG).show();
            return;
        }

        // RemoteUpgradeService runs the actual transfer; this activity only listens for progress.
        starter.start(this, RemoteUpgradeService.class);
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
        }

    };

    @Override
    protected void onResume() {
        super.onResume();

        // let's register a listener in order to be notified about progress changes
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister the listener
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

}
