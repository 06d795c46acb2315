/*
 * Uploads a firmware image from memory to a bootloader over a TCP socket on port 8000 while
 * showing a horizontal progress dialog, then reports success or failure to the Bootload activity.
 * On API 21 and later, doInBackground asks for a wifi network, and the transfer runs inside the
 * network callback while the background thread spins on isTransferring. Older devices transfer
 * directly. The shared failed flag can be set from either thread, and onPostExecute reads it once
 * the task ends.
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
import android.support.annotation.RequiresApi;

import com.torratix.pronavangler.z_debug.PnaDebug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

public class WifiSocket extends AsyncTask<String, Integer, String> {
    private byte[] hexfile;
    private Bootload activity;
    private ProgressDialog progressDialog;
    /**
     * Number of image bytes to send. It excludes the last 12 bytes of the array, and it is both
     * the loop bound and the dialog maximum.
     */
    private int hexfileLength;
    /**
     * Set by any failed handshake, rejected chunk limit or exception, and passed to
     * onUpgradeFinished.
     */
    private boolean failed = false;
    /**
     * Volatile because it is cleared on the network callback thread and polled on the AsyncTask
     * worker thread.
     */
    private volatile boolean isTransferring = false;
    /**
     * Pause in milliseconds before each write to the bootloader.
     */
    private final static int WRITE_SLEEP = 50;

    WifiSocket(Bootload activity, byte[] hexfile) {
        this.activity = activity;
        this.hexfile = hexfile;
        hexfileLength = hexfile.length - 12;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Downloading Program");
        progressDialog.setMessage("Setting up wifi connection");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(hexfileLength);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        if (hexfile != null) {
            // On API 21 and later the socket must go over wifi, so the process is bound to the
            // requested wifi network before any socket is opened.
            if (Build.VERSION.SDK_INT >= 21) {
                isTransferring = true;
                final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    @RequiresApi(21)
                    public void onAvailable(Network network) {
                        // Binding the process makes the new Socket in startTransfer route through
                        // this wifi network. API 23 added bindProcessToNetwork, and earlier
                        // versions use the static setProcessDefaultNetwork.
                        if (Build.VERSION.SDK_INT >= 23) {
                            manager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }

                        try {
                            startTransfer(strings);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        // Cleared even after an exception, so the polling loop in doInBackground
                        // can end and onPostExecute runs.
                        isTransferring = false;
                        manager.unregisterNetworkCallback(this);
                    }
                });

                // Wait until the network callback has finished the transfer
                while (isTransferring) {
                }
            } else   //Before Lollipop, send to the socket directly without requesting a wifi network
            {
                startTransfer(strings);
            }
            PnaDebug.log_d("Firmware upgrade", "Finishing Firmware upgrade");
        }
        return null;
    }

    /**
     * Runs the protocol in this order: send Connected, expect a bootstart line, send FileStart,
     * stream 44-byte chunks that must each be answered with "n", then send FileEnd.
     */
    public void startTransfer(String... strings)
    {
        try {
            Socket socket;

            PnaDebug.log_d("debug message", "Attempting to connect to socket");
            socket = new Socket(strings[0], 8000);
            PnaDebug.log_d("debug message", "Connected to Socket");
            String connected = "Connected\0";

            String filestart = "FileStart\0";

            DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());

            PnaDebug.log_d("debug message", "Got output stream");

            BufferedReader dataIn = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));

            PnaDebug.log_d("debug message", "Got input stream");

            // The byte count uses the string length, which matches the byte count for this ASCII
            // text including the trailing NUL.
            dataOut.write(connected.getBytes(), 0, connected.length());
            String cmd = dataIn.readLine();

            PnaDebug.log_d("debug message", "Able to read line");
            PnaDebug.log_d("debug message", cmd);

            // If the reply lacks "bootstart" or the socket closed (null), no data is sent, the
            // socket is closed and the upgrade counts as failed.
            if (cmd != null && cmd.contains("bootstart")) {
                // Logs the second colon-separated field of the bootstart reply.
                PnaDebug.log_d("debug message", "Bootloader Version: " + cmd.split(":")[1]);
                Thread.sleep(WRITE_SLEEP);
                dataOut.write(filestart.getBytes(), 0, filestart.length());
                int failCount = 0;
                // The reply to FileStart is only logged and is not checked.
                String receive = dataIn.readLine();
                PnaDebug.log_d("debug message", receive);

                // For a 100-byte array, hexfileLength is 88, so chunks start at 0, 44 and 88.
                // Arrays.copyOfRange pads the last chunk past the array end with zero bytes, so
                // every write is 44 bytes.
                for (int index = 0; index <= hexfileLength; ) {
                    PnaDebug.log_d("debug message", index + " / " + hexfileLength);
                    byte[] arrayToWrite = Arrays.copyOfRange(hexfile, index, index + 44);
                    Thread.sleep(WRITE_SLEEP);
                    dataOut.write(arrayToWrite, 0, arrayToWrite.length);
                    // Progress is published before the reply, so the dialog shows the offset of
                    // the chunk being tried.
                    publishProgress(index);
                    PnaDebug.log_d("debug message",Arrays.toString(arrayToWrite));
                    // Any reply other than "n", including null at end of stream, resends the same
                    // chunk.
                    if ("n".equals(dataIn.readLine())) {
                        index += 44;
                        failCount = 0;
                    } else {
                        failCount++;
                    }
                    // After six rejections in a row the loop stops, marks the upgrade as failed and
                    // still sends FileEnd.
                    if (failCount > 5) {
                        failed = true;
                        break;
                    }
                }

                Thread.sleep(WRITE_SLEEP);
                dataOut.write("FileEnd\0".getBytes(), 0, "FileEnd\0".length());
                dataOut.flush();
            } else {
                failed = true;
            }
            socket.close();

        } catch (IOException e) {
            e.printStackTrace();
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
        // Runs on the UI thread. The value is the chunk start offset, on the same scale as
        // setMax(hexfileLength).
        progressDialog.setProgress(progress[0]);
        progressDialog.setMessage("Bytes Sent " + progress[0] + "/" + hexfileLength);
    }

    @Override
    protected void onPostExecute(String result) {
        PnaDebug.log_d("Bootloader","Post execute called");
        progressDialog.dismiss();
        // Reports failure if any step set failed, whether on the callback thread or the worker
        // thread.
        activity.onUpgradeFinished(failed);
    }
}
