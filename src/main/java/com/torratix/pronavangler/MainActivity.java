/*
 * Runs the app's main screen. It shows either a manual-control fragment or a map fragment in one
 * container, turns heartbeat broadcasts from the motor link into status-bar updates, and forwards
 * each parsed heartbeat to whichever fragment is held as visible. The receiver is registered in
 * onResume and unregistered in onPause, so updates arrive only while the activity is in the
 * foreground. Mode, setpoints, route and last mark id are read from and written to the shared
 * Mode.values object. Status-bar clicks open speed or thrust dialogs, send stop or mark actions,
 * or swap fragments, depending on the current mode. onCreate builds the views and binds the tracks
 * service, and onDestroy unbinds it.
 */
package com.torratix.pronavangler;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.account.MyAccountActivity;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.bootload.BootloadRouter;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.diagnostics.Diagnostics;
import com.torratix.pronavangler.dialog.general.CalibrateDialog;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.SpeedControlDialog;
import com.torratix.pronavangler.dialog.general.ThrustControlDialog;
import com.torratix.pronavangler.fragment.FragmentWrapper;
import com.torratix.pronavangler.fragment.ManualFragment;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.eula.SimpleEula;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.location.GPSLocation;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.permissions.RuntimePermissions;
import com.torratix.pronavangler.services.TracksService;
import com.torratix.pronavangler.settings.SettingsActivity;
import com.torratix.pronavangler.webview.WebViewActivity;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.HashMap;

/**
 * Serves as the click, long-click and drawer-item listener. It is also the callback target that
 * fragments use to report which screen they are and to ask for a swap through
 * transitionToFragment.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, FragmentWrapper.OnFragmentInteractionListener, View.OnLongClickListener {
    /**
     * Codes that fragments pass to onFragmentInteraction. MAP_FRAGMENT switches the toggle icon
     * and sets mapViewVisible; MANUAL_FRAGMENT reverses both and re-reads the container.
     */
    public static final int MANUAL_FRAGMENT = 0, MAP_FRAGMENT = 1;
    /**
     * Receives every heartbeat forwarded by the receiver. When the activity is recreated from
     * saved state, onCreate leaves it null, so forwarding is skipped until a fragment reports
     * MANUAL_FRAGMENT or a swap sets it.
     */
    public FragmentWrapper visibleFragment;
    /**
     * mapViewVisible decides whether the toggle pops back to the manual screen or pushes the map.
     * transitionComplete makes toggle clicks wait for the previous swap.
     */
    private boolean mapViewVisible, transitionComplete;
    private View badGpsBar, badCalBar;
    private ImageView connect, mapViewToggle, thrustCheck, speedCheck;
    private TextView tvSpeed, tvThrust, tvMode, motorLabel, motorDescription;
    private BluetoothLowEnergy btLE;
    private GPSLocation gpsLocation;
    private TracksService tracksService;
    /**
     * True only between onServiceConnected and the next disconnect or unbind.
     */
    private boolean trackServiceBound;
    /**
     * Non-null from bindService until stopTracksService. stopTracksService uses it, not
     * trackServiceBound, to decide whether to unbind.
     */
    private ServiceConnection trackServiceConnection;
    /**
     * Latch so the missing-route alert shows once, until a route is known again while routing.
     */
    private boolean nullRouteWarningFired;

    /**
     * Dispatches on the seven actions added to the filter in onResume. It is registered without a
     * handler, so onReceive runs on the main thread and may touch the views directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside the listed cases reach the empty default and change nothing.
            switch (intent.getAction()) {
                case Values.CONNECTION_HUB_HEARTBEAT:
                    // The connected icon is set only when the hub link is reported, but the mode
                    // text is replaced on every hub heartbeat.
                    if (Mode.values.connectedToConnectionHub()) {
                        connect.setImageResource(R.drawable.connected_bt);
                        connect.setBackgroundResource(R.color.BlueToothBlue);
                    }
                    tvMode.setText("Connected to Hub");
                    break;
                // The full status refresh: it queues pending marks, sets the connect icon,
                // notifies the fragment, then updates the mode text, the numbers, the speed/thrust
                // checkmarks and both warning bars.
                case Values.ACTUAL_HEARTBEAT:
                    //parse the intent into a heartbeat
                    ActualHeartbeat ah = ProNavOperations.parseActualHeartbeat(intent);

                    //if there are marks available, send them to the device
                    if (ah.marksAvailable)
                        Command.sendMarkToDevice(Mode.values.lastMarkPlacedId);

                    //change the bluetooth button color and icon to let the user know their connected
                    if (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED) {
                        // The icon follows the shared current mode, so a heartbeat that arrives
                        // while the mode is disconnected still shows the grey connect icon.
                        connect.setImageResource(R.drawable.connect_bt);
                        connect.setBackgroundResource(R.color.homeGrey);
                    } else {
                        connect.setImageResource(R.drawable.connected_bt);
                        connect.setBackgroundResource(R.color.BlueToothBlue);
                    }

                    //pass the heartbeat on to the visible fragment
                    if (visibleFragment != null) {
                        // The fragment gets the heartbeat before the status bar is updated below.
                        visibleFragment.actualHeartbeatReceived(ah);
                    }

                    //set the mode text and the color of the words, if there are any in the message
                    String currentModeString = Mode.values.currentModeToString(ah.mode);
                    // Each key is searched for in the mode text and its first match is greyed.
                    // Every key starts with a newline, so only words on a second line are
                    // coloured. "\nANCHOR" also matches inside the combined key, which gives
                    // overlapping spans of the same grey.
                    HashMap<String, Integer> cols = new HashMap<>();
                    cols.put("\nANCHOR", Color.argb(255, 161, 161, 161));
                    cols.put("\nROUTE", Color.argb(255, 161, 161, 161));
                    cols.put("\nANCHOR  |  ROUTE", Color.argb(255, 161, 161, 161));
                    // setColor replaces the whole text of tvMode before the spans are applied.
                    setColor(tvMode, currentModeString, cols);

                    // The base colour is set after the spans. A ForegroundColorSpan overrides the
                    // view colour inside its range, so the keyed second line stays grey
                    // (161,161,161) while the rest turns green (172,204,81), unless the mode reads
                    // DISCONNECTED.
                    if (currentModeString.equals("DISCONNECTED")) {
                        tvMode.setTextColor(Color.argb(255, 161, 161, 161));
                    } else {
                        tvMode.setTextColor(Color.argb(255, 172, 204, 81));
                    }

                    //update UI elements
                    tvThrust.setText(String.valueOf(ah.thrust));
                    tvSpeed.setText(String.valueOf(ah.speed));
                    // Speed is checked only in speed mode outside anchor. Anchor mode therefore
                    // shows thrust checked, which matches the 100% thrust label set in
                    // doCommandedHeartbeatActions.
                    if (Mode.values.isSpeedMode() && !Mode.values.isAnchorMode()) {
                        speedCheck.setImageResource(R.drawable.circle_check);
                        thrustCheck.setImageResource(R.drawable.circle_uncheck);
                    } else {
                        speedCheck.setImageResource(R.drawable.circle_uncheck);
                        thrustCheck.setImageResource(R.drawable.circle_check);

                    }
                    //if gps has issues, warn the user
                    if (ah.gpsFailure())
                        badGpsBar.setVisibility(View.VISIBLE);
                    else
                        badGpsBar.setVisibility(View.GONE);

                    //if the angler needs calibration, warn the user
                    if (ah.calRecommend())
                        badCalBar.setVisibility(View.VISIBLE);
                    else
                        badCalBar.setVisibility(View.GONE);
                    break;
                // In anchor mode the commanded location is stored as the current anchor point.
                // Then the setpoint label and route warning are refreshed and the fragment is
                // notified.
                case Values.COMMANDED_HEARTBEAT:
                    CommandedHeartbeat ch = ProNavOperations.parseCommandedHeartbeat(intent);
                    if (Mode.values.isAnchorMode())
                        Mode.values.setCurrentAnchorPoint(new AnchorPoint(ch.location.getLocation()));
                    doCommandedHeartbeatActions(context);

                    if (visibleFragment != null) {
                        visibleFragment.commandedHeartbeatReceived(ch);
                    }
                    break;
                case Values.PHONE_HEARTBEAT:
                    PhoneHeartbeat ph = ProNavOperations.parsePhoneHeartbeat(intent);
                    // The phone's own speed, passed through ProNavOperations.round with 1,
                    // overwrites whatever speed the last actual heartbeat wrote.
                    tvSpeed.setText(String.valueOf(ProNavOperations.round(ph.speed, 1)));

                    if (visibleFragment != null)
                        visibleFragment.phoneHeartbeatReceived(ph);
                    break;
                // Reuses the commanded-heartbeat actions, so route updates also refresh the
                // setpoint label and can trigger the missing-route alert.
                case Values.ROUTE_HEARTBEAT:
                    doCommandedHeartbeatActions(context);
                    if (visibleFragment != null)
                        visibleFragment.routeHeartbeatReceived();
                    break;
                case Values.DISCONNECT_HEARTBEAT:
                    // The disconnected view is drawn only if the shared mode already says
                    // disconnected. Otherwise this broadcast is ignored.
                    if (Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED)
                        renderDisconnected();
                    break;
                case Values.MARK_HEARTBEAT:
                    // A missing extra reads as 0, which the next check treats as no mark.
                    byte lastMarkPlacedId = intent.getByteExtra("lastMarkId", (byte) 0);

                    //if the mark already exists, do nothing
                    if (Mode.values.lastMarkPlacedId == lastMarkPlacedId || lastMarkPlacedId == 0)
                        break;

                    // The id is recorded before the mark is stored, so a repeat that arrives later
                    // is skipped. It is also the id sent by Command.sendMarkToDevice on the next
                    // actual heartbeat that reports marks.
                    Mode.values.lastMarkPlacedId = lastMarkPlacedId;

                    // The float extras are widened to double, and a missing coordinate becomes 0.
                    double lat = intent.getFloatExtra("lat", 0.0f);
                    double lng = intent.getFloatExtra("lng", 0.0f);
                    // showMark false: marks placed from the device add no "Mark was Placed"
                    // dialog.
                    addMark(lat, lng, false);
                    break;
                default:

            }
        }
    };


    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //always on
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set debug mode, during production make this false
        PnaDebug.DEBUG_MODE = false;

        //initialize command structure
        Command.init(this);

        //get main layout, and add the top bar to this
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setTitle("ProNav Angler");

        //get the version of the activity
        PackageInfo pInfo = ProNavOperations.getPackageInfo(this);

        //prepare a drawer with a slideout navigation bar
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation icon. syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //get the btLE controller and the device GPS
        btLE = ((ProNavAngler) getApplication()).btLE;
        // The GPS object is only created here. onRequestPermissionsResult starts it once the
        // location permission is granted.
        gpsLocation = new GPSLocation(this);

        //prepare the navigation menu
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The version text is set only when both the header and its label exist; otherwise it is
        // skipped.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            TextView name = headerView.findViewById(R.id.app_name);
            if (name != null) {
                name.setText("ProNav Angler  |  Version " + pInfo.versionName);
            }
        }

        //initialize the main UI widgets
        mapViewToggle = findViewById(R.id.mapViewToggle);
        connect = findViewById(R.id.status);
        ImageView mark = findViewById(R.id.mark);
        // Clicks on the map toggle, connect icon and mark button all go to onClick. A long press
        // on mark goes to onLongClick.
        mapViewToggle.setOnClickListener(this);
        connect.setOnClickListener(this);
        mark.setOnClickListener(this);
        mark.setOnLongClickListener(this);

        tvSpeed = findViewById(R.id.speed);
        tvThrust = findViewById(R.id.thrust);
        tvMode = findViewById(R.id.active_mode);
        LinearLayout speedInfo = findViewById(R.id.speedInfo);
        LinearLayout thrustInfo = findViewById(R.id.thrustInfo);
        // Tapping the speed or thrust readout opens the dialog with that choice preselected; see
        // the speedInfo and thrustInfo cases in onClick.
        speedInfo.setOnClickListener(this);
        thrustInfo.setOnClickListener(this);
        thrustCheck = findViewById(R.id.thrustCheck);
        speedCheck = findViewById(R.id.speedCheck);

        //motor control
        LinearLayout motorControl = findViewById(R.id.motorControl);
        // The setpoint box's label and description are rewritten by doCommandedHeartbeatActions.
        motorControl.setOnClickListener(this);
        motorLabel = findViewById(R.id.labelMotorSet);
        motorDescription = findViewById(R.id.labelMotorDesc);

        // Actual heartbeats show or hide these warning bars, and renderDisconnected hides both.
        badGpsBar = findViewById(R.id.bad_gps_bar);
        badCalBar = findViewById(R.id.bad_cal_bar);

        // The pause button sends a stop command, but only while the motor is connected.
        ImageView pause = findViewById(R.id.pause);
        pause.setOnClickListener(this);

        //request runtime permissions
        RuntimePermissions.requestActivityRuntimePermission(this, RuntimePermissions.GROUP_LOCATION, RuntimePermissions.GPS_LOCATION);

        //show the manual fragment if nothing is saved
        if (savedInstanceState == null) {
            // Only on a fresh start. After recreation the FragmentManager restores the previous
            // fragment itself, so replacing here would duplicate work.
            FragmentManager manager = getSupportFragmentManager();
            visibleFragment = ManualFragment.newInstance();
            manager.beginTransaction().replace(R.id.fragment_container, visibleFragment).commit();
            // A file opened with the app starts it with a VIEW intent, not through onNewIntent
            checkAndOpenInputFile();
        }

        //set it so the transition is complete
        transitionComplete = true;

        // Binds the tracks service, first dropping any earlier binding.
        startTracksService();

        // Show the EULA
        SimpleEula eula = new SimpleEula(this);
        // The EULA dialog is shown after the views and service are set up.
        eula.show();
    }

    @Override
    public void onDestroy() {
        // Unbinds the tracks service so the binding does not outlive the activity.
        super.onDestroy();
        this.stopTracksService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter lists exactly the actions handled in the receiver's switch.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Values.ACTUAL_HEARTBEAT);
        filter.addAction(Values.CONNECTION_HUB_HEARTBEAT);
        filter.addAction(Values.COMMANDED_HEARTBEAT);
        filter.addAction(Values.PHONE_HEARTBEAT);
        filter.addAction(Values.DISCONNECT_HEARTBEAT);
        filter.addAction(Values.ROUTE_HEARTBEAT);
        filter.addAction(Values.MARK_HEARTBEAT);
        // Not exported, so other apps cannot deliver these actions to the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Broadcasts sent while paused were missed, so the disconnected view is redrawn from the
        // shared state on every resume without a motor.
        if (!Mode.values.motorIsConnected())
            renderDisconnected();

    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent lets checkAndOpenInputFile read the new intent through getIntent.
        setIntent(newIntent);
        checkAndOpenInputFile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered exactly while
        // resumed.
        unregisterReceiver(receiver);
    }

    /**
     * Acts only on a VIEW intent with a file or content URI: it shows a MapFragment loaded from
     * that URI's string. Other intents are ignored. Unlike transitionToFragment, this swap is not
     * added to the back stack.
     */
    private void checkAndOpenInputFile() {

        PnaDebug.log_d("importing_file", "Starting file import process");

        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();
        if (Intent.ACTION_VIEW.equals(receivedAction)) {

            String scheme = receivedIntent.getScheme();
            // compareTo returning 0 means an exact, case-sensitive match with the scheme constant.
            boolean isFileScheme = scheme.compareTo(ContentResolver.SCHEME_FILE) == 0;
            boolean isContentScheme = scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0;
            if (isFileScheme || isContentScheme) {
                Uri uri = receivedIntent.getData();
                PnaDebug.log_d("importing_file", "File intent detected: " +
                        receivedAction + " : " + receivedIntent.getDataString()
                        + " : " + receivedIntent.getType());
                try {
                    FragmentManager manager = getSupportFragmentManager();
                    visibleFragment = MapFragment.loadFileInstance(uri.toString());
                    manager.beginTransaction().replace(R.id.fragment_container, visibleFragment).commit();
                } catch (Exception e) {
                    ErrorMessageDialog.newInstance("Unable To Open File",
                            "Unable to import this file, please try again.").show(getFragmentManager(), "error");
                    PnaDebug.printStackTrace(e);
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only falls through to the default behaviour when
        // the drawer is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No action-bar items are handled here; everything goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent intent;

        // Each item either starts an activity or shows a dialog. Unknown ids are only logged, and
        // the drawer is closed afterwards in every case.
        switch (item.getItemId()) {
            case R.id.nav_firmware_upgrade:
                intent = new Intent(this, BootloadRouter.class);
                startActivity(intent);
                break;
            case R.id.nav_calibrate:
                // Calibration requires a connected motor; otherwise the dialog tells the user how
                // to connect.
                if (Mode.values.motorIsConnected()) {
                    new CalibrateDialog().show(getFragmentManager(), "calibrate_dialog");
                } else {
                    ErrorMessageDialog.newInstance("ProNav Angler Is Not Connected",
                            "Connect By Clicking The Bluetooth Icon in the Bottom Left").show(getFragmentManager(), "error");
                }
                break;
            case R.id.nav_bt:
                // Drops the current Bluetooth link through the shared controller.
                btLE.disconnect();
                break;
            case R.id.nav_account:
                intent = new Intent(this, MyAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_gains:
                intent = new Intent(this, SettingsActivity.class);
                // The settings_type extra chooses which page SettingsActivity shows: gains here,
                // network below.
                intent.putExtra("settings_type", SettingsActivity.SETTINGS_GAINS);
                startActivity(intent);
                break;
            case R.id.nav_help:
                intent = new Intent(this, WebViewActivity.class);
                // The web view loads the page given by the url extra.
                intent.putExtra("url", "https://boatvendor.example/tutorials.html");
                startActivity(intent);
                break;
            case R.id.nav_network:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("settings_type", SettingsActivity.SETTINGS_NETWORK);
                startActivity(intent);
                break;
            case R.id.nav_contact:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "https://boatvendor.example/support/");
                startActivity(intent);
                break;
            case R.id.nav_diagnostics:
                intent = new Intent(this, Diagnostics.class);
                startActivity(intent);
                break;
            case R.id.nav_buy:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "https://boatvendor.example/shop.html");
                startActivity(intent);
                break;
            case R.id.nav_register:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "https://boatvendor.example/productregistration/");
                startActivity(intent);
                break;
            default:
                PnaDebug.log_e("navigation_drawer", "Navigation Drawer Item Does Not Exist");
        }

        // Runs for every item, including the unknown-id default.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //ui
    //-----------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onFragmentInteraction(int type) {
        // Fragments call this to report which screen is showing, which keeps the toggle icon and
        // mapViewVisible in step with the container.
        switch (type) {
            case MAP_FRAGMENT:
                mapViewToggle.setImageResource(R.drawable.home_view);
                mapViewVisible = true;
                break;
            case MANUAL_FRAGMENT:
                mapViewToggle.setImageResource(R.drawable.live_view);
                mapViewVisible = false;
                // After Back pops the map, the manual screen that reports itself here is the visible one again
                visibleFragment = (FragmentWrapper) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                break;
            default:
        }
    }

    @Override
    public void transitionToFragment(FragmentWrapper fragment){
        // A MapFragment is pushed onto the back stack, so Back or popBackStackImmediate returns to
        // the screen underneath. A ManualFragment replaces without a stack entry. Any other type
        // updates visibleFragment but commits nothing.
        FragmentManager manager = getSupportFragmentManager();
        visibleFragment = fragment;
        if (visibleFragment instanceof MapFragment) {
            manager.beginTransaction()
                    .replace(R.id.fragment_container, visibleFragment).addToBackStack(null).commit();
        } else if (visibleFragment instanceof ManualFragment) {
            manager.beginTransaction()
                    .replace(R.id.fragment_container, visibleFragment).commit();
        }
        // Runs the commit synchronously, so the new fragment is attached before this returns; the
        // toggle case relies on this before clearing its guard.
        manager.executePendingTransactions();
    }

    @Override
    public void onClick(View v) {

        // Connected-state checks come first in each case, so a disconnected motor gets the same
        // "Motor Not Connected" dialog from motorControl, speedInfo and thrustInfo.
        switch (v.getId()) {
            // In vector, heading-lock or route mode this opens the speed dialog on the current
            // speed/thrust choice. Manual or reverted mode opens the thrust dialog, and anchor
            // mode explains why neither applies. Any other connected mode does nothing.
            case R.id.motorControl:
                if (Mode.values.motorIsConnected()) {
                    if (Mode.values.isVectorMode() || Mode.values.isHeadingLockMode() || Mode.values.isRouteMode()) {
                        showSpeedControlDialog(Mode.values.isSpeedMode(), Mode.values.getCurrentMode(), true);
                    } else if (Mode.values.isManualMode() || Mode.values.isReverted()) {
                        showThrustControlDialog();
                    } else if (Mode.values.isAnchorMode()) {
                        ErrorMessageDialog.newInstance("Speed & Thrust Control Not Available",
                                "Anchor Mode Will Always Attempt to Stay on the Point").show(getFragmentManager(), "error");
                    }
                } else {
                    showMotorNotConnectedDialog();
                }
                break;
            case R.id.speedInfo:
                if (Mode.values.motorIsConnected()) {
                    if (Mode.values.isVectorMode() || Mode.values.isHeadingLockMode() || Mode.values.isRouteMode()) {
                        // Forces the dialog onto speed; thrustInfo passes false for the same
                        // modes.
                        showSpeedControlDialog(true, Mode.values.getCurrentMode(), true);
                    } else if (Mode.values.isManualMode() || Mode.values.isReverted()) {
                        ErrorMessageDialog.newInstance("Speed Control Not Available In This Mode",
                                "Speed Control Can Only Be Used In Vector or Route Mode").show(getFragmentManager(), "error");
                    } else if (Mode.values.isAnchorMode()) {
                        ErrorMessageDialog.newInstance("Speed Control Not Available In This Mode",
                                "Anchor Mode Will Always Attempt to Stay on the Point").show(getFragmentManager(), "error");
                    }
                } else {
                    showMotorNotConnectedDialog();
                }
                break;
            case R.id.thrustInfo:
                if (Mode.values.motorIsConnected()) {
                    if (Mode.values.isVectorMode() || Mode.values.isHeadingLockMode() || Mode.values.isRouteMode()) {
                        showSpeedControlDialog(false, Mode.values.getCurrentMode(), true);
                    } else if (Mode.values.isManualMode() || Mode.values.isReverted()) {
                        showThrustControlDialog();
                    } else if (Mode.values.isAnchorMode()) {
                        ErrorMessageDialog.newInstance("Thrust Control Not Available",
                                "Anchor Mode Will Always Attempt to Stay on the Point").show(getFragmentManager(), "error");
                    }
                } else {
                    showMotorNotConnectedDialog();
                }
                break;
            case R.id.status:
                // When disconnected this only asks for the Bluetooth permission. The scan starts
                // in onRequestPermissionsResult once it is granted. When connected the click does
                // nothing.
                if (!Mode.values.motorIsConnected()) {
                    RuntimePermissions.requestActivityRuntimePermission(this, RuntimePermissions.GROUP_LOCATION, RuntimePermissions.BLUETOOTH);
                }
                break;
            case R.id.mapViewToggle:
                //ignore clicks until the previous transition is done
                if (!transitionComplete)
                    break;
                // The whole swap runs synchronously on the main thread, so the flag is set back to
                // true before onClick returns.
                transitionComplete = false;
                if (!mapViewVisible) {
                    transitionToFragment(MapFragment.newInstance());
                } else {
                    // Pops the map pushed by transitionToFragment, runs the pop immediately, then
                    // replaces the container with a fresh ManualFragment.
                    getSupportFragmentManager().popBackStackImmediate();
                    getSupportFragmentManager().executePendingTransactions();
                    visibleFragment = ManualFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, visibleFragment).commit();
                }
                transitionComplete = true;
                break;
            case R.id.mark:
                // A mark needs a GPS fix; without one the user is asked to wait.
                if (Mode.values.getCurrentLocation() != null) {
                    LatLng loc = Mode.values.getCurrentLocation().getLocation();
                    // showMark true: a mark placed from the app confirms with a dialog.
                    addMark(loc.latitude, loc.longitude, true);
                } else {
                    ErrorMessageDialog.newInstance("Error Creating Mark",
                            "Please wait for GPS fix and try again").show(getFragmentManager(), "No_GPS");
                }
                break;
            case R.id.pause:
                if(Mode.values.motorIsConnected()){
                    // Stop is sent only while the motor is connected; otherwise the tap is
                    // ignored.
                    Command.sendCommandToDevice(Command.CMD_STOP);
                }
                break;
            default:
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // On the map screen the long press simulates a click on the anchor tab title. Otherwise it
        // is forwarded to the manual fragment's own long-click handler.
        if (view.getId() == R.id.mark) {
            if (visibleFragment != null) {
                if (visibleFragment instanceof MapFragment) {
                    ((MapFragment) visibleFragment).anchorTabTitle.callOnClick();
                } else {
                    ((ManualFragment) visibleFragment).onLongClick(view);
                }
            }
        }
        // Returning true consumes the long press, so the mark button's click does not also fire.
        return true;
    }

    /**
     * Stores a mark in SQLite: addAnchorPoint returns the new row id, which is set on the point
     * before updateAnchorPoint writes it again. The database is closed before any UI work.
     */
    private void addMark(double lat, double lng, boolean showMark) {
        SqliteDB db = new SqliteDB(this);
        AnchorPoint ap = new AnchorPoint(new LatLng(lat, lng));
        ap.type = AnchorPoint.TYPE_MARK;
        ap.id = db.addAnchorPoint(ap);
        db.updateAnchorPoint(ap, false);
        db.close();

        // The mark is drawn straight onto the map only while the map screen is showing.
        if (mapViewVisible && visibleFragment != null) {
            ((MapFragment) visibleFragment).placeMarkOnMap(ap);
        }
        // Only marks placed from the app show this confirmation dialog.
        if (showMark) {
            ErrorMessageDialog.newInstance("Mark was Placed", "Long Press Mark to See Mark List").show(getFragmentManager(), "Mark_Placed");
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //dialogs
    //-----------------------------------------------------------------------------------------------------------------------------------------------


    private void showSpeedControlDialog(boolean show_speed, int currentMode, boolean alreadyRunning) {
        // show_speed chooses whether the dialog opens on speed or thrust. currentMode and
        // alreadyRunning are passed on unchanged.
        SpeedControlDialog.newInstance(new SpeedControlDialog.OnSpeedSetCallback() {
            @Override
            public void onSpeedSet(int setpoint, boolean isSpeed) {
                // The chosen setpoint and whether it is a speed go to the device as a thrust
                // command, even from the speed dialog.
                Command.sendThrustCommandToDevice(setpoint, isSpeed);
            }
        }, currentMode, show_speed, alreadyRunning).show(getFragmentManager(), "Speed Control");
    }

    private void showThrustControlDialog() {
        // Unlike the speed dialog, no callback is given here.
        ThrustControlDialog.newInstance().show(getFragmentManager(), "Thrust Control");
    }

    private void showMotorNotConnectedDialog() {
        // Shared by every click case that needs a connected motor.
        ErrorMessageDialog.newInstance("Motor Not Connected", "Please connect to the motor first").show(getFragmentManager(), "error");
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //helper functions
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private void setColor(TextView textView, String fullText, HashMap<String, Integer> subStringColors) {
        // Setting the text as SPANNABLE is what lets getText be cast to Spannable on the next
        // line.
        textView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textView.getText();
        for (String key : subStringColors.keySet()) {
            // Only the first match of each key is coloured, and absent keys are skipped. For the
            // text "X\nROUTE", the key "\nROUTE" starts at 1 and ends at 1 + 6 = 7, covering the
            // newline and ROUTE.
            int start = fullText.indexOf(key);
            if (start < 0) {
                continue;
            }
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either edge.
            spannable.setSpan(new ForegroundColorSpan(subStringColors.get(key)), start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shared by commanded and route heartbeats. It raises the missing-route alert at most once per
     * gap and rewrites the setpoint label from the shared mode values.
     */
    private void doCommandedHeartbeatActions(Context context) {
        //warn once if in route mode or route paused but the route is unknown
        if ((Mode.values.isRouteMode() || Mode.values.routePaused()) && Mode.values.getCurrentRoute() == null && !nullRouteWarningFired) {
            nullRouteWarningFired = true;
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("Route Unknown, Check Configuration.")
                    .setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dlg.show();
        }
        //once the route is known again, allow the warning to fire again
        else if ((Mode.values.isRouteMode() || Mode.values.routePaused()) && Mode.values.getCurrentRoute() != null) {
            nullRouteWarningFired = false;
        }

        if (Mode.values.isSpeedMode() && !Mode.values.isAnchorMode()) {
            // The speed setpoint is passed through ProNavOperations.round with 1 and labelled MPH.
            double setpoint = ProNavOperations.round(Mode.values.getSpeedSetpoint(), 1);
            motorLabel.setText(Double.toString(setpoint));
            motorDescription.setText("MPH");
        } else {
            // The thrust setpoint is a whole percentage, so 37 shows as "37%".
            int setpoint = Mode.values.isAnchorMode() ? 100 : Mode.values.getThrustSetpoint();
            motorLabel.setText(Integer.toString(setpoint) + "%");
            motorDescription.setText("THRUST");
        }
    }

    /**
     * Returns the status bar to its idle look and tells the visible fragment, if there is one.
     */
    private void renderDisconnected() {
        //get rid of the bad cal bar and gps bar
        badGpsBar.setVisibility(View.GONE);
        badCalBar.setVisibility(View.GONE);

        //change the bluetooth button color and icon
        connect.setImageResource(R.drawable.connect_bt);
        connect.setBackgroundResource(R.color.homeGrey);

        //change the mode text
        tvMode.setText(Mode.values.currentModeToString(Values.MODE_DISCONNECTED));
        tvMode.setTextColor(Color.argb(255, 161, 161, 161));

        //change speed and thrust fields to unchecked
        thrustCheck.setImageResource(R.drawable.circle_uncheck);
        speedCheck.setImageResource(R.drawable.circle_uncheck);

        //send the visible fragment the disconnect heartbeat
        if (visibleFragment != null)
            visibleFragment.disconnectHeartbeatReceived();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //permissions
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result is examined. An empty array, which means the request was
        // cancelled, or a denial shows the warning and skips the start-up below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ErrorMessageDialog.newInstance("Warning", "You have chosen to deny a permission that may " +
                    "cause some things not to work, please grant permission by going to \"Home > Settings > Apps & Notifications > Permissions > ProNav Angler > Permissions\" to operate properly").show(getFragmentManager(), "No permission");
            return;
        }

        // Each request code starts its feature only after a grant; unknown codes are only logged.
        switch (requestCode) {
            case RuntimePermissions.BLUETOOTH:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts a fresh device scan with STATE_NONE through the shared controller.
                    btLE.disconnectAndScanBluetoothDevices(this, BluetoothLowEnergy.STATE_NONE);
                }
                break;

            case RuntimePermissions.GPS_LOCATION:
                // gpsLocation is set in onCreate, so the null check only matters if a result
                // arrives before it.
                if (gpsLocation != null) {
                    gpsLocation.startDeviceGps();
                }
                break;

            default:
                // Logged only; nothing else happens for an unknown request code.
                PnaDebug.log_d("permissions", requestCode + " is an Invalid Permissions Request Code");
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    //services
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Start the TrackService
     */
    public void startTracksService() {
        // remove any existing connection
        stopTracksService();

        // bind a new TracksService
        Intent tracksIntent = new Intent(this, TracksService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is stored
        // inside the call so stopTracksService can unbind it later, and stopping first keeps a
        // repeated call from binding twice.
        this.bindService(
                tracksIntent,
                trackServiceConnection = this.getServiceConnection(),
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Stop the Tracks Service
     */
    public void stopTracksService() {
        // Unbinds whenever a binding was made, also before onServiceConnected and after
        // onServiceDisconnected, as the system keeps the binding registered either way.
        if (trackServiceConnection != null) {
            // Clearing the connection afterwards makes a second stop do nothing.
            this.unbindService(trackServiceConnection);
            trackServiceConnection = null;
            trackServiceBound = false;
        }
    }

    /**
     * Get the service connection
     * @return ServiceConnection
     */
    private ServiceConnection getServiceConnection() {
        // Captured because inside the anonymous connection, this refers to the connection and not
        // the activity.
        final MainActivity activity = this;
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast requires the service to return its LocalBinder, which happens with a
                // service in the same process.
                TracksService.LocalBinder binder = (TracksService.LocalBinder) service;
                tracksService = binder.getService();
                // Marks the connection as bound only once the service is actually connected.
                trackServiceBound = true;

                // Hands the service a reference to this activity once the binding is live.
                tracksService.setActivity(activity);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; tracksService keeps its last value and the connection
                // stays stored for stopTracksService.
                trackServiceBound = false;
            }
        };
    }
}
