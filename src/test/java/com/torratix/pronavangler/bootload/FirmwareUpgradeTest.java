/*
 * Runs the firmware upgrade flows from the app's start. The router screen's menu picks Remote, Hub
 * or ProNav; MotorPeer answers BLE scans, connections and writes; and WifiBootloader answers as
 * the unit's bootloader on a local port. Remote and hub upgrades are checked by the DFU service
 * intent they start. The ProNav wizard is driven through router(), started(), wizardBooted(),
 * wizardAtWifiStep() and startUpgrade() in that order, each returning the screen the next needs.
 * Results are read from the finishedMessage text, the progress dialog message and Mode.values'
 * firmware version.
 */
package com.torratix.pronavangler.bootload;

import static com.torratix.pronavangler.testutil.App.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.services.RemoteUpgradeService;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.WifiBootloader;

/**
 * Firmware Upgrade (issue 6), from the app's start and the drawer's "Firmware Upgrade" item; the
 * motor, hub and remote are played through the BLE shadows (MotorPeer), the unit's Wi-Fi
 * bootloader by the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * The application object holds btLE, whose bootloadState the handshake check reads, and it
     * records the services that get started.
     */
    private final ProNavAngler app = (ProNavAngler) RuntimeEnvironment.getApplication();

    @Test
    public void remoteAndHubAreUpgradedByTheDfuServiceWithTheirZip() {
        MotorPeer remote = MotorPeer.advertise("PRONAV_REMOTE", "00:11:22:33:44:01");
        MotorPeer central = MotorPeer.advertise("ProNav Central", "00:11:22:33:44:02");
        MotorPeer unknown = MotorPeer.advertise("PRONAV00281", "00:11:22:33:44:03");
        BootloadRouter router = router();
        // Cleared so that getNextStartedService below returns only services the upgrade menu
        // starts.
        shadowOf(app).clearStartedServices(); // the ones MainActivity started
        // The router's layout root. Children 0, 1 and 2 are the Remote, Hub and ProNav entries
        // named in the inline comments.
        ViewGroup menu = (ViewGroup) ((ViewGroup) router.findViewById(android.R.id.content)).getChildAt(0);

        menu.getChildAt(0).performClick(); // Upgrade Remote
        // answerScan follows the tap so the scan the tap began gets its results before pick
        // selects the peer.
        MotorPeer.answerScan();
        remote.pick(router);
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(RemoteUpgradeService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Each target gets its own firmware resource: the remote's here, the hub's below.
        assertEquals(R.raw.pronav_remote_firmware_v1_0_3, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        menu.getChildAt(1).performClick(); // Upgrade Hub
        MotorPeer.answerScan();
        central.pick(router);
        dfu = shadowOf(app).getNextStartedService();
        assertEquals("00:11:22:33:44:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.pronav_conn_hub_firmware_v0_0_6, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        menu.getChildAt(1).performClick();
        MotorPeer.answerScan();
        // A device name that matches neither remote nor hub gets a toast and no DFU service.
        unknown.pick(router);
        assertEquals("Unable to Bootload this device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiWizardSendsTheWholeImageAndStoresTheNewVersion() throws Exception {
        try (WifiBootloader unit = new WifiBootloader("2.2.34")) {
            Bootload wizard = wizardAtWifiStep(unit);
            byte[] image = IOUtils.toByteArray(wizard.getAssets().open("firmware/Pronav_FW_V2.2.34.pnf"));
            ProgressDialog progress = startUpgrade(wizard);

            // Arrays.copyOf pads the image with zeros to five 44-byte records, 220 bytes, so the
            // comparison also covers the padding of the final record.
            assertArrayEquals(Arrays.copyOf(image, 5 * 44), unit.getReceived()); // last record zero-padded
            assertTrue(unit.gotFileEnd());
            assertEquals("Bytes Sent 176/176", shadowOf(progress).getMessage().toString());
            assertTrue(text(wizard, R.id.finishedMessage).startsWith("Firmware Upgrade Was Successful"));
            // A success stores firmware version 34; the failure tests check that it stays at -1.
            assertEquals(34, Mode.values.getFirmwareVersion());
            Button next = wizard.findViewById(R.id.next);
            assertEquals("Done", next.getText().toString());
            next.performClick();
            // Done finishes the wizard instead of opening another step.
            assertTrue(wizard.isFinishing());
        }
    }

    @Test
    public void refusedRecordsEndInTheFailureText() throws Exception {
        try (WifiBootloader unit = new WifiBootloader("2.2.34")) {
            // With records refused, the unit receives nothing and the wizard must end with the
            // failure text, leaving the version at -1.
            unit.refuseRecords(true);
            Bootload wizard = wizardAtWifiStep(unit);
            startUpgrade(wizard);

            assertEquals(0, unit.getReceived().length);
            assertEquals("Failed To Upgrade Firmware, Please Try Again", text(wizard, R.id.finishedMessage));
            assertEquals(-1, Mode.values.getFirmwareVersion());
        }
    }

    @Test
    public void aSecondTapDuringTheTransferStartsNoOther() throws Exception {
        try (WifiBootloader unit = new WifiBootloader("2.2.34")) {
            Bootload wizard = wizardAtWifiStep(unit);
            ((Button) wizard.findViewById(R.id.next)).performClick();
            // This is the first tap's dialog. startUpgrade taps again and returns the latest
            // dialog, so assertSame proves the second tap opened none.
            Dialog first = ShadowDialog.getLatestDialog();
            ProgressDialog progress = startUpgrade(wizard); // tapped again while the first waits for the hotspot

            assertSame(first, progress);
            assertEquals("Bytes Sent 176/176", shadowOf(progress).getMessage().toString());
            assertTrue(text(wizard, R.id.finishedMessage).startsWith("Firmware Upgrade Was Successful"));
        }
    }

    @Test
    public void handshakeWithoutVersionEndsInTheFailureText() throws Exception {
        try (WifiBootloader unit = new WifiBootloader("2.2.34")) {
            // answerConnected sets the unit's handshake reply. "bootstart" without a version fails
            // here, and "busy" fails in the next test.
            unit.answerConnected("bootstart");
            Bootload wizard = wizardAtWifiStep(unit);
            startUpgrade(wizard);

            assertEquals("Failed To Upgrade Firmware, Please Try Again", text(wizard, R.id.finishedMessage));
            assertEquals(-1, Mode.values.getFirmwareVersion());
        }
    }

    @Test
    public void handshakeWithoutBootstartEndsInTheFailureText() throws Exception {
        try (WifiBootloader unit = new WifiBootloader("2.2.34")) {
            unit.answerConnected("busy");
            Bootload wizard = wizardAtWifiStep(unit);
            startUpgrade(wizard);

            assertEquals("Failed To Upgrade Firmware, Please Try Again", text(wizard, R.id.finishedMessage));
            assertEquals(-1, Mode.values.getFirmwareVersion());
        }
    }

    @Test
    public void connectionHubGoesOnToTheWifiStep() {
        // A PRONAV_HUB unit goes on to Wi-Fi step 4 like the motor does. The ProNav Central hub
        // below skips that step.
        Bootload wizard = wizardBooted(MotorPeer.advertise("PRONAV_HUB", "00:11:22:33:44:04"));
        ((Button) wizard.findViewById(R.id.next)).performClick();

        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step4).getVisibility());
        assertEquals("Next Step", ((Button) wizard.findViewById(R.id.next)).getText().toString());
    }

    @Test
    public void integratedHubIsUpgradedOverBle() throws Exception {
        MotorPeer hub = MotorPeer.advertise("ProNav Central", "00:11:22:33:44:02");
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Plays the hub's bootloader over BLE. It replies startbt200 to the Connected handshake
        // and pn1111 to FileStart and to each 44-byte record.
        hub.answer(w -> {
            String s = new String(w);
            if (s.startsWith("Connected")) return "startbt200";
            if (s.startsWith("FileStart")) return "pn1111";
            // Writes that are not 44 bytes long get no reply and are not recorded, so only records
            // reach the stream.
            if (w.length != 44) return null;
            records.write(w, 0, 44);
            return "pn1111";
        });
        Bootload wizard = wizardBooted(hub);
        byte[] image = IOUtils.toByteArray(wizard.getAssets().open("firmware/Pronav_FW_V2.2.34.pnf"));

        ((Button) wizard.findViewById(R.id.next)).performClick(); // no Wi-Fi step for the hub
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> text(wizard, R.id.finishedMessage).length() > 0);

        // Four records arrive, yet the message stops at 132/176, three records' worth.
        assertArrayEquals(Arrays.copyOf(image, 4 * 44), records.toByteArray());
        assertEquals("Bytes Sent 132/176", shadowOf(progress).getMessage().toString());
        assertTrue(text(wizard, R.id.finishedMessage).startsWith("Firmware Upgrade Was Successful"));
        assertEquals(34, Mode.values.getFirmwareVersion());
    }

    @Test
    public void hubLostBeforeTheTransferEndsInTheFailureText() {
        Bootload wizard = wizardBooted(MotorPeer.advertise("ProNav Central", "00:11:22:33:44:02"));
        List<BluetoothGatt> gatts = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice("00:11:22:33:44:02")).getBluetoothGatts();
        // Drops the latest GATT opened for the hub's address before Start is tapped.
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection("00:11:22:33:44:02"); // the unit is powered off
        ((Button) wizard.findViewById(R.id.next)).performClick();
        App.sleep(30000); // the transfer gives up after 30 s
        // Once the timeout has passed, the wizard must post the failure text.
        waitFor(() -> text(wizard, R.id.finishedMessage).length() > 0);

        assertEquals("Failed To Upgrade Firmware, Please Try Again", text(wizard, R.id.finishedMessage));
    }

    @Test
    public void deprecatedFirmwareForcesTheWizard() {
        MotorPeer motor = MotorPeer.advertise("PRONAV_ANGLER", "00:11:22:33:44:05");
        MainActivity main = App.start();
        App.connect(main, motor, 65243); // 1.4.0

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware Update Required", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // The positive button leads to the Bootload wizard. Idling the looper runs the posted
        // start before started() reads the intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        started(main, Bootload.class);
    }

    /** App start, then the drawer's "Firmware Upgrade". */
    private static BootloadRouter router() {
        MainActivity main = App.start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_firmware_upgrade, 0);
        return started(main, BootloadRouter.class);
    }

    /** Builds the activity that from started last, as the system does. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() carries the activity through create, start, resume and visible, so its views
        // take clicks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Steps 1-3: the video tick opens step 2, then Connect runs the BOOT handshake with the unit. */
    private Bootload wizardBooted(MotorPeer unit) {
        BootloadRouter router = router();
        ((ViewGroup) ((ViewGroup) router.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick(); // Upgrade ProNav
        Bootload wizard = started(router, Bootload.class);
        Button next = wizard.findViewById(R.id.next);
        next.performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step1).getVisibility());
        wizard.findViewById(R.id.have_watched).performClick();
        next.performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step2).getVisibility());
        next.performClick();
        // At step 3 Next asks for the red diamond. Connect then scans, the unit is picked, and it
        // accepts the connection.
        assertEquals("If diamond is red, click to continue", next.getText().toString());

        wizard.findViewById(R.id.connect).performClick();
        MotorPeer.answerScan();
        unit.pick(wizard);
        unit.accept();
        // Alpha 1 is the unlocked look. STATE_SENT_BOOT below confirms the BLE side reached the
        // same point.
        waitFor(() -> next.getAlpha() == 1f); // Next unlocks once BOOT was written
        assertEquals(BluetoothLowEnergy.STATE_SENT_BOOT, app.btLE.bootloadState);
        return wizard;
    }

    /** Step 4: only a network whose SSID holds "PronavWifi" offers Start Upgrade. */
    private Bootload wizardAtWifiStep(WifiBootloader unit) {
        Bootload wizard = wizardBooted(MotorPeer.advertise("PRONAV_ANGLER", "00:11:22:33:44:05"));
        Button next = wizard.findViewById(R.id.next);
        next.performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step4).getVisibility());
        // A network without the hotspot name leaves the step asking for it. PronavWifi-0042 holds
        // the required text, which turns Next into Start Upgrade.
        wifiConnected("HomeNet");
        assertTrue(text(wizard, R.id.wifiDetails).endsWith("please connect to the PronavWifi hotspot"));
        wifiConnected("PronavWifi-0042");
        assertEquals("Start Upgrade", next.getText().toString());

        // These keys send the transfer to WifiBootloader's port on 127.0.0.1. They are written
        // before startUpgrade taps Start.
        SharedPrefsManager settings = new SharedPrefsManager(app);
        settings.putString("bootloader_host", "127.0.0.1");
        settings.putInt("bootloader_port", unit.getPort());
        return wizard;
    }

    /** Start Upgrade; the phone then offers the hotspot network, and the transfer runs to the end. */
    private ProgressDialog startUpgrade(Bootload wizard) {
        ((Button) wizard.findViewById(R.id.next)).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the wizard registers a network callback, its request for the hotspot
        // network.
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        ConnectivityManager.NetworkCallback hotspot = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // onAvailable runs on a new thread, off the test thread, while waitFor keeps polling until
        // the finished text appears.
        new Thread(() -> hotspot.onAvailable(ShadowNetwork.newInstance(1))).start();
        waitFor(() -> text(wizard, R.id.finishedMessage).length() > 0);
        return progress;
    }

    private void wifiConnected(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The broadcast carries a connected Wi-Fi NetworkInfo so the wizard rereads the SSID set
        // just above. Idling the looper delivers it before the caller checks the text.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
