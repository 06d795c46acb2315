/*
 * Manages a Bluetooth Low Energy link to one device. It scans through callback objects, connects
 * over GATT, finds an RX/TX characteristic and turns on its notifications, then uses that
 * characteristic both to write commands and to receive messages. Incoming notifications are
 * dispatched by their first byte into values held in Mode.values, into Android broadcasts, or into
 * the registered query and bootload callbacks. The bootloadState field is set by the caller when a
 * scan starts and is advanced by completed writes and by replies containing given text. Shared
 * volatile flags such as messageReceived and readyToWrite link the GATT callback thread to the
 * helper threads, and close resets them and broadcasts a disconnect.
 */
package com.torratix.pronavangler.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.bootload.Bootload;
import com.torratix.pronavangler.bootload.BootloadRouter;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** @noinspection MissingPermission*/
public class BluetoothLowEnergy
{
    public static final int STATE_CONNECTING = 1;
    /**
     * Values for bootloadState outside a bootload sequence. STATE_NONE is normal use, with the
     * waiting dialog and the SPNA keep-alive. STATE_UNINITIALIZED makes the keep-alive thread send
     * BOOT instead.
     */
    public static final int STATE_UNINITIALIZED = -1;
    public static final int STATE_NONE = -2;

    /**
     * Bootload progress steps stored in bootloadState, numbered 0 to 3. Because the two setup
     * states are negative, a test such as bootloadState <= STATE_SENT_CONNECTED is true for -2,
     * -1, 0 and 1, and false for 2 and 3.
     */
    public static final int STATE_SENT_BOOT = 0;
    public static final int STATE_SENT_CONNECTED = 1;
    public static final int STATE_SENT_FILESTART = 2;
    public static final int STATE_SENT_FILEEND = 3;

    /**
     * Set by enableBluetooth. stopScan clears it on pre-Lollipop devices, and
     * sendByteArrayToDevice refuses to write while it is null.
     */
    private volatile BluetoothAdapter mBluetoothAdapter;
    /**
     * Public and written from several threads: by the scan and reconnect entry points, and by
     * onCharacteristicWrite and onCharacteristicChanged as bootload replies arrive.
     */
    public int bootloadState;
    /**
     * Parsed from the digits of a notification containing "startbt" and reset to 0 by
     * reconnectBleDevice.
     */
    public static int bootloaderVersion;

    /**
     * The characteristic used for all traffic. It is found in onServicesDiscovered and cleared by
     * close, and writes return false while it is null.
     */
    private BluetoothGattCharacteristic characteristicRXTX;


    /**
     * Lollipop and later scan through these four fields; older API levels use mLeScanCallback
     * together with the adapter.
     */
    private volatile BluetoothLeScanner mBluetoothLeScanner;
    private volatile BluetoothScanCallback mScanCallback;
    private volatile ArrayList<ScanFilter> mBluetoothScanFilters;
    private volatile ScanSettings mBluetoothScanSettings;
    private volatile BluetoothLeScanCallback mLeScanCallback;
    /**
     * Milliseconds before the posted runnable stops a scan, so 10000 gives a ten-second scan.
     */
    private static final long SCAN_PERIOD = 10000;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final UUID UUID_HM_RX_TX = UUID.fromString(GattAttributes.HM_RX_TX);

    /**
     * These match the platform's connection-state values (0 disconnected, 2 connected) that
     * onConnectionStateChange receives as newState.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * The GATT the class treats as current. Callbacks compare their gatt argument against it to
     * tell stale connections from the live one.
     */
    private volatile BluetoothGatt pnaBluetoothGatt;
    private Context applicationContext;

    /**
     * Becomes true after the first successful write on the current GATT, which ends the keep-alive
     * loop. close, scanBluetoothDevices and reconnectBleDevice set it back to false.
     */
    public volatile boolean readyToWrite = false;
    /**
     * Set by every notification. The connection-waiting thread polls it to learn that the device
     * has answered.
     */
    private volatile boolean messageReceived = false;


    /**
     * Recorded when a connection starts and set back to null by disconnect and
     * scanBluetoothDevices.
     */
    private volatile String lastConnectedAddress = null;
    private volatile Activity lastActivity;

    /**
     * At most one waiting dialog is kept. It is dismissed before a new one is shown and when the
     * waiting thread finishes or times out.
     */
    private AlertDialog connectionWaitingDialog;

    /**
     * Starts in the disconnected mode with no bootload under way. The context is used for the
     * Bluetooth service, for toasts and for broadcasts.
     */
    public BluetoothLowEnergy(Context c)
    {
        Mode.values.setCurrentMode(Values.MODE_DISCONNECTED);
        bootloadState = STATE_NONE;
        applicationContext = c;
    }

    /**
     * Receives the full text of any notification whose first byte is 'p'.
     */
    public interface BootloadCommandCallback
    {
        void bootloadCommandReceivedCallback(String command);
    }

    /**
     * One method per settings reply: 'V' anchor, 'W' vector, 'X' speed and 'Y' aux. Each is called
     * only while a callback is registered.
     */
    public interface GainSettingsQueryCallback
    {
        void anchorSettingsReceivedCallback(int anchorIntegratorP, int anchorI, int anchorD, int anchorDt, int anchorDtAlpha, int anchorMaxDistance);
        void vectorSettingsReceivedCallback(int vectorP, int vectorI, int vectorD, int vectorDt, int vectorDtAlpha, int vectorDeadband);
        void speedSettingsReceivedCallback(int speedP, int speedI, int speedD);
        void auxSettingsReceivedCallback(boolean installedBackwards, boolean footPedalSpeedControl, boolean demoMode, boolean useLowerCompass, boolean ignoreLowerPedal, boolean ignoreBadCompass, boolean timedSpinPreventer, boolean lowerCompassSpinPreventer,
                                         int gpsCompassTimeout, int maxHdop, int lowerCompassPreventerThreshold);
    }

    /**
     * Called for 0x11 name replies and 0x12 address replies from onCharacteristicChanged, and only
     * when a callback is set.
     */
    public interface NetworkSettingsQueryCallback
    {
        void pronavNameReceivedCallback(String name);
        void pronavRemoteAddrReceivedCallback(byte bytes[]);
    }

    private GainSettingsQueryCallback gainsQueryCallback;
    private NetworkSettingsQueryCallback networkQueryCallback;
    private BootloadCommandCallback bootloadCommandCallback;

    public void setBootloadCommandCallback(BootloadCommandCallback c)
    {
        this.bootloadCommandCallback = c;
    }

    public void setGainsQueryCallback(GainSettingsQueryCallback c)
    {
        this.gainsQueryCallback = c;
    }

    public void setNetworkSettingsQueryCallback(NetworkSettingsQueryCallback c)
    {
        this.networkQueryCallback = c;
    }

    /**
     * Gets the adapter from the system service. If Bluetooth is off, it asks the user to turn it
     * on through the system activity, tagged with REQUEST_ENABLE_BT. It does not wait for the
     * answer, so the scan that follows starts straight away.
     */
    private void enableBluetooth(Activity activity)
    {
        BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
        {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * Builds the scan callback for the running API level. A null targetAddress means no address is
     * preset. The callback shows its device-list dialog before scanning starts, and the empty
     * filter list means no advertisement is filtered out.
     */
    private void scanBleDevices(Activity activity, String targetAddress)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            mBluetoothScanSettings = (new ScanSettings.Builder())
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            mBluetoothScanFilters = new ArrayList<>();

            mScanCallback = new BluetoothScanCallback(activity, targetAddress);
            mScanCallback.showDiscoveredDevicesDialog();
        }
        else
        {
            mLeScanCallback = new BluetoothLeScanCallback(activity, targetAddress);
            mLeScanCallback.showDiscoveredDevicesDialog();

        }

        scanLeDevice(true);
    }

    /**
     * When enabled, posts a stop for SCAN_PERIOD later and then starts the scan. When disabled, it
     * stops at once. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one, such as the UI thread. Any exception, including a null scanner or
     * adapter, ends up in the toast.
     */
    private void scanLeDevice(final boolean enabled)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (enabled)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The runnable reads the fields when it runs, so if stopScan has
                            // already cleared them the delayed stop does nothing.
                            if(mBluetoothLeScanner!=null)
                            {
                                mBluetoothLeScanner.stopScan(mScanCallback);

                                if(mScanCallback!=null)
                                {
                                    mScanCallback.scanStopped();
                                }
                                else
                                {
                                    PnaDebug.log_d("debug message", "mScanCallback is already null");
                                }
                            }
                        }
                    }, SCAN_PERIOD);
                    mBluetoothLeScanner.startScan(mBluetoothScanFilters, mBluetoothScanSettings, mScanCallback);
                }
                else
                {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                }
            }
            else
            {
                if (enabled)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On the legacy path, a null adapter after stopScan likewise skips the
                            // delayed stop.
                            if(mBluetoothAdapter!= null)
                            {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                mLeScanCallback.scanStopped();
                            }
                        }
                    }, SCAN_PERIOD);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
                else
                {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(applicationContext, "Bluetooth Error, Try Again", Toast.LENGTH_LONG).show();
        }
    }

    public interface DeviceChosenCallback
    {
        void onDeviceChosen(BluetoothDevice device);
    }

    /**
     * One-shot hook set by scanBluetoothDevicesForCallback. bluetoothDeviceSelected clears it
     * after one use.
     */
    private DeviceChosenCallback deviceChosenCallback;


    /**
     * Called when the user picks a device. If a hook is set, the device goes to it instead of
     * being connected; the hook is then cleared either way, so the next pick connects normally.
     */
    public void bluetoothDeviceSelected(BluetoothDevice device, Activity activity)
    {
        if(deviceChosenCallback!=null)
        {
            deviceChosenCallback.onDeviceChosen(device);
        }
        else
            connectToBleDevice(device, activity);

        deviceChosenCallback = null;
    }

    /**
     * Starts a GATT connection with autoConnect enabled. Connection progress then arrives in
     * mGattCallback. In normal mode (STATE_NONE) it also shows a blocking progress dialog and
     * starts a thread that probes the device and, after the first notification, checks the
     * firmware version. Any exception is shown as a toast.
     */
    public void connectToBleDevice(final BluetoothDevice device, final Activity activity)
    {
        lastConnectedAddress = device.getAddress();
        lastActivity = activity;

        try
        {

            // During a bootload no dialog and no waiting thread are used; the keep-alive started
            // in onConnectionStateChange drives the exchange.
            if(bootloadState == STATE_NONE)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setCancelable(false);

                // reconnectMode is set by reconnectBleDevice and cleared by scanBluetoothDevices.
                // It changes this title and skips the firmware check below.
                if(reconnectMode)
                    builder.setTitle("Reconnecting To " + device.getName());
                else
                    builder.setTitle("Connecting To " + device.getName());

                builder.setMessage("Please wait...");

                ProgressBar progressBar = new ProgressBar(activity);
                progressBar.setPadding(0, 0, 0, 35);
                progressBar.setIndeterminate(true);
                builder.setView(progressBar);

                if(connectionWaitingDialog!=null)
                    connectionWaitingDialog.dismiss();

                connectionWaitingDialog = builder.show();
            }

            // Cleared before connecting so the waiting thread only counts a notification from this
            // connection.
            messageReceived = false;

            //The devicename must get set before we actually connect.
            Mode.values.deviceName = device.getName();

            // An earlier GATT is closed first, so its autoConnect can't bring it back later.
            if (pnaBluetoothGatt != null)
                pnaBluetoothGatt.close();

            pnaBluetoothGatt = device.connectGatt(applicationContext, true, mGattCallback);
            lastConnectedAddress = device.getAddress();

            // Start time for the waiting thread's probe and timeout windows.
            final long time = System.currentTimeMillis();

            if(bootloadState == STATE_NONE) {

                // Stops any earlier waiting thread and waits for it to end; it returns as soon as
                // it is interrupted.
                if(connectionWaitingThread!=null)
                {
                    connectionWaitingThread.interrupt();
                    connectionWaitingThread.join();
                }

                // Every 2 s, until a notification sets messageReceived, the thread acts on the
                // elapsed time. Checks at about 2 to 14 s each send a single backtick byte. Checks
                // from about 16 s to 30 s send nothing. The first check past 30000 ms, at about 30
                // to 32 s, times out.
                connectionWaitingThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        while (!messageReceived)
                        {
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException e1)
                            {
                                e1.printStackTrace();
                                return;
                            }

                            if(System.currentTimeMillis() - time <= 15000)
                            {
                                sendByteArrayToDevice(new byte[]{'`'});
                            }
                            else if(System.currentTimeMillis() - time > 30000)
                            {
                                // On timeout the device name is cleared, the GATT is closed, and
                                // close resets the flags and broadcasts the disconnect before the
                                // thread returns.
                                ErrorMessageDialog.newInstance("Connection Timed Out", "Please Try Again").show(activity.getFragmentManager(), "Connection_Timeout");
                                Mode.values.deviceName = "";
                                if (pnaBluetoothGatt != null)
                                    pnaBluetoothGatt.close();
                                close(activity);

                                if(connectionWaitingDialog!=null)
                                    connectionWaitingDialog.dismiss();

                                return;
                            }
                        }

                        if(connectionWaitingDialog!=null)
                            connectionWaitingDialog.dismiss();



                        // Reached once a notification has arrived. A reconnect skips the firmware
                        // query.
                        if(!reconnectMode)
                        {
                            //Only get the firmware version if we are not in reconnect mode
                            //We don't need to get it for each heartbeat reception or every 2s that we connect. only on first launch
                            for (int i = 0; ; i++)
                            {
                                if (i < 20)
                                    Command.sendCommandToDevice(Command.CMD_QUERY_AUX);
                                else
                                    sendStringToDevice("&Q,Z");

                                try
                                {
                                    Thread.sleep(2000);
                                }
                                catch (InterruptedException e1)
                                {
                                    e1.printStackTrace();
                                    return;
                                }

                                PnaDebug.log_d("debug message", "Firmware version " + Mode.values.getFirmwareVersion()+" "+Mode.values.getLatestVersion());

                                // -1 means no version has been reported yet. A known version shows
                                // the upgrade dialog only when it is not the latest.
                                if (Mode.values.getFirmwareVersion() != -1)
                                {
                                    PnaDebug.log_d("debug message", "Got firmware version");
                                    if (!Mode.values.isLatestVersion(Mode.values.getFirmwareVersion()))
                                    {
                                        showUpgradeFirmwareDialog(activity);
                                    }
                                    break;
                                }
                                else if (i >= 40 && messageReceived && Mode.values.getFirmwareVersion() == -1)
                                {
                                    showUpgradeFirmwareDialog(activity);
                                    break;
                                }
                                else if (i >= 40 && !messageReceived && Mode.values.getFirmwareVersion() == -1)
                                {
                                    break;
                                }
                            }
                        }
                    }
                });

                connectionWaitingThread.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(applicationContext, "Error Connecting, Please Try Again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the current waiting thread. Each normal-mode connect interrupts and joins the previous
     * one before replacing it.
     */
    private Thread connectionWaitingThread;


    /**
     * Runs on the UI thread and picks at most one dialog, in this order: version unknown
     * (information only), deprecated firmware (forced upgrade through Bootload), or an upgrade
     * that is not non-major (optional, through BootloadRouter). If none of these cases holds,
     * nothing is shown.
     */
    private void showUpgradeFirmwareDialog(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(Mode.values.getFirmwareVersion() == -1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("Firmware Upgrade");
                    builder.setMessage("Unable to read firmware version. If you just finished a firmware upgrade make sure to disconnect and reconnect the upper unit before continuing. If the problem persists contact ProNav at (555)-010-0199");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else if(Mode.values.isDeprecatedFirmware())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);

                    TextView title = new TextView(activity);
                    title.setText("Firmware Update Required");
                    title.setPadding(60, 30, 20, 30);
                    title.setTextSize(20);
                    title.setTextColor(Color.RED);

                    builder.setCustomTitle(title);
                    builder.setMessage("A required firmware update is available. Your current firmware is incompatible, you must update your firmware to use the device properly. \n\nCurrent version is: " + Mode.values.getVersionStringName(Mode.values.getFirmwareVersion()) + "\n\nLatest version is: " + Mode.values.getLatestVersionName());
                    builder.setPositiveButton("Upgrade Firmware", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, Bootload.class));
                        }
                    });
                    builder.show();
                }
                else if(!Mode.values.nonMajorUpgrade())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);

                    ImageView image = dialogView.findViewById(R.id.fw_update_image);
                    TextView installedText = dialogView.findViewById(R.id.installed_version);
                    installedText.setText(Mode.values.getVersionStringName(Mode.values.getFirmwareVersion()));

                    TextView latestText = dialogView.findViewById(R.id.latest_version);
                    latestText.setText(Mode.values.getLatestVersionName());

                    TextView btVersionUpdateTitle = dialogView.findViewById(R.id.bluetooth_update);
                    TextView updateInstructions = dialogView.findViewById(R.id.update_instructions);
                    Button btnLater = dialogView.findViewById(R.id.upgrade_later);
                    Button btnUpgrade = dialogView.findViewById(R.id.upgrade);

                    // Decides whether the dialog offers the combined update. It does so only once
                    // per app-release version name, and only when the device name contains
                    // "central". The preference key is that name plus "_update_shown". For name V,
                    // the key V_update_shown is written as true, so later dialogs fall back to the
                    // upper-only layout.
                    String appFirmwareVersion = Mode.values.getAppReleaseBTVersionStringName(ProNavOperations.getPackageInfo(activity).versionName);
                    boolean upgradeBoth = false;
                    if(appFirmwareVersion != null)
                    {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        if ((!sharedPrefs.getBoolean(appFirmwareVersion + "_update_shown", false)) && Mode.values.deviceName.toLowerCase().contains("central"))
                        {
                            System.out.println(sharedPrefs.getBoolean(appFirmwareVersion + "_update_shown", false));
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean(appFirmwareVersion + "_update_shown", true);
                            editor.commit();
                            System.out.println(sharedPrefs.getBoolean(appFirmwareVersion + "_update_shown", false));
                            upgradeBoth = true;
                        }
                    }

                    if (upgradeBoth)
                    {
                        image.setImageResource(R.drawable.fwupdates);
                    }
                    else
                    {
                        // Upper-only layout: the Bluetooth update title and the instructions are
                        // hidden and a different image is used.
                        updateInstructions.setVisibility(View.GONE);
                        btVersionUpdateTitle.setVisibility(View.GONE);
                        image.setImageResource(R.drawable.fwupdates_upper);
                    }

                    builder.setView(dialogView);
                    // create is used instead of show so the two button listeners can dismiss this
                    // same dialog.
                    final AlertDialog alertDialog=builder.create();
                    btnLater.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    btnUpgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            activity.startActivity(new Intent(activity, BootloadRouter.class));
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Converts the string with the platform default charset and writes it through
     * sendByteArrayToDevice.
     */
    public boolean sendStringToDevice(String string)
    {
        return sendByteArrayToDevice(string.getBytes());
    }

    /**
     * Returns false when the adapter, the GATT or the characteristic is missing. Otherwise it
     * returns whether writeCharacteristic started the write; the outcome arrives later in
     * onCharacteristicWrite.
     */
    public boolean sendByteArrayToDevice(byte[] data)
    {
        if (mBluetoothAdapter != null && pnaBluetoothGatt != null && characteristicRXTX != null)
        {
            characteristicRXTX.setValue(data);
            return pnaBluetoothGatt.writeCharacteristic(characteristicRXTX);
        }
        else
        {
            PnaDebug.log_d("bluetooth_le", "Unable to Write " + mBluetoothAdapter);
            return false;
        }
    }

    /**
     * GATT events arrive here on a Bluetooth binder thread, not the UI thread, which is why the
     * flags shared with the helper threads are volatile.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // A connection on a GATT other than the current one closes the old object and adopts
            // the new one. Then the mode becomes manual, service discovery starts, and a
            // keep-alive thread begins.
            if (newState == STATE_CONNECTED)
            {
                if(gatt!=null)
                {
                    if(!gatt.equals(pnaBluetoothGatt))
                    {
                        if (pnaBluetoothGatt != null)
                            pnaBluetoothGatt.close();

                        pnaBluetoothGatt = gatt;
                    }

                    //Once connected, keep sending SPNA (or BOOT while bootloading) until a write succeeds.
                    Mode.values.setCurrentMode(Values.MODE_MANUAL);
                    gatt.discoverServices();

                    // Every 500 ms until readyToWrite becomes true, the thread sends SPNA in
                    // normal mode or "BOOT\0" while bootloading is uninitialized; other states
                    // send nothing. Writes made before discovery has found the characteristic
                    // return false, and the first write that completes ends the loop.
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            while (!readyToWrite)
                            {
                                try
                                {
                                    PnaDebug.log_d("BLE", "waiting for ready to write");
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                if (bootloadState == STATE_NONE)
                                {
                                    sendStringToDevice("SPNA");
                                    PnaDebug.log_d("SPNA", "Sending");
                                }
                                else if (bootloadState == STATE_UNINITIALIZED)
                                {
                                    sendStringToDevice("BOOT\0");
                                }
                            }
                        }
                    });

                    t.start();
                }
            }
            else if (newState == STATE_DISCONNECTED)
            {
                // close resets flags and mode but keeps pnaBluetoothGatt open. Only a GATT that is
                // not the current one is closed here.
                close(applicationContext);
                if (!gatt.equals(pnaBluetoothGatt))
                {
                    gatt.close();
                }
            }
        }

        // Takes the RX/TX characteristic from the first service that holds it, enables
        // notifications, then sleeps 1 s on the callback thread.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // The search stops at the first service that holds the RX/TX characteristic.
                for (BluetoothGattService gattService : gatt.getServices())
                {
                    characteristicRXTX = gattService.getCharacteristic(UUID_HM_RX_TX);
                    if (characteristicRXTX != null)
                        break;
                }
                setCharacteristicNotification(gatt, characteristicRXTX, true);

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // A successful write on the current GATT sets readyToWrite. The written value, read as
        // text, advances bootloadState: "BOOT" gives STATE_SENT_BOOT (0) and "FileEnd" gives
        // STATE_SENT_FILEEND (3). Failures are only logged.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if(gatt.equals(pnaBluetoothGatt))
                {
                    PnaDebug.log_d("BLE", "Char written" + characteristic.getValue());
                    readyToWrite = true;
                }

                if (characteristic.getStringValue(0).contains("BOOT"))
                {
                    bootloadState = STATE_SENT_BOOT;
                }
                if (characteristic.getStringValue(0).contains("FileEnd"))
                {
                    bootloadState = STATE_SENT_FILEEND;

                }

            }
            else
            {
                PnaDebug.log_d("BLE", "Characteristic Write failed. Status: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        }

        // Text markers in each notification first update the bootload state. Any notification then
        // marks the link as alive, and the binary content is dispatched by its first byte. Once
        // the GATT has been set to null by disconnect, notifications are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if(pnaBluetoothGatt ==null)
            {
                PnaDebug.log_d("ProNav", "GATT Is Null");
                return;
            }

            final byte[] data= characteristic.getValue();


            String message = characteristic.getStringValue(0);
            if (message.contains("startbt"))
            {
                // All non-digits are removed before parsing, so "startbt12" gives 12.
                bootloaderVersion = Integer.valueOf(message.replaceAll("[^0-9]",""));
                PnaDebug.log_d("BLE","Bootloader version: "+bootloaderVersion);
                bootloadState = STATE_SENT_CONNECTED;

            }
            if (message.contains("pn1111"))
            {
                // "pn1111" moves the state to STATE_SENT_FILESTART only from step 1 or below, so a
                // later copy cannot move it back from STATE_SENT_FILEEND.
                if (bootloadState<=STATE_SENT_CONNECTED) {
                    bootloadState = STATE_SENT_FILESTART;
                }
            }
            if (message.contains("Successful"))
            {
                bootloadState = STATE_SENT_FILEEND;
            }

            messageReceived = true;

            // Hex dump of the packet, two digits and a space per byte, so bytes 0x31 0x05 give "31
            // 05 ".
            final StringBuilder paramString = new StringBuilder();

            for(byte x : data)
            {
                paramString.append(String.format("%02X ", x));
            }


            try
            {
                // Character cases compare against their ASCII codes ('1' is 0x31), while 0x11 and
                // 0x12 are raw type bytes.
                switch (data[0])
                {
                    // Layout: byte 1 connection id, byte 2 mode, byte 3 speed, bytes 4-11
                    // position, bytes 12-13 heading, byte 14 request number. The values are stored
                    // but not broadcast; the broadcast follows a matching '2' packet.
                    case '1':
                    {
                        byte connectionId = data[1];
                        byte mode = data[2];
                        byte speedByte = data[3];
                        // The lat/lng floats are little-endian, but the two-byte heading is read in
                        // ByteBuffer's default big-endian order. For example, heading bytes 0x01 0xF4
                        // give 500, which becomes 5.00.
                        float lat = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float lng = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float heading = (ByteBuffer.wrap(data,12,2).getShort() & 0xFFFF)/100f;
                        int requestNumberFromMessage = data[14] & 0xFF;

                        Mode.values.setValuesFromActualHeartbeatOne(mode, new Point(lat, lng), heading, speedByte, connectionId, requestNumberFromMessage);
                        break;
                    }
                    // Bytes 2-5 are thrust, status bits and the two setpoints, with the setpoints
                    // read unsigned. The values are stored and broadcast only when byte 14 equals
                    // the request number Mode.values reports; otherwise the packet is dropped.
                    case '2':
                    {
                        byte thrust = data[2];
                        byte statusBits = data[3];
                        int thrustSetpoint = data[4] & 0xFF;
                        int speedSetpoint = data[5] & 0xFF;
                        int gpsSats = ByteBuffer.wrap(data, 6, 1).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;
                        // Little-endian HDOP times 10, so bytes 0x0C 0x00 give 12, stored as 120.
                        int hdop = (ByteBuffer.wrap(data, 7, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) * 10;
                        // Big-endian hundredths of a degree, so 0x23 0x28 is 9000, which gives
                        // 90.00.
                        float gpsHeading = (ByteBuffer.wrap(data,10,2).getShort() & 0xFFFF)/100f;
                        boolean marksAvailable = data[12] != 0x00;
                        int requestNumberFromMessage = data[14] & 0xFF;


                        if(Mode.values.getActualHeartbeatRequestNumber() == requestNumberFromMessage)
                        {
                            Mode.values.setValuesFromActualHeartbeatTwo(thrust, statusBits, thrustSetpoint, speedSetpoint, gpsSats, hdop, gpsHeading, marksAvailable);
                            Mode.values.sendBroadcast(applicationContext, Values.ACTUAL_HEARTBEAT);
                            Mode.values.sendBroadcast(applicationContext, Values.TRACK_HEARTBEAT);
                        }

                        break;
                    }
                    // Same position and heading layout as the '1' packet, but the request number
                    // at byte 14 is kept as a signed byte and the values are broadcast at once.
                    case '3':
                    {
                        float lat = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float lng = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float heading = (ByteBuffer.wrap(data,12,2).getShort() & 0xFFFF)/100f;
                        byte requestNumber = data[14];

                        Mode.values.setValuesFromCommandedHeartbeat(new Point(lat, lng), heading, requestNumber);
                        Mode.values.sendBroadcast(applicationContext, Values.COMMANDED_HEARTBEAT);

                        break;
                    }
                    case '4':
                    {

                        // The packet is used only in route mode or with a paused route, and only
                        // when a current route exists.
                        if(!Mode.values.isRouteMode()&&!Mode.values.routePaused())
                            break;

                        if(Mode.values.getCurrentRoute()==null)
                            break;

                        // Bytes 2-3 as a big-endian unsigned point index, so 0x00 0x0A sets point
                        // 10.
                        Mode.values.getCurrentRoute().currentPointInRoute = ByteBuffer.wrap(data,2,2).getShort() & 0xFFFF;

                        Intent intent = new Intent(Values.ROUTE_HEARTBEAT);
                        intent.setAction(Values.ROUTE_HEARTBEAT);

                        PnaDebug.log_d("ROUTE", System.currentTimeMillis()+" 0x34: Received route heartbeat, current point: "+Mode.values.getCurrentRoute().currentPointInRoute);
                        intent.putExtra("current_point", Mode.values.getCurrentRoute().currentPointInRoute);
                        applicationContext.sendBroadcast(intent);

                        break;
                    }
                    // Example: firmware bytes 0x01 0x2C give version 300. Byte 9 is the compass
                    // rating. All five values are stored and then broadcast.
                    case '5':
                    {
                        // The version values are big-endian. HDOP is a little-endian short times
                        // 10, and the satellite count and compass rating are single unsigned bytes.
                        int fwVersion = ByteBuffer.wrap(data,2,2).getShort() & 0xFFFF;
                        int hwVersion = ByteBuffer.wrap(data,4,2).getShort() & 0xFFFF;
                        int gpsNumSats = ByteBuffer.wrap(data, 6, 1).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;
                        int gpsHDOP = (ByteBuffer.wrap(data,7,2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF)*10;
                        int compassRating = ByteBuffer.wrap(data, 9, 1).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;


                        Mode.values.setValuesFromAuxiliaryHeartbeat(fwVersion, hwVersion, gpsHDOP, gpsNumSats, compassRating);
                        Mode.values.sendBroadcast(applicationContext, Values.AUXILIARY_HEARTBEAT);

                        break;
                    }
                    case '8':
                    {
                        // Mark position as two little-endian floats at bytes 2-5 and 6-9, followed
                        // by the mark id as a signed byte.
                        float markLat = ByteBuffer.wrap(data, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float markLng = ByteBuffer.wrap(data, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        byte lastMarkId = data[10];

                        Intent markBroadcastIntent = new Intent(Values.MARK_HEARTBEAT);
                        markBroadcastIntent.putExtra("lat", markLat);
                        markBroadcastIntent.putExtra("lng", markLng);
                        markBroadcastIntent.putExtra("lastMarkId", lastMarkId);
                        applicationContext.sendBroadcast(markBroadcastIntent);

                        break;
                    }
                    case '%':
                    {
                        Intent intent = new Intent(Values.ROUTE_POINT_REQUEST_HEARTBEAT);
                        intent.setAction(Values.ROUTE_POINT_REQUEST_HEARTBEAT);

                        // Big-endian unsigned point number, so 0x01 0x00 requests point 256.
                        int pointRequested = ByteBuffer.wrap(data,2,2).getShort() & 0xFFFF;
                        PnaDebug.log_d("ROUTE", System.currentTimeMillis()+"0x25: Received route point request for point: "+pointRequested);
                        intent.putExtra("pt_number_requested", pointRequested);
                        applicationContext.sendBroadcast(intent);

                        break;
                    }
                    case 'a': //Watchdog
                    {
                        // The watchdog only needs the hub broadcast; messageReceived has already
                        // been set above for every packet.
                        messageReceived = true;
                        Mode.values.sendBroadcast(applicationContext, Values.CONNECTION_HUB_HEARTBEAT);

                        break;
                    }
                    case 'p':
                    {
                        // The whole packet, type byte included, is decoded with the default
                        // charset and handed to the bootload callback.
                        bootloadCommandCallback.bootloadCommandReceivedCallback(new String(data));

                        break;
                    }
                    case 0x12:
                    {
                        // The address is bytes 2-7. A packet shorter than 8 bytes reports six
                        // zeros instead.
                        byte[] remoteAddress = {0,0,0,0,0,0};
                        if(data.length >= 8)
                        {
                            remoteAddress = Arrays.copyOfRange(data, 2, 8);
                        }

                        if(networkQueryCallback != null)
                        {
                            networkQueryCallback.pronavRemoteAddrReceivedCallback(remoteAddress);
                        }

                        messageReceived = true;

                        break;
                    }
                    case 0x11:
                    {
                        int bytesInPacket = data.length;

                        String name = null;
                        // A name is decoded only when the packet is longer than 3 bytes, so a
                        // 3-byte packet also yields null. A 10-byte packet yields an 8-byte UTF-8
                        // name.
                        if(bytesInPacket > 3)
                        {
                            name = new String(Arrays.copyOfRange(data, 2, bytesInPacket), StandardCharsets.UTF_8);
                            PnaDebug.log_d("Received a config command from the repeater", name);
                        }

                        if(networkQueryCallback != null)
                        {
                            networkQueryCallback.pronavNameReceivedCallback(name);
                        }

                        messageReceived = true;

                        break;
                    }

                    case 'V':
                    {
                        PnaDebug.log_d("BLE Message", "Got anchor settings");
                        if(gainsQueryCallback != null)
                        {
                            // Each gain byte is masked to 0-255, so 0xC8 arrives as 200 rather
                            // than -56.
                            gainsQueryCallback.anchorSettingsReceivedCallback(0xFF & data[1], 0xFF & data[2], 0xFF & data[3], 0xFF & data[4], 0xFF & data[5], 0xFF & data[6]);
                        }

                        break;
                    }
                    case 'W':
                    {
                        PnaDebug.log_d("BLE Message", "Got vector settings");
                        if(gainsQueryCallback != null)
                        {
                            gainsQueryCallback.vectorSettingsReceivedCallback(0xFF & data[1], 0xFF & data[2], 0xFF & data[3], 0xFF & data[4], 0xFF & data[5], 0xFF & data[6]);
                        }

                        break;
                    }

                    case 'X':
                    {
                        PnaDebug.log_d("BLE Message", "Got speed settings");
                        if(gainsQueryCallback != null)
                        {
                            gainsQueryCallback.speedSettingsReceivedCallback(0xFF & data[1], 0xFF & data[2], 0xFF & data[3]);
                        }

                        break;
                    }

                    // Flag bits map in parameter order from bit 0 to bit 7, so data[1] = 0x05
                    // turns on installedBackwards and demoMode. Bytes 3-5 are passed unmasked, so
                    // 0xC8 arrives as -56.
                    case 'Y':
                    {
                        PnaDebug.log_d("BLE Message", "Got aux settings");
                        if(gainsQueryCallback != null)
                        {
                            // Byte 1 holds the aux flags as bits, bytes 3-5 the timeout, HDOP and threshold values
                            gainsQueryCallback.auxSettingsReceivedCallback((data[1] & 1) != 0, (data[1] & 2) != 0, (data[1] & 4) != 0, (data[1] & 8) != 0,
                                    (data[1] & 16) != 0, (data[1] & 32) != 0, (data[1] & 64) != 0, (data[1] & 128) != 0,
                                    data[3], data[4], data[5]);
                        }

                        break;
                    }

                    case 'Z':
                    {
                        // Big-endian unsigned version from bytes 1-2, so 0x00 0x64 sets 100 and
                        // ends the firmware polling loop in connectToBleDevice.
                        Mode.values.setFirmwareVersion(ByteBuffer.wrap(data,1,2).getShort() & 0xFFFF);

                        break;
                    }
                }
            }
            catch(Exception e)
            {
                // A packet shorter than its case expects throws an index exception that ends up
                // here. Values already stored stay stored, and messageReceived has already been
                // set.
                e.printStackTrace();
            }
        }
    };

    /**
     * True only after reconnectBleDevice. It changes the dialog title and skips the firmware
     * check.
     */
    private boolean reconnectMode = false;

    /**
     * Enables notifications locally, then, for the RX/TX characteristic, writes the client
     * configuration descriptor so the peripheral starts sending them. Nothing happens without an
     * adapter or a GATT.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || gatt == null) {
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);

        if (UUID_HM_RX_TX.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void disconnect()
    {
        // Nulling the field makes later callbacks from this GATT fail the equality checks and lets
        // onCharacteristicChanged ignore them.
        if (pnaBluetoothGatt != null)
        {
            pnaBluetoothGatt.close();
            pnaBluetoothGatt=null;
        }

        lastConnectedAddress = null;
        lastActivity = null;
        Mode.values.deviceName = "";
        close(applicationContext);
    }

    /**
     * Stops the running scan for this API level and drops the scan objects. On pre-Lollipop
     * devices it also clears the adapter, so writes return false until enableBluetooth runs again.
     * A delayed stop still pending then finds null fields and does nothing.
     */
    public void stopScan()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if(mBluetoothAdapter!=null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            mLeScanCallback = null;
            mBluetoothAdapter = null;
        }
        else
        {
            if(mBluetoothLeScanner!=null)
                mBluetoothLeScanner.stopScan(mScanCallback);

            mScanCallback = null;
            mBluetoothLeScanner = null;
        }
    }

    /**
     * Resets link state and broadcasts DISCONNECT_HEARTBEAT but leaves the GATT object open;
     * callers close it themselves when needed.
     */
    public void close(Context c)
    {
        readyToWrite = false;
        stopScan();
        characteristicRXTX = null;
        Mode.values.setCurrentMode(Values.MODE_DISCONNECTED);
        c.sendBroadcast(new Intent(Values.DISCONNECT_HEARTBEAT));
    }

    /**
     * Closes the GATT (the field keeps the closed object), resets state, and starts a fresh scan
     * with the given bootload status.
     */
    public void disconnectAndScanBluetoothDevices(Activity activity, int bootloadStatus)
    {
        if (pnaBluetoothGatt != null)
        {
            pnaBluetoothGatt.close();
        }

        close(activity);
        scanBluetoothDevices(activity, bootloadStatus);
    }

    public void scanBluetoothDevicesForCallback(Activity activity, DeviceChosenCallback callback)
    {
        // The old scan is stopped before the one-shot hook is set, so the next device picked goes
        // to the callback.
        stopScan();
        deviceChosenCallback = callback;
        scanBluetoothDevices(activity, BluetoothLowEnergy.STATE_NONE);
    }

    public void scanBluetoothDevices(Activity activity, int bootloadStatus)
    {
        // Each fresh scan clears reconnect mode and the link flags and takes the caller's bootload
        // status, for example STATE_UNINITIALIZED so the keep-alive sends BOOT.
        reconnectMode = false;
        bootloadState = bootloadStatus;
        lastConnectedAddress = null;
        readyToWrite = false;
        messageReceived = false;

        enableBluetooth(activity);
        scanBleDevices(activity, null);
    }

    /**
     * Scans again without resetting any flags or the bootload state.
     */
    public void rescan(Activity activity)
    {
        enableBluetooth(activity);
        scanBleDevices(activity, null);
    }

    public void reconnectBleDevice(Activity activity, String address)
    {
        // Returns to normal mode with reconnect titles and no firmware check. The saved address is
        // passed to the scan callback as its target.
        bootloadState = STATE_NONE;
        bootloaderVersion = 0;
        readyToWrite = false;
        reconnectMode = true;
        messageReceived = false;

        enableBluetooth(activity);
        scanBleDevices(activity, address);
    }
}
