package com.torratix.pronavangler.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.torratix.pronavangler.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Plays the motor in tests through Robolectric's BLE shadows: it advertises a device to the app's
 * scan, answers the GATT connection the app opens, records every write and sends packets back.
 */
public class MotorPeer {
    /**
     * The serial service and its one characteristic, used in both directions. CCC is the standard
     * Bluetooth client characteristic configuration descriptor, which turns notifications on.
     */
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Both lists are filled from the app's polling threads and from the main thread, so they are
     * synchronized. Copies of them are taken under their own lock.
     */
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> uiWrites = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sequence byte of the heartbeats. It runs 1 to 255, then wraps to 0, and both packets of one
     * heartbeat carry the same value.
     */
    private int request;
    /**
     * Read on whichever thread does the write, hence volatile. The default never replies.
     */
    private volatile Function<byte[], String> answer = written -> null;

    private MotorPeer(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Static, so one test can advertise several devices. The list is emptied once Robolectric
     * hands out a new application, which happens in the next test.
     */
    private static final List<ScanResult> advertised = new ArrayList<>();
    private static Context advertisedIn;

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Turns the adapter on and makes a device with this name answer the app's scans. */
    public static MotorPeer advertise(String name, String address) {
        if (advertisedIn != RuntimeEnvironment.getApplication()) advertised.clear();
        advertisedIn = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // No scan record, an RSSI of -50 and a timestamp of 0.
        advertised.add(new ScanResult(device, null, -50, 0));
        return new MotorPeer(device);
    }

    /** The advertised devices answer the scans that are running (the app scans without filters). */
    public static void answerScan() {
        // Every advertised device goes to every running scan. The main looper then runs whatever
        // the callbacks posted.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            for (ScanResult result : advertised) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps this device's row in the app's device picker. */
    public void pick(Activity activity) {
        ListView list = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Devices"))
                .getDialog().findViewById(R.id.devicesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their address suffix, and every matching row is clicked.
            if (((String) list.getAdapter().getItem(i)).endsWith(device.getAddress())) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Answers the GATT the app opened to this device: connected, the serial service, notifications. */
    public MotorPeer accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT, the one from the app's latest connect.
        gatt = gatts.get(gatts.size() - 1);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The app's callback is wrapped so that writes get recorded. Every event is still
        // forwarded to the app.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied because the app keeps setting new values on the same characteristic
                // object.
                byte[] packet = c.getValue().clone();
                writes.add(packet);
                // Only writes made on the main thread count as taps.
                if (Looper.myLooper() == Looper.getMainLooper()) uiWrites.add(packet);
                // The app sees its write complete before any reply arrives.
                app.onCharacteristicWrite(g, c, status);
                String reply = answer.apply(packet);
                if (reply != null) {
                    // on the writing thread, which may not run the main looper
                    BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(RX_TX, 0, 0);
                    notification.setValue(reply);
                    app.onCharacteristicChanged(g, notification);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
        });
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(RX_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service and notifications are set up before the connection is reported. That way a
        // discovery started from the connect callback finds them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return this;
    }

    /**
     * Delivers one packet from the device, as the stack does on a notification. It comes in a
     * characteristic object of its own: the app's polling threads keep setting the value of the
     * one they write through.
     */
    public void send(byte... packet) {
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(RX_TX, 0, 0);
        notification.setValue(packet);
        // Goes through the callback set now, which is the wrapper from accept() that forwards to
        // the app. accept() must have run first, since gatt is null until then.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notification);
        ShadowLooper.idleMainLooper();
    }

    /** The same, with the bytes written as ints (0..255). */
    public void send(int... packet) {
        byte[] bytes = new byte[packet.length];
        // Only the low 8 bits are kept: 200 becomes -56 and 256 becomes 0.
        for (int i = 0; i < packet.length; i++) bytes[i] = (byte) packet[i];
        send(bytes);
    }

    public void send(String text) {
        // Encoded with the platform default charset.
        send(text.getBytes());
    }

    /** Packets '1' and '2' of one heartbeat: mode, status bits, thrust, setpoints and position. */
    public void heartbeat(int mode, int statusBits, int thrust, int thrustSetpoint, int speedSetpoint, double lat, double lng) {
        // Wraps from 255 back to 0.
        request = (request + 1) & 0xFF;
        // Packet '1' is little-endian, with latitude and longitude as floats in bytes 4..7 and
        // 8..11. Bytes that are not set stay 0.
        ByteBuffer one = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        one.put(0, (byte) '1').put(2, (byte) mode).put(3, (byte) 20).putFloat(4, (float) lat).putFloat(8, (float) lng).put(14, (byte) request);
        send(one.array());
        // Packet '2' holds only single bytes, so its byte order does not matter.
        ByteBuffer two = ByteBuffer.allocate(16);
        two.put(0, (byte) '2').put(2, (byte) thrust).put(3, (byte) statusBits).put(4, (byte) thrustSetpoint)
                .put(5, (byte) speedSetpoint).put(6, (byte) 9).put(14, (byte) request);
        send(two.array());
    }

    /** The firmware id answer ('Z') to the app's query. */
    public void firmware(int id) {
        // High byte first: 0x0102 gives 'Z', 1, 2.
        send((byte) 'Z', (byte) (id >> 8), (byte) id);
    }

    /** Replies to each write the app makes with the packet this gives (null: no reply). */
    public MotorPeer answer(Function<byte[], String> answer) {
        this.answer = answer;
        return this;
    }

    /** Every value the app has written so far, oldest first. */
    public List<byte[]> writes() {
        // Copying iterates the list, and a synchronized list needs its own lock held while it is
        // iterated.
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** The values written on the main thread, i.e. by taps, not by the app's polling threads. */
    public List<byte[]> uiWrites() {
        synchronized (uiWrites) {
            return new ArrayList<>(uiWrites);
        }
    }

    /** Whether the app wrote a packet starting with these bytes. */
    public boolean wrote(byte... prefix) {
        for (byte[] w : writes()) {
            // A write shorter than the prefix never matches. An empty prefix matches any write.
            if (w.length >= prefix.length && Arrays.equals(Arrays.copyOf(w, prefix.length), prefix)) return true;
        }
        return false;
    }

    public void clearWrites() {
        // The two lists are cleared one after the other, not in a single step.
        writes.clear();
        uiWrites.clear();
    }
}
