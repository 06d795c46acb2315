/*
 * Robolectric tests of the phone's link to a simulated motor. MotorPeer advertises a device,
 * accepts the GATT connection, pushes packets and records every write the app makes. The tests
 * check scanning, connecting and upgrade prompts, how incoming packets drive the status display
 * and shared Mode.values, the commands that buttons and dialogs send, mark and track storage, and
 * the route service's point feed. Most tests start with connect(), and they read results from
 * views, Mode.values or SqliteDB.
 */
package com.torratix.pronavangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotorLinkTest {

    private static final int LATEST = 34;

    private MainActivity activity;
    private MotorPeer motor;

    /**
     * Shared setup: it advertises one motor, starts the app and connects. It then clears the
     * writes so that later counts exclude the handshake.
     */
    private void connect() {
        motor = MotorPeer.advertise("ProNav 1234", "AA:BB:CC:DD:EE:01");
        activity = App.start();
        App.connect(activity, motor, LATEST);
        motor.clearWrites();
    }

    /**
     * Counts zero-length writes; the command tests use the growth of this count as evidence that a
     * command went out.
     */
    private int emptyWrites() {
        return (int) motor.writes().stream().filter(w -> w.length == 0).count();
    }

    /**
     * Coordinates are fractions of the view's size; for example, x 0.5 and y 0.1 is the top
     * centre. Idling the looper lets the handlers run before the asserts.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() * x, view.getHeight() * y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A second advertised device without the motor name must be filtered out of the list.
     */
    @Test
    public void connectFromStatusButtonListsOnlyProNavAndPromptsUpgrade() {
        motor = MotorPeer.advertise("ProNav 1234", "AA:BB:CC:DD:EE:01");
        MotorPeer.advertise("Kitchen Speaker", "AA:BB:CC:DD:EE:02");
        activity = App.start();
        ListView list = App.openDeviceList(activity);
        // Two devices advertise, but only the motor is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("ProNav 1234"));

        // the scan stops after 10 s and offers a rescan, which lists the device again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After 11 seconds of simulated time, past the 10-second scan, the dialog shows the rescan
        // button.
        Dialog scan = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Devices")).getDialog();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.rescan).getVisibility());
        scan.findViewById(R.id.rescan).performClick();
        MotorPeer.answerScan();
        list = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Devices")).getDialog().findViewById(R.id.devicesListView);
        assertEquals(1, list.getAdapter().getCount());

        // an older firmware (2.2.31) gets the upgrade prompt after the query
        list.getAdapter().getView(0, null, list).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((AlertDialog) connecting).getTitle().toString().startsWith("Connecting To ProNav 1234"));
        // After accepting, the app must have enabled notifications on the RX/TX characteristic's
        // CCC descriptor, or no packets would reach it.
        motor.accept();
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                motor.gatt.getService(MotorPeer.SERVICE).getCharacteristic(MotorPeer.RX_TX).getDescriptor(MotorPeer.CCC).getValue()));
        motor.heartbeat(1, 0, 0, 0, 0, 0, 0);
        // Firmware 31 is older than LATEST, so the upgrade dialog appears and the connecting
        // dialog closes.
        motor.firmware(31);
        App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.upgrade) != null);
        assertFalse(connecting.isShowing());
        // The app sends the "SPNA" bytes during the connect sequence, and the asserted upgrade
        // dialog shows the installed version as "2.2.31".
        assertTrue(motor.wrote("SPNA".getBytes()));
        assertTrue(emptyWrites() > 0);
        assertEquals("2.2.31", App.text(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade).getRootView(), R.id.installed_version));
    }

    @Test
    public void firmware141IsDeprecatedNotLatest() {
        motor = MotorPeer.advertise("ProNav 1234", "AA:BB:CC:DD:EE:01");
        activity = App.start();
        // Connects reporting 65242 and expects the required-update dialog with its custom title.
        App.connect(activity, motor, 65242);
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView() != null);
        assertEquals("Firmware Update Required", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
    }

    @Test
    public void connectingAgainWhileTheFirstTryWaitsKeepsTheScreenLive() {
        motor = MotorPeer.advertise("ProNav 1234", "AA:BB:CC:DD:EE:01");
        activity = App.start();
        ListView list = App.openDeviceList(activity);
        list.getAdapter().getView(0, null, list).performClick(); // the motor doesn't answer this try
        long start = System.currentTimeMillis();
        App.connect(activity, motor, LATEST);
        // The first try gets no answer. A second connect must still finish within 20 seconds of
        // wall time, so the first try must not block the screen.
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void reconnectClosesTheEarlierLink() {
        connect();
        BluetoothGatt first = motor.gatt;
        ((ProNavAngler) activity.getApplication()).btLE.reconnectBleDevice(activity, motor.device.getAddress());
        MotorPeer.answerScan();
        Dialog reconnecting = ShadowDialog.getLatestDialog();
        motor.accept();
        motor.heartbeat(1, 0, 0, 0, 0, 0, 0);
        App.waitFor(() -> !reconnecting.isShowing());
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void liveStatusFollowsPackets() {
        connect();
        // anchor mode, status bits: prop on (1), calibration (2), GPS failure (4)
        motor.heartbeat(2, 0b10110, 55, 40, 25, 42.1, -83.2);
        assertEquals("ANCHOR", App.text(activity.getWindow().getDecorView(), R.id.active_mode));
        assertEquals("55", App.text(activity.getWindow().getDecorView(), R.id.thrust));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bad_gps_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bad_cal_bar).getVisibility());
        // The active mode's button and an inactive mode's button get different background colours.
        assertEquals(Color.argb(255, 172, 204, 81), ((ColorDrawable) activity.findViewById(R.id.anchor).getBackground()).getColor());
        assertEquals(Color.argb(255, 212, 212, 212), ((ColorDrawable) activity.findViewById(R.id.vector).getBackground()).getColor());

        // '3' commanded target: anchored always shows 100% thrust
        ByteBuffer three = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: type byte '3' at offset 0, with latitude and longitude as little-endian floats
        // at offsets 4 and 8. The 1e-4 tolerance below absorbs the float rounding of 42.2f.
        three.put(0, (byte) '3').putFloat(4, 42.2f).putFloat(8, -83.3f);
        motor.send(three.array());
        assertEquals("100%", App.text(activity.getWindow().getDecorView(), R.id.labelMotorSet));
        assertEquals(42.2, Mode.values.getCurrentAnchorPoint().lat, 1e-4);

        // vector mode in speed mode: "x.x MPH"; the bars go away
        motor.heartbeat(3, 0b00011, 20, 40, 25, 42.1, -83.2);
        motor.send(three.array());
        assertEquals("2.5", App.text(activity.getWindow().getDecorView(), R.id.labelMotorSet));
        assertEquals("MPH", App.text(activity.getWindow().getDecorView(), R.id.labelMotorDesc));
        assertEquals(View.GONE, activity.findViewById(R.id.bad_gps_bar).getVisibility());

        // 'a' hub heartbeat and '5' aux data
        motor.send((byte) 'a');
        assertEquals("Connected to Hub", App.text(activity.getWindow().getDecorView(), R.id.active_mode));
        // In this '5' packet, byte 3 carries the firmware version, 34 here.
        motor.send((byte) '5', (byte) 0, (byte) 0, (byte) 34, (byte) 0, (byte) 3, (byte) 7, (byte) 0, (byte) 0, (byte) 1);
        assertEquals(34, Mode.values.getFirmwareVersion());
    }

    @Test
    public void calibrationIsRecommendedWhenTheMotorSaysSo() {
        connect();
        // 0b00100 is bit index 2, the calibration flag. The next heartbeat clears it again.
        motor.heartbeat(1, 0b00100, 0, 0, 0, 42.1, -83.2);
        assertTrue(Mode.values.calibrateRecommended());
        motor.heartbeat(1, 0, 0, 0, 0, 42.1, -83.2);
        assertFalse(Mode.values.calibrateRecommended());
    }

    @Test
    public void disconnectFromDrawerRestoresDisconnectedLook() {
        connect();
        // Bit 4 raises the GPS bar first, so the GONE check below shows that disconnecting resets
        // it.
        motor.heartbeat(1, 0b10000, 10, 0, 0, 42.1, -83.2);
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_bt, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("DISCONNECTED", App.text(activity.getWindow().getDecorView(), R.id.active_mode));
        assertEquals(View.GONE, activity.findViewById(R.id.bad_gps_bar).getVisibility());
        assertFalse(Mode.values.motorIsConnected());
    }

    @Test
    public void manualScreenAndStatusBarSendCommands() {
        connect();
        // the control overlay: holding a colour region sends its command, a tap on the centre the power toggle
        View control = activity.findViewById(R.id.control);
        // A press near the top centre hits a colour region. A press at the centre is the power
        // toggle. Each gesture adds one empty write.
        touch(control, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        touch(control, MotionEvent.ACTION_UP, 0.5f, 0.1f);
        assertEquals(1, emptyWrites());
        touch(control, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(control, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals(2, emptyWrites());

        click(R.id.anchor);
        assertEquals(3, emptyWrites());
        click(R.id.pause);
        assertEquals(4, emptyWrites());

        // vector: the speed dialog, then the vector
        click(R.id.vector);
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Start Vector", ((android.widget.Button) speed.findViewById(R.id.go)).getText().toString());
        speed.findViewById(R.id.go).performClick();
        assertEquals(5, emptyWrites());
        click(R.id.heading_lock);
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Start Heading Lock", ((android.widget.Button) lock.findViewById(R.id.go)).getText().toString());
        lock.findViewById(R.id.go).performClick();
        assertEquals(6, emptyWrites());

        // in vector mode motorControl gives the speed dialog, which sends 0x23
        motor.heartbeat(3, 0b00011, 20, 40, 25, 42.1, -83.2);
        click(R.id.speedInfo);
        AlertDialog setSpeed = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) setSpeed.findViewById(R.id.speed)).setProgress(12);
        setSpeed.findViewById(R.id.go).performClick();
        // The 0x23 command, with 0x02 for speed mode, sends a value of 20 for progress 12, so the
        // sent value is not the raw progress.
        assertTrue(motor.wrote((byte) 0x23, (byte) 0, (byte) 0x02, (byte) 20));

        // in manual mode thrustInfo gives direct thrust control
        motor.heartbeat(1, 0, 20, 40, 25, 42.1, -83.2);
        click(R.id.thrustInfo);
        AlertDialog thrust = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) thrust.findViewById(R.id.thrust)).setProgress(70);
        thrust.findViewById(R.id.go).performClick();
        // In manual mode the thrust dialog sends 0x23 with 0x01, and the progress value 70 goes
        // out unchanged.
        assertTrue(motor.wrote((byte) 0x23, (byte) 0, (byte) 0x01, (byte) 70));

        // speed control isn't offered in manual mode, nor anything in anchor mode
        click(R.id.speedInfo);
        assertTrue(App.lastDialogText().startsWith("Speed Control Not Available In This Mode|"));
        // Anchor mode refuses both speed and thrust control through motorControl.
        motor.heartbeat(2, 0, 20, 40, 25, 42.1, -83.2);
        click(R.id.motorControl);
        assertTrue(App.lastDialogText().startsWith("Speed & Thrust Control Not Available|"));

        // calibrate from the drawer
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_calibrate, 0);
        ShadowLooper.idleMainLooper();
        // The count is taken after the drawer action so that only the calibrate button's write is
        // measured.
        int before = emptyWrites();
        ShadowDialog.getLatestDialog().findViewById(R.id.calibrate).performClick();
        assertEquals(before + 1, emptyWrites());
    }

    @Test
    public void commandsWithoutMotorSayNotConnected() {
        activity = App.start();
        // With no motor connected, each of these three controls gives the same "Motor Not
        // Connected" dialog.
        for (int id : new int[] {R.id.motorControl, R.id.speedInfo, R.id.thrustInfo}) {
            click(id);
            assertTrue(App.lastDialogText().startsWith("Motor Not Connected|"));
        }
    }

    @Test
    public void markButtonStoresMarks() {
        activity = App.start();
        // Before any fix exists, marking asks the user to wait for GPS.
        click(R.id.mark);
        assertTrue(App.lastDialogText().contains("Please wait for GPS fix"));

        connect();
        motor.heartbeat(1, 0, 0, 0, 0, 42.5, -83.5);
        click(R.id.mark);
        assertTrue(App.lastDialogText().startsWith("Mark was Placed|"));
        // The false argument is passed unchanged; exactly one mark exists after the first
        // placement.
        List<AnchorPoint> spots = new SqliteDB(activity).getSpots(false);
        assertEquals(1, spots.size());
        assertEquals(AnchorPoint.TYPE_MARK, spots.get(0).type);
        assertEquals(42.5, spots.get(0).lat, 1e-4);

        // a device mark is stored once however often it repeats
        ByteBuffer mark = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        // Layout of the '8' packet: latitude at offset 2 and longitude at offset 6 as
        // little-endian floats, and byte 10 set to 7.
        mark.put(0, (byte) '8').putFloat(2, 42.6f).putFloat(6, -83.6f).put(10, (byte) 7);
        motor.send(mark.array());
        motor.send(mark.array());
        // After the button mark and two identical device marks, the total is 2, so the repeated
        // packet was stored once.
        assertEquals(2, new SqliteDB(activity).getSpots(false).size());
    }

    @Test
    public void phoneGpsShowsSpeedAndBecomesCurrentLocation() {
        activity = App.start();
        // Granting the permission starts the phone GPS listener that receives the simulated fix.
        App.grantLastPermission(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3);
        fix.setLongitude(-83.1);
        fix.setSpeed(2f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // 2 m/s times 2.23694 gives 4.47 mph, which the display shows as "4.5".
        assertEquals("4.5", App.text(activity.getWindow().getDecorView(), R.id.speed));
        assertEquals(42.3, Mode.values.getCurrentLocation().lat, 1e-6);
    }

    @Test
    public void tracksKeepFixesAtLeastTenFeetApart() {
        connect();
        motor.heartbeat(1, 0, 0, 0, 0, 42.0, -83.0);
        // 0.00001 degrees of latitude is about 1.1 m, and 0.0001 degrees is about 11.1 m. Ten feet
        // is about 3.05 m, so only the first and third fixes are stored.
        motor.heartbeat(1, 0, 0, 0, 0, 42.00001, -83.0);   // about 1 m: skipped
        motor.heartbeat(1, 0, 0, 0, 0, 42.0001, -83.0);    // about 11 m: kept
        assertEquals(2, new SqliteDB(activity).getTotalTrackCount());
    }

    @Test
    public void routeServiceFeedsPointsOnRequest() {
        connect();
        // Heartbeat mode 5 is used while the route runs.
        motor.heartbeat(5, 0, 0, 0, 0, 42.0, -83.0);
        ArrayList<RoutePoint> points = new ArrayList<>();
        // Four points, 0.001 degrees of latitude apart, with indices 0 through 3.
        for (int i = 0; i < 4; i++) points.add(new RoutePoint(42.0 + i / 1000.0, -83.0));
        Route route = new Route(points);
        route.endRouteCommand = RouteRunnerService.END_ROUTE_ANCHOR;
        // '4' carries the route's progress
        Mode.values.setCurrentRoute(route);
        // Byte 3 of the '4' packet sets the route's current point to 2.
        motor.send((byte) '4', (byte) 0, (byte) 0, (byte) 2);
        assertEquals(2, route.currentPointInRoute);
        ProNavAngler app = (ProNavAngler) activity.getApplication();
        app.startRouteService(route, 1, 3, (byte) 30, true);
        ShadowLooper.idleMainLooper();
        // Starting the service makes the app write a 0x24 command.
        assertTrue(motor.wrote((byte) 0x24));

        // Each '%' packet requests the point given at byte 3 and is answered with a 0x26 write.
        // Byte 14 stays 0 until the final point.
        motor.send((byte) '%', (byte) 0, (byte) 0, (byte) 2);
        byte[] second = motor.writes().get(motor.writes().size() - 1);
        assertEquals(0x26, second[0]);
        assertEquals(0, second[14]);
        motor.send((byte) '%', (byte) 0, (byte) 0, (byte) 3);
        byte[] last = motor.writes().get(motor.writes().size() - 1);
        assertEquals(3, last[12]);
        // Index 3 is the last point, so byte 12 carries 3 and byte 14 carries the end-of-route
        // command.
        assertEquals(RouteRunnerService.END_ROUTE_ANCHOR, last[14]);

        app.stopRouteService();
        ShadowLooper.idleMainLooper();
        int count = motor.writes().size();
        motor.send((byte) '%', (byte) 0, (byte) 0, (byte) 3);
        // Once the service stops, a point request gets no reply, so the number of writes stays the
        // same.
        assertEquals(count, motor.writes().size());
    }
}
