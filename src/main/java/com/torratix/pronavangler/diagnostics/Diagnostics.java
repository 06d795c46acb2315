/*
 * Shows a scrolling diagnostics report and lets the user send it by email. On creation it writes
 * app and phone details, installs gain-settings callbacks that append each configuration reply,
 * and starts a background thread. That thread first repeats an auxiliary query until the broadcast
 * receiver sees an auxiliary heartbeat, then repeats a config query until the needed replies have
 * arrived. The receiver appends unit and state details, unregisters itself and sets the flag that
 * ends the first loop. The volatile flags are the state the thread shares with the callbacks and
 * the receiver.
 */
package com.torratix.pronavangler.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.heartbeat.AuxiliaryHeartbeat;
import com.torratix.pronavangler.obj.operations.ProNavOperations;

import java.text.SimpleDateFormat;

public class Diagnostics extends AppCompatActivity implements View.OnClickListener {
    // Instance variables
    private volatile boolean configSpeedHeartbeatReceived = false;
    /**
     * Flags are volatile because the callbacks and the receiver write them while the query thread
     * reads them in its loop conditions; without it the loops might never see the change.
     */
    private volatile boolean configVectorHeartbeatReceived = false;
    private volatile boolean configAnchorHeartbeatReceived = false;
    private volatile boolean configAuxHeartbeatReceived = false;
    /**
     * Set only by the receiver; it ends the auxiliary query loop and stops onResume from
     * registering the receiver again.
     */
    private volatile boolean auxHeartbeatReceived;
    /**
     * Kept so onDestroy can interrupt it.
     */
    private Thread queryThread;

    // Widgets
    private TextView displayData;

    // BLE
    private BluetoothLowEnergy btLE;

    // Methods -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        btLE = ((ProNavAngler) getApplication()).btLE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_diagnostics);
        // Send Message
        final Button sendMessage = findViewById(R.id.diagnostics);
        sendMessage.setOnClickListener(this);
        // Display window
        displayData = findViewById(R.id.diagnosticsText);
        // Lets the text view scroll as report sections keep being appended.
        displayData.setMovementMethod(new ScrollingMovementMethod());
        // Set text from phone
        setTextFromPhone();
        // Gain Query Callbacks
        btLE.setGainsQueryCallback(new BluetoothLowEnergy.GainSettingsQueryCallback() {
            @Override
            public void speedSettingsReceivedCallback(int speedP, int speedI, int speedD) {
                // Each reply both appends a line and sets its flag, which is what lets the config
                // query loop stop.
                String data = "Speed Config: "
                + speedP + ", " + speedI + ", " + speedD + "\n";
                configSpeedHeartbeatReceived = true;
                displayData.append(data);
            }

            @Override
            public void vectorSettingsReceivedCallback(int p, int i, int d, int dt, int dtAlpha, int deadband) {
                String data = "Vector Config: "
                        + p + ", " + i + ", " + d + ", " + dt + ", " + dtAlpha + ", " + deadband + "\n";
                configVectorHeartbeatReceived = true;
                displayData.append(data);
            }

            @Override
            public void anchorSettingsReceivedCallback(int integratorP, int i, int d, int dt, int dtAlpha, int maxDist) {
                String data = "Anchor Config: "
                + integratorP + ", " + i + ", " + d + ", " + dt + ", " + dtAlpha + ", " + maxDist + "\n";
                configAnchorHeartbeatReceived = true;
                displayData.append(data);
            }

            @Override
            public void auxSettingsReceivedCallback(boolean installedBackwards, boolean fpSpeedControl, boolean demoMode, boolean useLowerCompass, boolean ignoreLowerPedal, boolean ignoreBadCompass, boolean timedPreventer, boolean lowerCompassPreventer, int gpsCompassTimeout, int gpsHdop, int lowerCompassPitchMax) {
                // Only the first six flags are printed, with ignoreLowerPedal after
                // ignoreBadCompass; the two spin preventer flags and the three int values are
                // not shown.
                String data = "Auxiliary Config: "
                + installedBackwards + ", " + fpSpeedControl + ", " + demoMode + ", " + useLowerCompass + ", " + ignoreBadCompass + ", " + ignoreLowerPedal + "\n";
                configAuxHeartbeatReceived = true;
                displayData.append(data);
            }
        });


        // Threading; onDestroy interrupts the thread, which ends it
        queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Send and receive heartbeat
                configAuxHeartbeatReceived = false;
                // Flags are cleared before any query is sent, so a reply only counts if it arrives
                // after this point.
                configAnchorHeartbeatReceived = false;
                configSpeedHeartbeatReceived = false;
                configVectorHeartbeatReceived = false;
                auxHeartbeatReceived = false;
                // Request Auxiliary
                while (!auxHeartbeatReceived) {
                    // Resends the auxiliary query every 200 ms until the receiver handles a
                    // heartbeat, so a lost request or reply is simply retried.
                    Command.sendCommandToDevice(Command.CMD_QUERY_AUX);
                    try {
                        // Wait to process
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Send gain query if we don't have all the data
                while (!configSpeedHeartbeatReceived || !configVectorHeartbeatReceived || !configAnchorHeartbeatReceived || (!configAuxHeartbeatReceived && (Mode.values.getFirmwareVersion() >= 17))) {

                    // Config queries start only after the heartbeat and repeat every 800 ms until
                    // speed, vector and anchor replies are in; the auxiliary config reply is
                    // waited for only when the firmware version is at least 17.
                    Command.sendCommandToDevice(Command.CMD_QUERY_CONFIG);
                    try {
                        // Wait to process
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        queryThread.start();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Register filter for receiver, again after each pause while the aux heartbeat is awaited
        if (!auxHeartbeatReceived) {
            // Registered in onResume and removed in onPause, so the heartbeat is only handled
            // while the screen is in the foreground.
            IntentFilter filter = new IntentFilter();
            filter.addAction("pronav.auxiliary.heartbeat");
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Interrupting makes the pending or next sleep throw InterruptedException, and both loops
        // then return; an interrupt during a send leaves the flag set, so the next sleep throws at
        // once.
        queryThread.interrupt();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregister the broadcast receivers
        try {
            // The receiver may already have unregistered itself after the heartbeat, or never been
            // registered, so this can throw IllegalArgumentException, which is caught and printed.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Send an email intent via button click
        if (v.getId() == R.id.diagnostics) {
            // The subject carries the device name; the body is the whole report text shown so far,
            // including any lines appended after the heartbeat.
            String subject = "Diagnostics of Model: " + Mode.values.deviceName;
            String message = displayData.getText().toString();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("message/rfc822");
            // The chooser lets the user pick an app that handles the message/rfc822 type.
            startActivity(Intent.createChooser(intent, "Choose an Email client :"));
        }
    }

    public void setTextFromPhone() {
        //Check if Bluetooth Low Energy is supported
        boolean bleSupported = getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Information from this phone
        PackageInfo pinfo = ProNavOperations.getPackageInfo(this);
        // Formats the install and update times, which are epoch milliseconds, as weekday, day,
        // month, year and 24-hour time in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");

        String appInfo = "Application Information\n" +
                "App Version: " + pinfo.versionName +
                "\nFirst Install Time: " + dateFormat.format(pinfo.firstInstallTime) +
                "\nLast Update time: " + dateFormat.format(pinfo.lastUpdateTime) +
                "\n\n";
        displayData.append(appInfo);

        String phoneString = "Phone Information\n" +
                "Android Type: " + getDeviceName() +
                "\nAndroid Version: " + currentVersion() +
                "\nBluetooth Low Energy Capabilities: " + bleSupported +
                "\nDevice is Connected: " + (Mode.values.motorIsConnected() ? "YES" : "NO") +
                "\n\n\n";
        displayData.append(phoneString);
    }

    public void setTextFromAuxHeartbeat(AuxiliaryHeartbeat auxHeartbeat) {
        // The HDOP value is divided by 100 before display; the firmware number is shown with its
        // name from getVersionStringName.
        String unitString = "ProNav Unit Information\n" +
                "Device Unit: " + Mode.values.deviceName +
                "\nFirmware Version: " + auxHeartbeat.fwVersion + " (" +Mode.values.getVersionStringName(auxHeartbeat.fwVersion) + ")" +
                "\nHardware Version: " + auxHeartbeat.hwVersion +
                "\nGPS Horizontal Dilution of Precision: " + (auxHeartbeat.gpsHDOP/100) +
                "\nGPS Number of Satellites: " + auxHeartbeat.gpsNumSats +
                "\nCompass Rating: " + auxHeartbeat.compassRating +
                "\n\n\n";
        displayData.append(unitString);
    }

    public void setTextFromState() {
        String modeString = "ProNav State Information\n" +
                "Current Mode: " + Mode.values.currentModeToString(Mode.values.getCurrentMode()).replace('\n', ' ') +
                "\nThrust Setpoint: " + Mode.values.getThrustSetpoint() +
                "\nSpeed Setpoint: " + Double.toString(ProNavOperations.round(Mode.values.getSpeedSetpoint(), 1)) +
                "\nSet Mode: " + (Mode.values.isSpeedMode()?"Speed":"Thrust") +
                "\nProp is On: " + Mode.values.propIsOn() +
                "\n\n\n";
        displayData.append(modeString);
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "maker" with model "maker 5" gives "Maker 5",
        // while manufacturer "maker" with model "X5" gives "Maker X5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    private String capitalize(String s) {
        // Null or empty input gives an empty string; otherwise only the first character is
        // uppercased, and the rest stays as it is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
    }

    private static String currentVersion(){
        // The code name is chosen by SDK range and stays empty from API 28 on, so only the version
        // part is printed; API 27 with release "8.1.0" gives "Oreo -  v8.1.0, API Level: 27".
        String codeName="";//empty from Pie on
        String osVersion = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
            codeName="Jelly Bean";
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            codeName="Kit Kat";
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
            codeName="Lollipop";
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
            codeName="Marshmallow";
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            codeName="Nougat";
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P)
            codeName="Oreo";
        return (codeName.isEmpty() ? "" : codeName+" - ")+" v"+osVersion+", API Level: "+Build.VERSION.SDK_INT;
    }


    // Receivers ---------------------------------------------------------------------------------
// handles the auxiliary heartbeat and updates the screen
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            final String action = intent.getAction();
            // Handle action based on type
            switch (action) {
                case "pronav.auxiliary.heartbeat":
                    // The heartbeat is parsed from the intent extras, then the unit section and
                    // the current state section are appended in that order.
                    AuxiliaryHeartbeat auxHeartbeat = ProNavOperations.parseAuxiliaryHeartbeat(intent);
                    setTextFromAuxHeartbeat(auxHeartbeat);
                    setTextFromState();
                    // Unregister
                    unregisterReceiver(this);
                    // This flag ends the thread's auxiliary loop, which then moves on to the
                    // config queries.
                    auxHeartbeatReceived = true;
                    break;
            }
        }
    };
}
