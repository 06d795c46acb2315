/*
 * Sends a firmware image to the device on a background task. It uses a TCP socket over the
 * device's Wi-Fi hotspot, or the shared BLE link when Mode reports an integrated hub. Both paths
 * send the image in 44-byte chunks and move the offset on only after the device acknowledges a
 * chunk, with Connected and FileStart sent before and FileEnd after. A progress dialog is shown
 * before the work starts and updated per chunk. The outcome is kept in the failed flag, which
 * onPostExecute hands to Bootload.onUpgradeFinished after resetting the shared bootload state.
 */
package com.torratix.pronavangler.bootload;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;

import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

public class HexFileTransfer extends AsyncTask<String, Integer, String> {
    private Bootload activity;
    private ProgressDialog progressDialog;
    private byte[] hexfile;
    /**
     * File length less 12 bytes. The send loops and the progress maximum are measured against it;
     * for a 1012-byte file it is 1000.
     */
    private int hexfileLength;
    private BluetoothLowEnergy btLE;
    /**
     * Written by the network callback thread and spun on by the background thread.
     */
    private volatile boolean isTransferring = false;
    /**
     * Latest command string from the BLE callback. It is set to an empty string before each send
     * so that waitForCommand can tell whether a reply has arrived.
     */
    private String inputCommand = null;
    /**
     * Set by any failing path and read in onPostExecute.
     */
    private boolean failed = false;
    /**
     * Pause in milliseconds after each chunk write and before FileEnd.
     */
    private static int WRITE_SLEEP = 50;

    HexFileTransfer(Bootload activity, byte[] hexfile, BluetoothLowEnergy btLE) {
        this.activity = activity;
        this.hexfile = hexfile;
        this.hexfileLength = hexfile.length - 12;
        this.btLE = btLE;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread. The dialog cannot be dismissed by an outside touch and is closed
        // only in onPostExecute.
        progressDialog = new ProgressDialog(activity);

        progressDialog.setTitle("Downloading Program");
        progressDialog.setMessage("Setting up connection");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(hexfileLength);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The Wi-Fi path takes the host from params. The BLE path ignores params and routes every
     * incoming bootload command into inputCommand through the callback.
     */
    @Override
    protected String doInBackground(String... params) {
        if (!Mode.values.connectedToIntegratedHub()) {
            return doWifiInBackground(params);
        } else {
            btLE.setBootloadCommandCallback(new BluetoothLowEnergy.BootloadCommandCallback() {
                @Override
                public void bootloadCommandReceivedCallback(String command) {
                    inputCommand = command;
                }
            });
            doBluetoothInBackground();
            return null;
        }
    }

    private String doWifiInBackground(final String... params) {
        if (hexfile == null) {
            return null;
        }

        // On API 21 and above, a Wi-Fi network is requested and the process is bound to it, so the
        // socket opens over Wi-Fi. The transfer itself runs inside onAvailable on the callback's
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isTransferring = true;
            final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23 and above use bindProcessToNetwork; older versions use the static
                        // setProcessDefaultNetwork.
                        manager.bindProcessToNetwork(network);
                    } else  {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    try {
                        startWifiTransfer(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                    // Clearing the flag releases the wait loop below, and the callback is then
                    // unregistered.
                    isTransferring = false;
                    manager.unregisterNetworkCallback(this);
                }
            });

            // Busy-waits until onAvailable has run the transfer and cleared the flag.
            while (isTransferring) {
            }
        } else {
            // Below API 21 the transfer runs directly on this thread over the default network.
            startWifiTransfer(params);
        }

        PnaDebug.log_d("Firmware upgrade", "Finishing Firmware upgrade");
        return null;
    }

    /**
     * Polls every 5 ms while inputCommand is still the empty string set by resetCommand. After 5 s
     * it stops and returns whatever is held, which may still be empty.
     */
    private String waitForCommand() {
        long waitingForCommandStartTime = System.currentTimeMillis();
        while (inputCommand == "") {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (System.currentTimeMillis() - waitingForCommandStartTime > 5000) {
                PnaDebug.log_d("Hex", "Wait for command timeout");
                break;
            }
        }

        return inputCommand;
    }

    private void resetCommand() {
        // Called before each send so that a stale reply is not taken as the acknowledgement of the
        // next send.
        inputCommand = "";
    }

    /**
     * Follows states that BLE code writes into btLE.bootloadState. It waits out UNINITIALIZED,
     * resends Connected and FileStart during SENT_BOOT, resends FileStart during SENT_CONNECTED,
     * streams the chunks, then resends FileEnd until SENT_FILEEND. The 30 s limits in the setup
     * loops all count from one start time, so together they share a single 30 s budget.
     */
    private void doBluetoothInBackground() {
        PnaDebug.log_d("HEX", "Doing BT in background");
        try {
            long startTime = System.currentTimeMillis();
            // Wait for the device to leave the initial bootload state
            while (btLE.bootloadState == BluetoothLowEnergy.STATE_UNINITIALIZED) {
                Thread.sleep(1000);
                if (System.currentTimeMillis() - startTime > 30000) {
                    // Dialog text must be set on the UI thread, and the 5 s sleep keeps the
                    // failure message visible before onPostExecute dismisses it.
                    activity.runOnUiThread(() -> progressDialog.setMessage("Connection failed to initialize."));
                    failed = true;
                    Thread.sleep(5000);
                    return;
                }
            }

            // Say we are connected
            while (btLE.bootloadState == BluetoothLowEnergy.STATE_SENT_BOOT) {
                if (System.currentTimeMillis() - startTime > 30000) {
                    activity.runOnUiThread(() -> progressDialog.setMessage("Connection failed to initialize."));
                    failed = true;
                    Thread.sleep(5000);
                    return;
                }

                resetCommand();
                // Nothing is sent while the mode is unknown (-1); this wait gives up after 30 s too.
                while (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED) {
                    if (System.currentTimeMillis() - startTime > 30000) {
                        failed = true;
                        return;
                    }
                    Thread.sleep(1000);
                }
                // Strings are sent with a trailing NUL, and each send is followed by a 1 s pause.
                this.btLE.sendStringToDevice("Connected\0");
                Thread.sleep(1000);
                // file start signals the end of a file or beginning of a file
                this.btLE.sendStringToDevice("FileStart\0");
                Thread.sleep(1000);
            }

            // During SENT_CONNECTED only FileStart is resent, once per second, until the state
            // moves on.
            while (btLE.bootloadState == BluetoothLowEnergy.STATE_SENT_CONNECTED) {
                if (System.currentTimeMillis() - startTime > 30000) {
                    activity.runOnUiThread(() -> progressDialog.setMessage("Connection failed to initialize."));
                    failed = true;
                    Thread.sleep(5000);
                    return;
                }

                while (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED) {
                    if (System.currentTimeMillis() - startTime > 30000) {
                        failed = true;
                        return;
                    }
                    Thread.sleep(1000);
                }
                // file start signals the end of a file or beginning of a file
                this.btLE.sendStringToDevice("FileStart\0");
                Thread.sleep(1000);
            }

            // numSuccess is the byte offset of the next chunk and grows by 44 only on an
            // acknowledgement. numErrors counts consecutive failed tries at the same offset.
            int numSuccess = 0;
            int numErrors = 0;
            long deviceWriteStartTime;
            while (numSuccess < hexfileLength) {
                // copyOfRange zero-fills past the end of the array, so every chunk is 44 bytes.
                // With hexfileLength 100, chunks start at 0, 44 and 88, and the last one spans
                // offsets 88 to 131.
                byte[] sendData = Arrays.copyOfRange(hexfile, numSuccess, numSuccess + 44);

                // If we have an old version of the bootloader, we need to pad the data to be 48 bytes to send
                if (BluetoothLowEnergy.bootloaderVersion <= 0x96) {
                    // Version 0, as reset at session start, counts as old, so padding applies
                    // until a real version is stored; 0x97 and above send 44 bytes.
                    sendData = Arrays.copyOf(sendData, 48);
                    sendData[44] = 0;
                    sendData[45] = 0;
                    sendData[46] = 0;
                    sendData[47] = 0;
                }

                // This wait restarts its 30 s timer for each chunk, unlike the setup loops.
                deviceWriteStartTime = System.currentTimeMillis();
                while (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED) {
                    //Mode is unknown, wait for it to transfer here
                    if (System.currentTimeMillis() - deviceWriteStartTime > 30000) {
                        failed = true;
                        return;
                    }
                    Thread.sleep(100);
                }
                resetCommand();
                this.btLE.sendByteArrayToDevice(sendData);
                Thread.sleep(WRITE_SLEEP);
                // Reports the offset before this chunk is acknowledged, so the bar trails by one
                // chunk.
                publishProgress(numSuccess);

                String msg = waitForCommand();
                // A reply containing pn accepts the chunk. Anything else, including a timeout that
                // leaves the string empty, retries the same offset, and the 51st straight failure
                // aborts.
                if (msg.contains("pn")) {
                    numSuccess += 44;
                    numErrors = 0;
                } else {
                    numErrors += 1;
                } if (numErrors > 50) {
                    failed = true;
                    return;
                }

                resetCommand();
            }

            Thread.sleep(WRITE_SLEEP);

            while (btLE.bootloadState != BluetoothLowEnergy.STATE_SENT_FILEEND) { //BootloadState == 3 means we have finished
                deviceWriteStartTime = System.currentTimeMillis();
                while (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED) {
                    //Mode is unknown, wait for it to transfer here
                    if (System.currentTimeMillis() - deviceWriteStartTime > 30000) {
                        failed = true;
                        return;
                    }
                    Thread.sleep(100);
                }
                // FileEnd is resent every second, after waiting out any unknown mode, until BLE
                // code records SENT_FILEEND.
                this.btLE.sendStringToDevice("FileEnd\0");
                Thread.sleep(1000);
            }

            this.btLE.bootloadState = BluetoothLowEnergy.STATE_NONE; //Reset bootloadState
            BluetoothLowEnergy.bootloaderVersion = 0; //Reset bootloader version
        } catch (InterruptedException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    /**
     * Handshake: Connected, then a reply line containing bootstart with a version after a colon,
     * then FileStart and one reply line. Next come the chunks, each answered by a line equal to n,
     * then FileEnd. The port comes from the bootloader_port preference, with 8000 as the default.
     */
    public void startWifiTransfer(String... params) {
        try {
            PnaDebug.log_d("debug message", "Attempting to connect to socket");
            Socket socket = new Socket(params[0], new SharedPrefsManager(activity).getInt("bootloader_port", 8000));
            PnaDebug.log_d("debug message", "Connected to Socket");

            // Create the input and output streams
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            PnaDebug.log_d("debug message", "Got output stream");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PnaDebug.log_d("debug message", "Got input stream");

            // Say we are connected to the MCU and ready to upgrade it
            out.write("Connected\0".getBytes(),0,10);
            String msg = in.readLine();
            PnaDebug.log_d("debug message", "Able to read line");
            PnaDebug.log_d("debug message", msg);

            int numSuccess = 0;
            // A null line from a closed stream, or a line without bootstart, marks failure and
            // skips the transfer; the socket is still closed.
            if (msg != null && msg.contains("bootstart")) {
                PnaDebug.log_d("debug message", "Bootloader Version: " + msg.split(":")[1]);
                Thread.sleep(WRITE_SLEEP);
                // file start signals the end of a file or beginning of a file
                out.write("FileStart\0".getBytes(),0,10);
                msg = in.readLine();
                // The reply to FileStart is only logged, not checked.
                PnaDebug.log_d("debug message", msg);

                int numErrors = 0;
                // This bound is inclusive, so an offset exactly equal to hexfileLength sends one
                // more chunk; with hexfileLength 88, chunks go at 0, 44 and 88.
                while (numSuccess <= hexfileLength) {
                    PnaDebug.log_d("debug message", numSuccess + " / " + hexfileLength);
                    // Write the next chunk
                    byte[] sendData = Arrays.copyOfRange(hexfile, numSuccess, numSuccess + 44);
                    Thread.sleep(WRITE_SLEEP);
                    out.write(sendData,0,sendData.length);

                    publishProgress(numSuccess);

                    PnaDebug.log_d("debug message", Arrays.toString(sendData));
                    msg = in.readLine();
                    // Only an exact n reply advances. The sixth failure in a row sets failed and
                    // leaves the loop, after which FileEnd is still sent.
                    if ("n".equals(msg)) {
                        numSuccess += 44;
                        numErrors = 0;
                    } else {
                        numErrors += 1;
                    }

                    if(numErrors > 5) {
                        failed = true;
                        break;
                    }
                }

                Thread.sleep(WRITE_SLEEP);
                out.write("FileEnd\0".getBytes(),0,8);
                out.flush();
            } else {
                failed = true;
            }

            // Close socket
            socket.close();
        }catch(IOException ex){
            ex.printStackTrace();
            PnaDebug.log_d("debug message", "Bootload Failed");
            failed = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            PnaDebug.log_d("debug message", "Bootload Failed");
            failed = true;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the offsets passed to publishProgress.
        progressDialog.setProgress(progress[0]);
        progressDialog.setMessage("Bytes Sent " + progress[0] + "/" + hexfileLength);
    }

    @Override
    protected void onPostExecute(String result) {
        this.btLE.bootloadState = BluetoothLowEnergy.STATE_NONE; //Reset bootloadState
        BluetoothLowEnergy.bootloaderVersion = 0; //Reset bootloader version
        PnaDebug.log_d("Bootloader", "Post execute called");
        progressDialog.dismiss();
        activity.onUpgradeFinished(failed);
    }
}
