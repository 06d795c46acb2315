package com.torratix.pronavangler.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.communication.GattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays a BLE device for the firmware tests through Robolectric's shadows: the app's scan finds
 * it, it accepts the app's GATT connection, and it answers each write with the packet the test's
 * answer function gives (null: no answer).
 */
public class FwDevice {
    public final BluetoothDevice device;
    private final BluetoothLeScanner scanner;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic rxTx;
    private volatile Function<byte[], String> answer = written -> null;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public FwDevice(String name, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        scanner = adapter.getBluetoothLeScanner();
        rxTx = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.HM_RX_TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rxTx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rxTx);
    }

    public void answer(Function<byte[], String> answer) {
        this.answer = answer;
    }

    /** Accepts the connection the app opened with connectGatt. */
    public void connect() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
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
                byte[] written = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                String reply = answer.apply(written);
                if (reply != null) send(reply);
            }
        });
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
    }

    /** A notification from the device. */
    public void send(String packet) {
        rxTx.setValue(packet);
        app.onCharacteristicChanged(gatt, rxTx);
    }

    /**
     * Advertises to the app's running scan (Robolectric's own scan results skip the app's empty
     * filter list), then taps this device's row in the "Connect to a Device" picker.
     */
    public void pickIn(Activity activity) {
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        idle();
        android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Devices");
        ListView list = picker.getDialog().findViewById(R.id.devicesListView);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getItem(i)).startsWith(device.getName())) rows.getView(i, null, list).performClick();
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's worker threads run meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
