/*
 * Shows which ProNav device and which ProNav Remote are paired with the connected hub, and lets
 * the user pair or unpair each one. The fragment registers itself with the application's shared
 * BluetoothLowEnergy object as the receiver of network settings replies. queryConnectedDevices
 * polls the hub from a background thread until both reply callbacks have fired or five seconds
 * pass. The two callbacks then update the labels, the button text and the proNavSet and
 * pronavRemoteSet flags on the UI thread. Those flags decide whether a button press erases the
 * current pairing or starts a scan for a new device.
 */
package com.torratix.pronavangler.settings;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.SingleLineTextDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.ByteOps;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.z_debug.PnaDebug;

import org.apache.commons.lang3.ArrayUtils;

public class NetworkFragment extends Fragment implements BluetoothLowEnergy.NetworkSettingsQueryCallback {
    /**
     * Shared connection taken from the application object in onCreate; every command and scan in
     * this screen goes through it.
     */
    private BluetoothLowEnergy btLE;

    private TextView message;
    private LinearLayout configurePronav;
    private LinearLayout configureRemote;
    private TextView configureProNavMessage, configureProNavRemoteMessage;

    private Button btnStartProNavConfig, btnStartProNavRemoteConfig;

    /**
     * Set only by the reply callbacks, so each button does what its label currently says: true
     * means the next press unpairs, false means it scans.
     */
    private boolean proNavSet;
    private boolean pronavRemoteSet;

    /**
     * Written by the callbacks and read by the polling thread, so volatile makes a reply visible
     * to the loop without locking.
     */
    private volatile boolean pnNameReceived, pnRemoteAddrReceived;

    public static NetworkFragment newInstance() {
        return new NetworkFragment();
    }

    public NetworkFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, before any view exists, means a reply can arrive before onCreateView;
        // the callbacks check isAdded before touching the UI.
        btLE = ((ProNavAngler)getActivity().getApplication()).btLE;
        btLE.setNetworkSettingsQueryCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);

        message = view.findViewById(R.id.message);
        configureProNavMessage = view.findViewById(R.id.configure_pronav_message);
        configureProNavRemoteMessage = view.findViewById(R.id.configure_pronav_remote_message);

        btnStartProNavConfig = view.findViewById(R.id.start_pronav_config);
        btnStartProNavRemoteConfig = view.findViewById(R.id.start_pronav_remote_config);

        configurePronav = view.findViewById(R.id.configure_pronav);
        configureRemote = view.findViewById(R.id.configure_remote);

        // Only the two hub modes get pairing controls; a direct ProNav connection hides both
        // sections, and no query is sent.
        if (Mode.values.connectedToConnectionHub()) {
            message.setText("Connected to: Connection Hub");
            startConnectionHubSetup();
        } else if (Mode.values.connectedToIntegratedHub()) {
            message.setText("Connected to: ProNav Central Device");
            startConnectionHubSetup();
        } else {
            message.setText("Connected to: ProNav Device");
            configurePronav.setVisibility(View.GONE);
            configureRemote.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Wires both buttons and then starts the first query, so the sections show the hub's current
     * pairings when the screen opens.
     */
    private void startConnectionHubSetup() {
        configureRemote.setVisibility(View.VISIBLE);

        // An integrated hub has no separate ProNav device to pair, so only the remote section is
        // offered in that mode.
        if (!Mode.values.connectedToIntegratedHub()) {
            configurePronav.setVisibility(View.VISIBLE);
            btnStartProNavConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a device is already paired, the button unpairs it with CMD_ERASE_DEVICE
                    // instead of opening a scan.
                    if (proNavSet) {
                        Command.sendCommandToDevice(Command.CMD_ERASE_DEVICE);
                        configureProNavMessage.setText("Setting ProNav Device...");
                        queryConnectedDevices();
                    } else {
                        btLE.scanBluetoothDevicesForCallback(getActivity(), new BluetoothLowEnergy.DeviceChosenCallback() {
                            @Override
                            public void onDeviceChosen(BluetoothDevice device) {
                                PnaDebug.log_d("Selected device", device.getName());
                                // A scanned device with no advertised name is ignored, and the
                                // label and query stay unchanged.
                                if (device.getName() != null) {
                                    // The hub is given the device's name rather than its address,
                                    // while the remote below is set by address.
                                    Command.setConnectionHubProNavDevice(device.getName());
                                    configureProNavMessage.setText("Setting ProNav Device...");
                                    queryConnectedDevices();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            configurePronav.setVisibility(View.GONE);
        }

        btnStartProNavRemoteConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pronavRemoteSet) {
                    Command.sendCommandToDevice(Command.CMD_ERASE_REMOTE);
                    configureProNavRemoteMessage.setText("Setting ProNav Remote...");
                    queryConnectedDevices();
                } else {
                    btLE.scanBluetoothDevicesForCallback(getActivity(), new BluetoothLowEnergy.DeviceChosenCallback() {
                        @Override
                        public void onDeviceChosen(BluetoothDevice device) {
                            // Only a device whose name contains PRONAV_REMOTE is accepted; any
                            // other choice shows an error and changes nothing.
                            if (device.getName() != null && device.getName().contains("PRONAV_REMOTE")) {
                                // This byte array is both the key for the locally stored remote
                                // name and the address sent to the hub.
                                byte[] byteAddress = ByteOps.btStringAddressToByteAddress(device.getAddress());
                                final SharedPrefsManager prefs = new SharedPrefsManager(getActivity());

                                // The user must name the remote before it is sent. The dialog is
                                // pre-filled with any name already stored for this address, and a
                                // blank or all-space entry shows an error instead.
                                SingleLineTextDialog.newInstance(new SingleLineTextDialog.SingleLineTextCallback() {
                                    @Override
                                    public void positivePressed(String value) {
                                        if (value.equals(null) || value.trim().equals("")) {
                                            ErrorMessageDialog.newInstance("Could not add remote", "Name must have at least one character")
                                                    .show(getActivity().getFragmentManager(), null);
                                        } else {
                                            prefs.setRemoteName(byteAddress, value);
                                            Command.setConnectionHubProNavRemote(byteAddress);
                                            configureProNavRemoteMessage.setText("Setting ProNav Remote...");
                                            queryConnectedDevices();
                                        }
                                    }
                                })
                                    .title("Set Remote Name")
                                    .defaultText(prefs.getRemoteName(byteAddress))
                                    .message("Choose a name that this device will identify this remote as")
                                    .positiveText("Set Remote")
                                    .show(getActivity().getSupportFragmentManager(), null);

                            } else {
                                ErrorMessageDialog.newInstance("Could not add remote", "The chosen device was not a ProNav Remote").show(getActivity().getFragmentManager(), null);
                            }

                        }
                    });
                }
            }
        });

        // This initial query fills both sections; the button handlers call it again after each
        // change to read back the new state.
        queryConnectedDevices();
    }

    /**
     * Clears both reply flags before the new round of queries starts, so a reply from an earlier
     * round cannot end this polling loop.
     */
    private void queryConnectedDevices() {
        pnNameReceived = false;
        pnRemoteAddrReceived = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                long beginTime = System.currentTimeMillis();
                // Each pass re-sends only the queries still unanswered, waiting 100 ms after each
                // send. For example, if the name reply has arrived but the remote reply has not,
                // each pass sends only CMD_QUERY_REMOTE. The thread returns once both flags are
                // true or 5000 ms have passed.
                while (!pnNameReceived || !pnRemoteAddrReceived) {
                    if (System.currentTimeMillis() - beginTime > 5000) {
                        return;
                    }

                    // The device query is sent only to a Connection Hub, matching the section
                    // hidden on an integrated hub.
                    if (!pnNameReceived && Mode.values.connectedToConnectionHub()) {
                        Command.sendCommandToDevice(Command.CMD_QUERY_DEVICE);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!pnRemoteAddrReceived) {
                        Command.sendCommandToDevice(Command.CMD_QUERY_REMOTE);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    @Override
    public void pronavNameReceivedCallback(final String name) {
        // The flag is set before the isAdded check, so polling stops even if the fragment has been
        // detached.
        pnNameReceived = true;

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A name counts as a paired device when it contains "pronav" in any letter
                    // case. For example, "ProNav_42" matches, while null or "" shows the
                    // not-configured text.
                    if (name != null && name.toLowerCase().contains("pronav")) {
                        configureProNavMessage.setText(name);
                        btnStartProNavConfig.setText("Unpair ProNav Device");
                        proNavSet = true;
                    } else {
                        configureProNavMessage.setText("No ProNav Device Configured On Connection Hub");
                        btnStartProNavConfig.setText("Add Your ProNav Device");
                        proNavSet = false;
                    }

                    btnStartProNavConfig.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void pronavRemoteAddrReceivedCallback(final byte[] address) {
        // The flag is set outside the isAdded check, so the polling loop stops even when the UI is
        // not updated.
        pnRemoteAddrReceived = true;

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An address of all zero bytes is treated as no remote paired.
                    if (ByteOps.allBytesEqual(address, (byte) 0x00)) {
                        configureProNavRemoteMessage.setText("No ProNav Remote Configured On Connection Hub");
                        btnStartProNavRemoteConfig.setText("Add Your ProNav Remote");
                        pronavRemoteSet = false;
                    } else {
                        SharedPrefsManager prefs = new SharedPrefsManager(getActivity());
                        // Reverses the received bytes in place before the lookup and display. The
                        // stored name was saved under the array from btStringAddressToByteAddress,
                        // so the lookup finds it only when the two byte orders agree.
                        ArrayUtils.reverse(address);
                        String name = prefs.getRemoteName(address);

                        String text;
                        // Shows the stored name with the address in angle brackets when one
                        // exists, otherwise the bare address.
                        if (name != null)
                            text = name + "  <" + ByteOps.btByteAddressToStringAddress(address) + ">";
                        else
                            text = ByteOps.btByteAddressToStringAddress(address);

                        configureProNavRemoteMessage.setText(text);
                        btnStartProNavRemoteConfig.setText("Unpair ProNav Remote");
                        pronavRemoteSet = true;
                    }

                    btnStartProNavRemoteConfig.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
