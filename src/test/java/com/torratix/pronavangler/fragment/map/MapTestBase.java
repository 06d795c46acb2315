package com.torratix.pronavangler.fragment.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PlainMapView;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.services.TracksService;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as the launcher does and drives the map as a user would: through the main
 * screen's buttons, the map tabs, the action bar and touches on the map stand-in's view;
 * MotorPeer plays the motor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {

    /**
     * All test positions are offsets in degrees from this point.
     */
    protected static final LatLng LAKE = new LatLng(44.50, -88.00);

    protected MainActivity activity;
    protected ProNavAngler app;

    @Before
    public void startApp() {
        // Mode.values is static, so each test starts from new Values.
        Mode.values = new Values();
        app = (ProNavAngler) RuntimeEnvironment.getApplication();
        // Both services hand back their binder when the app binds them
        for (Class<? extends Service> service : Arrays.asList(TracksService.class, RouteRunnerService.class)) {
            // Robolectric's bindService then delivers each service's binder without a real bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        }
        // The map opens where it was last left: over the lake, zoomed in
        new SharedPrefsManager(app).setLastKnownMapLocation(15, LAKE.latitude, LAKE.longitude);
        // Built after the prefs write, so the map reads the stored location when it opens.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    // Status button, location granted, the scan; then the motor's row in the list connects
    protected MotorPeer connectMotor() {
        MotorPeer motor = MotorPeer.advertise("ProNav Angler", "00:11:22:33:44:55");
        click(R.id.status);
        // The permission prompt is answered directly as granted.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // As if the user had picked the motor's row in the list.
        app.btLE.bluetoothDeviceSelected(motor.device, activity);
        // The peer accepts before the looper runs, so the connection completes in this idle.
        motor.accept();
        idle();
        return motor;
    }

    protected static void idle() {
        // Runs only tasks already due; delayed ones need idleFor.
        ShadowLooper.idleMainLooper();
    }

    protected MapFragment openMap() {
        click(R.id.mapViewToggle);
        return map();
    }

    protected MapFragment map() {
        // Throws ClassCastException while the manual screen is shown.
        return (MapFragment) activity.visibleFragment;
    }

    protected Layer focus() {
        return map().getMapLayerManager().getCurrentFocusLayer();
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected boolean menuShown(int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    // The map tab dialogs and the other androidx dialogs, by tag
    protected Dialog dialog(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment with that tag is shown.
        return fragment == null ? null : ((androidx.fragment.app.DialogFragment) fragment).getDialog();
    }

    // The framework dialogs (speed dialog, error messages), by tag
    protected Dialog platformDialog(String tag) {
        // These live in the android.app FragmentManager, not the androidx one.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    protected PlainMapView mapView() {
        // The map view is the first child of the fragment_map container.
        ViewGroup container = map().getView().findViewById(R.id.fragment_map);
        View child = container.getChildAt(0);
        return (PlainMapView) child;
    }

    private void touch(int action, android.graphics.Point p, long downTime) {
        // Events are recycled after dispatch, so each touch obtains a new one.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        mapView().dispatchTouchEvent(event);
        event.recycle();
    }

    protected android.graphics.Point screen(LatLng latLng) {
        return mapView().toScreenLocation(latLng);
    }

    protected void tap(LatLng latLng) {
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share the down time, which makes them one gesture.
        touch(MotionEvent.ACTION_DOWN, screen(latLng), down);
        touch(MotionEvent.ACTION_UP, screen(latLng), down);
        idle();
    }

    protected void longPress(LatLng latLng) {
        drag(latLng, latLng);
    }

    // A long press on a draggable marker picks it up; moving then lifts it at the end point
    protected void drag(LatLng from, LatLng to) {
        long down = SystemClock.uptimeMillis();
        android.graphics.Point start = screen(from);
        touch(MotionEvent.ACTION_DOWN, start, down);
        // One second outlasts the platform long-press timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.graphics.Point end = screen(to);
        // No MOVE when the end point equals the start, so a plain long press is not a drag.
        if (!end.equals(start))
            touch(MotionEvent.ACTION_MOVE, end, down);
        touch(MotionEvent.ACTION_UP, end, down);
        idle();
    }

    protected LatLng offset(double north, double east) {
        return new LatLng(LAKE.latitude + north, LAKE.longitude + east);
    }

    // A row of a tab's list, built as the list shows it
    protected View row(Dialog dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        // A null convertView builds a new row on every call; its clicks go to the adapter's
        // handlers.
        return list.getAdapter().getView(position, null, list);
    }

    // Picks an item of the newest list dialog (route point options, save type)
    protected void choose(int item) {
        // Items count from 0 in the order the dialog lists them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    protected void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Save: the name dialog gets the name and its Save button
    protected void saveAs(String name) {
        AlertDialog save = (AlertDialog) dialog("save_layer_dialog");
        ((EditText) shadowOf(save).getView()).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The speed dialog's start button
    protected void startInSpeedDialog(String tag) {
        // Throws NullPointerException when no dialog has that tag.
        platformDialog(tag).findViewById(R.id.go).performClick();
        idle();
    }
}
