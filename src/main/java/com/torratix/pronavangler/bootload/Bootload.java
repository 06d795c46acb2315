/*
 * Runs a step-by-step firmware upgrade wizard: one step view from a list is shown at a time, and a
 * single Next button either advances, starts the transfer or closes the screen, depending on its
 * current label. Progress is gated by the lockNext flag. The flag is cleared by the watched-video
 * checkbox, by a polling thread that watches the shared BLE object until it can be written, or by
 * a Wi-Fi broadcast showing the expected hotspot. Starting the upgrade hands the bundled firmware
 * bytes to HexFileTransfer, which calls onUpgradeFinished back on this activity. The shared BLE
 * object's bootloadState and its static bootloaderVersion are set on creation and reset whenever
 * the session ends.
 */
package com.torratix.pronavangler.bootload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.permissions.RuntimePermissions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class Bootload extends AppCompatActivity implements View.OnClickListener {

    /**
     * Index into steps of the view now shown. It starts at 0 and only goToNextStep changes it,
     * including the extra jump it makes for hub devices.
     */
    private int stepNumber = 0;
    /**
     * Step views in display order, so an index here equals stepNumber. With five views the valid
     * indices are 0 to 4, and the view with id step6 sits at index 4.
     */
    private ArrayList<View> steps = new ArrayList<View>();
    private Button btnNext;
    private BluetoothLowEnergy btLE;
    private TextView connectionStatus;
    private TextView wifiDetails;
    /**
     * When true, Next is drawn grey and goToNextStep will not advance. The Start Upgrade branch of
     * onClick also checks it before starting a transfer.
     */
    private boolean lockNext;
    private TextView finishedMessage;
    private ImageView diamondTut;
    private ImageView powerOffImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The BLE object comes from the application, so this activity shares one connection and
        // its bootload fields with the rest of the app.
        btLE = ((ProNavAngler) getApplication()).btLE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootload);

        // Insertion order defines the step order that stepNumber walks through.
        steps.add(findViewById(R.id.step1));
        steps.add(findViewById(R.id.step2));
        steps.add(findViewById(R.id.step3));
        steps.add(findViewById(R.id.step4));
        steps.add(findViewById(R.id.step6));


        btnNext = findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.connectWifi).setOnClickListener(this);
        findViewById(R.id.watchvideo).setOnClickListener(this);
        findViewById(R.id.have_watched).setOnClickListener(this);

        connectionStatus = findViewById(R.id.connection_status);
        wifiDetails = findViewById(R.id.wifiDetails);
        finishedMessage = findViewById(R.id.finishedMessage);
        TextView poweroffon = findViewById(R.id.poweroffon);
        diamondTut = findViewById(R.id.diamond);
        powerOffImg = findViewById(R.id.poweroffonimg);
        poweroffon.setText(fromHtml("Please <b>completely power off and power back on</b> the ProNav Angler by <b>disconnecting and then reconnecting</b> the power cable to the upper unit, once finished you have <b><i>45 seconds</i></b> to complete the next step"));

        // STATE_UNINITIALIZED marks that a bootload session is open but the device has not yet
        // moved on; HexFileTransfer waits on this value. The bootloader version is cleared so a value from
        // an earlier session cannot choose the chunk padding.
        btLE.bootloadState = BluetoothLowEnergy.STATE_UNINITIALIZED;
        BluetoothLowEnergy.bootloaderVersion = 0;

        // Next starts locked on the first step. It is unlocked later by the checkbox handler, the
        // connection poll or the Wi-Fi receiver.
        lockNext = true;
        renderButtonStates();
        RuntimePermissions.requestActivityRuntimePermission(this, RuntimePermissions.GROUP_BOOTLOAD, RuntimePermissions.BOOTLOAD);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Refreshes the button look and registers the Wi-Fi receiver each time the activity comes to
     * the foreground.
     */
    public void onResume() {
        super.onResume();
        renderButtonStates();
        this.registerWifiReceivers();
    }

    @Override
    public void onDestroy() {
        // STATE_NONE marks the session as ended, so BLE code no longer treats it as live.
        btLE.bootloadState = BluetoothLowEnergy.STATE_NONE;
        BluetoothLowEnergy.bootloaderVersion = 0;
        super.onDestroy();
        try {
            // Unregistering throws if the receiver was never registered, so any failure here is
            // only logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Advances one step when unlocked, then sets up the label for the new step. Reaching step 1
     * unlocks Next at once. At step 3, a device on an integrated hub skips the Wi-Fi step and
     * jumps straight to the last view.
     */
    public void goToNextStep() {
        // With five steps, stepNumber 3 can advance to 4, but at 4 nothing moves; the label
        // updates below still run in either case.
        if (canGotoNext() && stepNumber + 1 < steps.size()) {
            steps.get(stepNumber).setVisibility(View.GONE);
            steps.get(stepNumber + 1).setVisibility(View.VISIBLE);
            stepNumber++;
            lockNext = true;
        }

        if (stepNumber == 1) {
            lockNext = false;
        } else if (stepNumber == 2) {
            // This label is matched literally in onClick, so changing the text here means changing
            // the comparisons there too.
            btnNext.setText("If diamond is red, click to continue");
        } else if(stepNumber == 3) {
            // Integrated hub devices are upgraded over Bluetooth, so they skip the hotspot step.
            // This jump ignores lockNext.
            if (Mode.values.connectedToIntegratedHub()) {
                steps.get(stepNumber).setVisibility(View.GONE);
                steps.get(stepNumber + 1).setVisibility(View.VISIBLE);
                stepNumber++;
            } else {
                btnNext.setText("Next Step");
            }
        } else {
            // The Next Step label is also matched literally in onClick.
            btnNext.setText("Next Step");
        }
        renderButtonStates();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; several ids share this one listener.
        switch (v.getId()) {
            case R.id.connect:
                // STATE_UNINITIALIZED is passed through to the scan routine unchanged.
                btLE.disconnectAndScanBluetoothDevices(this, BluetoothLowEnergy.STATE_UNINITIALIZED);
                // Polling starts with each Connect press and unlocks Next once the BLE link
                // reports that it is ready to write.
                startConnectionCheckThread();
                break;
            case R.id.watchvideo:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=fs7LsC4E9OY")));
                break;
            case R.id.have_watched:
                // Checking the box unlocks Next and unchecking it re-locks it; the button look is
                // refreshed either way.
                if (((CheckBox) v).isChecked()) {
                    lockNext = false;
                    renderButtonStates();
                } else {
                    lockNext = true;
                    renderButtonStates();
                }
                break;
            case R.id.next:
                // On a hub device, a click while the label is Next Step only drops the BLE link,
                // because none of the branches below match that label on a hub.
                if (btnNext.getText().toString().equals("Next Step") && (Mode.values.connectedToIntegratedHub())) {
                    btLE.disconnect();
                }

                // Dispatch is by the button's current text. Non-hub devices advance on Next Step
                // or the diamond prompt. Hub devices start the upgrade from the diamond prompt
                // once unlocked, and Done closes the activity.
                if ((btnNext.getText().toString().equals("Next Step") || (btnNext.getText().toString().equals("If diamond is red, click to continue"))) && !Mode.values.connectedToIntegratedHub()) {
                    goToNextStep();
                } else if ((btnNext.getText().toString().equals("Start Upgrade") || (btnNext.getText().toString().equals("If diamond is red, click to continue"))) && !lockNext) {
                    try {
                        // The asset path is built from the latest version name in Mode.values. A
                        // missing asset raises IOException and shows the error toast instead of
                        // starting anything.
                        InputStream input = getAssets().open("firmware/Pronav_FW_V" + Mode.values.getLatestVersionName() + ".pnf");
                        // The whole firmware file is read into memory and handed over together
                        // with the shared BLE object.
                        HexFileTransfer hexFileTransfer = new HexFileTransfer(this, IOUtils.toByteArray(input), btLE);
                        input.close();
                        // The host defaults to the stored bootloader_host preference.
                        // HexFileTransfer reads it only on its Wi-Fi path.
                        hexFileTransfer.execute(new SharedPrefsManager(this).getString("bootloader_host", "192.168.4.1"));
                        // Next stays locked while the transfer runs, so a second tap starts no other.
                        lockNext = true;
                        renderButtonStates();
                    } catch (IOException e) {
                        Toast.makeText(this, "Error Loading Firmware", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else if(btnNext.getText().toString().equals("Done")) {
                    finish();
                }
                break;
            case R.id.connectWifi:
                // Opens the system Wi-Fi settings so the user can join the hotspot. The resulting
                // network change is picked up by mReceiver rather than by an activity result.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 11);
                break;
            default:
                break;
        }
    }

    private boolean canGotoNext() {
        // The bound is steps.size(), so Done on the last view still looks active; goToNextStep
        // checks stepNumber + 1 itself.
        return !lockNext && stepNumber < steps.size();
    }

    private void renderButtonStates(){
        // Unlocked is drawn at full opacity in orange, and locked at 0.9 alpha in grey. The button
        // stays clickable in both looks, so the handlers test lockNext themselves.
        btnNext.setAlpha(canGotoNext() ? 1.0f : 0.9f);
        btnNext.setBackgroundColor(canGotoNext() ? Color.parseColor("#f36523") : Color.GRAY);
    }

    /**
     * Polls every 2 s until BLE reports readyToWrite (or the activity is destroyed), then unlocks
     * Next and stops the scan. Until
     * then, each pass re-locks Next. The flag is written on the UI thread and read by the polling
     * thread.
     */
    private void startConnectionCheckThread() {
        Thread thread = new Thread(new Runnable(){
            boolean continueThread = true;
            boolean displayed = false;

            @Override
            public void run() {
                // The loop also stops once the activity is destroyed, so the thread outlives it by
                // at most one sleep.
                while(continueThread && !isDestroyed()) {
                    // Views and lockNext are touched only on the UI thread; the background thread
                    // only schedules work and sleeps.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (btLE.readyToWrite) {
                                continueThread = false;
                                showBluetoothConnected();
                                btLE.stopScan();
                            } else {
                                connectionStatus.setText("Connect using the button above, then wait for the diamond on the ProNav device to turn green, then red");
                                diamondTut.setVisibility(View.VISIBLE);
                                powerOffImg.setVisibility(View.GONE);
                                lockNext = true;
                                renderButtonStates();
                            }
                        }
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Called from the UI-thread poll once the BLE link can be written; it only unlocks Next.
     */
    private void showBluetoothConnected(){
        lockNext = false;
        renderButtonStates();

    }

    protected void registerWifiReceivers() {
        // The same receiver instance is registered for both Wi-Fi actions, but onReceive acts only
        // on network state changes.
        registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                handleWifiStateChange(intent);
            }
        }
    };

    protected void handleWifiStateChange(Intent intent) {
        // The extra carries the NetworkInfo for the change, and only the CONNECTED state is acted
        // on.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
            WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String currentSSID = myWifiManager.getConnectionInfo().getSSID();

            // The status text changes only while the Wi-Fi step at index 3 is showing; connections
            // at other steps are ignored.
            if(stepNumber == 3) {
                wifiDetails.setText("Currently connected to network: " + currentSSID);

                // An SSID containing the hotspot name unlocks Next and relabels it Start Upgrade,
                // which sends the next click to the transfer branch in onClick.
                if (currentSSID.contains("PronavWifi")) {
                    wifiDetails.setText("Currently connected to network: " + currentSSID + ", press start to upgrade your firmware. Once started, keep app active and do not walk away");
                    lockNext = false;
                    btnNext.setText("Start Upgrade");
                    renderButtonStates();
                } else {
                    wifiDetails.setText("Currently connected to network: " + currentSSID + " please connect to the PronavWifi hotspot");
                }
            }
        }
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
    }

    /**
     * Called by HexFileTransfer when the transfer ends. Both outcomes move to the final view,
     * relabel Next as Done and close the BLE connection.
     */
    public void onUpgradeFinished(boolean failed) {
        btLE.bootloadState = BluetoothLowEnergy.STATE_NONE;
        BluetoothLowEnergy.bootloaderVersion = 0;
        // Next was locked while the transfer ran; it is cleared so goToNextStep moves on, and
        // again afterwards so Done can be clicked.
        lockNext = false;
        // Worked path: on a Wi-Fi device this moves from index 3 to 4. On a hub device, which
        // starts the upgrade at index 2, it moves to 3 and then takes the hub jump to 4.
        goToNextStep();
        lockNext = false;
        btnNext.setText("Done");
        renderButtonStates();

        btLE.disconnect();
        btLE.close(this);

        if(!failed) {
            finishedMessage.setText(fromHtml("Firmware Upgrade Was Successful. <b>Power off and power back</b> on your ProNav Device at this time and you can begin using it"));
            // On success, the latest version is recorded as the device's firmware version.
            Mode.values.setFirmwareVersion(Mode.values.getLatestVersion());
        } else {
            finishedMessage.setText("Failed To Upgrade Firmware, Please Try Again");
        }
    }
}
