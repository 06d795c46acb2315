package com.torratix.pronavangler.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;

import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.services.TracksService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The app as a user starts and uses it: the launcher's start, the system's permission answer, the
 * connect flow from the status button, and what dialogs show.
 */
public class App {

    /** Starts the app as the launcher does, with fresh motor state. */
    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity start(Intent launch) {
        // fresh motor state, as the app's start leaves it (ProNavAngler's BluetoothLowEnergy sets -1)
        Mode.values = new Values();
        Mode.values.setCurrentMode(-1);
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so a bind made during startup gets this binder.
        bindAsTheSystemDoes(app, TracksService.class);
        bindAsTheSystemDoes(app, RouteRunnerService.class);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** A bound service is created and its binder handed to the client, as on a device. */
    private static void bindAsTheSystemDoes(Application app, Class<? extends Service> type) {
        // Created before onBind, in the order a device runs them.
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
    }

    /** Taps a drawer item and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> ActivityController<T> open(MainActivity activity, int item) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Consumes the started intent; null when the item started nothing, which makes the next
        // line throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // T is not checked here; a wrong type fails only where the result is used.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    /** Answers the last permission request as granted, as the system does after the user allows it. */
    public static void grantLastPermission(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        // Every requested permission answers as granted.
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Runs work the grant posted, such as starting the scan.
        ShadowLooper.idleMainLooper();
    }

    /** The status button, the location permission, then the scan dialog that it opens. */
    public static ListView openDeviceList(MainActivity activity) {
        // The tap requests the permission; the scan starts only after the grant.
        activity.findViewById(R.id.status).performClick();
        grantLastPermission(activity);
        MotorPeer.answerScan();
        DialogFragment devices = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Devices");
        return devices.getDialog().findViewById(R.id.devicesListView);
    }

    /** Connects to the advertised motor from the status button and answers as the motor does. */
    public static MotorPeer connect(MainActivity activity, MotorPeer motor, int firmware) {
        ListView list = openDeviceList(activity);
        // Picks the first row, so the advertised motor must be the only or first one found.
        list.getAdapter().getView(0, null, list).performClick();
        // Captured before the motor answers, so its closing can be checked.
        Dialog connecting = ShadowDialog.getLatestDialog();
        motor.accept();
        motor.heartbeat(1, 0, 0, 0, 0, 0, 0);
        motor.firmware(firmware);
        // the first packet ends the wait; the firmware query goes out and its answer is checked 2 s later
        waitFor(() -> !connecting.isShowing() && motor.writes().stream().anyMatch(w -> w.length == 0));
        // Longer than the 2 s check so the firmware answer has been looked at.
        sleep(2500);
        ShadowLooper.idleMainLooper();
        return motor;
    }

    /** Runs the main looper until the condition holds, letting the app's own threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 150 rounds of 100 ms, about 15 s, before the final check fails.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            sleep(100);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Title and message of the dialog shown last (framework AlertDialog). */
    public static String lastDialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none.
        if (dialog == null || !dialog.isShowing()) return "";
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "|" + shadow.getMessage();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
