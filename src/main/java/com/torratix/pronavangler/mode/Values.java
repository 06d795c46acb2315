/*
 * Holds the app's live view of the motor and phone: the current mode, the latest heartbeat values,
 * the vector, anchor and route targets, and firmware version lookups. Heartbeat parsers feed it
 * through the setValuesFrom* methods, then call sendBroadcast with the matching action to
 * republish that state as an Intent. The actual heartbeat is one object updated in place by two
 * setters. The commanded, phone and auxiliary heartbeats are replaced whole, and stay null until
 * their first message. Most status getters also ask the instance in Mode.values whether the motor
 * is connected, and the two version tables are built on first lookup.
 */
package com.torratix.pronavangler.mode;

import android.content.Context;
import android.content.Intent;

import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.AuxiliaryHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.operations.ByteOps;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.Filters;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.LinkedHashMap;

public class Values {

    /**
     * Heading in whole degrees worked out from the boat's own movement, plus the last position it
     * was measured from; the background thread in setValuesFromActualHeartbeatOne updates both,
     * and getCurrentGPSHeading reads them at low speed.
     */
    private int interpretedGPSHeading;
    private Point lastSavedLocationForGPSHeading;

    /**
     * Created at construction and only ever changed field by field, so reads never see it as null,
     * though its location stays null until the first setValuesFromActualHeartbeatOne call.
     */
    private ActualHeartbeat actualHeartbeat = new ActualHeartbeat();
    private PhoneHeartbeat phoneHeartbeat;
    private CommandedHeartbeat commandedHeartbeat;
    private AuxiliaryHeartbeat auxiliaryHeartbeat;
    /**
     * Insertion order matters: getLatestVersion treats the last key put into this table as the
     * newest firmware.
     */
    private LinkedHashMap<Integer, String> versionTable;
    private LinkedHashMap<String, String> appReleaseBTVersionTable;

    /*
        Filled by Connection Hub.  "ProNav Hub"
        Filled by Integrated Hub.  "ProNav Central"
    */
    public String deviceName = "";
    public byte lastMarkPlacedId = 0;

    public int getCurrentMode(){
        return currentMode;
    }

    public boolean isAnchorMode(){
        return this.getCurrentMode() == MODE_ANCHOR;
    }

    public boolean isVectorMode(){
        return this.getCurrentMode() == MODE_VECTOR;
    }

    public boolean isHeadingLockMode(){
        return this.getCurrentMode() == MODE_HEADING_LOCK;
    }

    public boolean isRouteMode(){
        return this.getCurrentMode() == MODE_ROUTE;
    }

    public boolean isManualMode(){
        return this.getCurrentMode() == MODE_MANUAL;
    }

    public boolean isReverted(){
        return this.getCurrentMode() == MODE_REVERT;
    }

    public boolean isCalibrating() {
        return this.getCurrentMode() == MODE_CALIBRATE;
    }

    /**
     * Every mode except MODE_DISCONNECTED (-1) counts as connected, including MODE_REVERT (0) and
     * MODE_CALIBRATE.
     */
    public boolean motorIsConnected(){
        return currentMode != MODE_DISCONNECTED;
    }

    /**
     * Returns -1 until an auxiliary heartbeat or setFirmwareVersion arrives; since -1 is also the
     * key for "1.0" in the version table, getVersionStringName(getFirmwareVersion()) gives "1.0"
     * before any report.
     */
    public int getFirmwareVersion() {
        if (auxiliaryHeartbeat == null) {
            return -1;
        }
        return auxiliaryHeartbeat.fwVersion;
    }

    // Modes
    public static final int MODE_DISCONNECTED = -1;
    public static final int MODE_MANUAL = 1;
    public static final int MODE_ANCHOR = 2;
    public static final int MODE_VECTOR = 3;
    public static final int MODE_ROUTE = 5;
    public static final int MODE_REVERT = 0;
    public static final int MODE_CALIBRATE = 6;
    public static final int MODE_HEADING_LOCK = 4;

    /**
     * Keeps the mode to the seven known constants; any other value, such as 9, is stored as
     * MODE_DISCONNECTED.
     */
    public void setCurrentMode(int mode) {
        if (mode == MODE_MANUAL) {
            currentMode = MODE_MANUAL;
        } else if (mode == MODE_ANCHOR) {
            currentMode = MODE_ANCHOR;
        } else if (mode == MODE_VECTOR) {
            currentMode = MODE_VECTOR;
        } else if (mode == MODE_ROUTE) {
            currentMode = MODE_ROUTE;
        } else if (mode == MODE_REVERT) {
            currentMode = MODE_REVERT;
        } else if (mode == MODE_CALIBRATE) {
            currentMode = MODE_CALIBRATE;
        } else if (mode == MODE_HEADING_LOCK) {
            currentMode = MODE_HEADING_LOCK;
        } else {
            currentMode = MODE_DISCONNECTED;
        }
    }

    /**
     * The mode starts as MODE_DISCONNECTED, so motorIsConnected is false before any heartbeat
     * arrives.
     */
    private int currentMode = MODE_DISCONNECTED;

    /**
     * Builds the status label from the mode passed in, then adds paused flags taken from
     * Mode.values rather than from that argument. For example, MODE_ROUTE with a route ending in
     * END_ROUTE_ANCHOR, with both anchor and route paused, gives "ROUTE -> ANCHOR\nANCHOR  |
     * ROUTE".
     */
    public String currentModeToString(int mode) {
        String out;
        if (mode == MODE_MANUAL) {
            out = "MANUAL";
        } else if (mode == MODE_ANCHOR) {
            out = "ANCHOR";
        } else if (mode == MODE_VECTOR) {
            out = "VECTOR";
        } else if (mode == MODE_ROUTE) {
            // A null route or an end command outside the three known ones falls through to
            // "UNKNOWN".
            if (getCurrentRoute() != null && getCurrentRoute().endRouteCommand == RouteRunnerService.END_ROUTE_ANCHOR) {
                out = "ROUTE -> " + "ANCHOR";
            } else if (getCurrentRoute() != null && getCurrentRoute().endRouteCommand == RouteRunnerService.END_ROUTE_VECTOR){
                out = "ROUTE -> " + "VECTOR";
            } else if (getCurrentRoute() != null && getCurrentRoute().endRouteCommand == RouteRunnerService.END_ROUTE_STOP){
                out = "ROUTE -> " + "STOP";
            } else {
                out = "ROUTE -> " + "UNKNOWN";
            }
        } else if (mode == MODE_REVERT) {
            out = "REVERTED";
        } else if (mode == MODE_CALIBRATE) {
            out = "CALIBRATING";
        } else if (mode == MODE_HEADING_LOCK) {
            out = "COMPASS LOCK";
        } else {
            out = "DISCONNECTED";
        }

        if (Mode.values.anchorPaused()) {
            out += "\nANCHOR";

            if (Mode.values.routePaused()) {
                out += "  |  ROUTE";
            }
        } else if (Mode.values.routePaused()) {
            out += "\nROUTE";
        }

        return out;
    }

    public boolean connectedToConnectionHub() {
        // Each hub type is recognised by either of two exact device names; a null or empty name
        // matches neither.
        if (deviceName != null && (deviceName.equals("PRONAV_HUB") || deviceName.equals("ProNav Hub"))) {
            return true;
        }
        return false;
    }

    public boolean connectedToIntegratedHub() {
        if (deviceName != null && (deviceName.equals("ProNav Central") || deviceName.equals("PRONAV00281"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This flag and the four below also need the motor to be connected, so bits left over from the
     * last heartbeat read as false once the mode becomes MODE_DISCONNECTED.
     */
    public boolean propIsOn(){
        return actualHeartbeat != null && actualHeartbeat.propIsOn() && Mode.values.motorIsConnected();
    }

    public boolean routePaused(){
        return actualHeartbeat != null && actualHeartbeat.routePaused() && Mode.values.motorIsConnected();
    }

    public boolean anchorPaused(){
        return actualHeartbeat != null && actualHeartbeat.anchorPaused() && Mode.values.motorIsConnected();
    }

    /**
     * True when the heartbeat reports no GPS failure, meaning the motor's own position can be
     * used.
     */
    public boolean useDeviceLocation() {
        return actualHeartbeat != null && !actualHeartbeat.gpsFailure() && Mode.values.motorIsConnected();
    }

    public boolean calibrateRecommended() {
        // This is true when the heartbeat's calRecommend flag is set.
        return actualHeartbeat != null && actualHeartbeat.calRecommend() && Mode.values.motorIsConnected();
    }

    /**
     * Uses the phone's position when the motor is disconnected, and returns null if no phone
     * heartbeat has arrived yet either.
     */
    public Point getCurrentLocation() {
        if (actualHeartbeat == null || !motorIsConnected())
            return (phoneHeartbeat != null) ? phoneHeartbeat.location : null;
        else
            return actualHeartbeat.location;
    }

    public int getActualHeartbeatRequestNumber() {
        if(actualHeartbeat == null) return 0;
        return actualHeartbeat.requestNumber;
    }

    public float getCurrentHeading() {
        if(actualHeartbeat == null) return 0;
        return actualHeartbeat.heading;
    }

    public double getCurrentSpeed() {
        if(actualHeartbeat == null) return 0;
        return actualHeartbeat.speed;
    }

    /**
     * Below a speed of 1.5 (same units as getCurrentSpeed) the reported GPS heading is ignored and
     * the movement-derived heading is returned instead. The first call also seeds the reference
     * point for that derivation.
     */
    public int getCurrentGPSHeading() {
        if(actualHeartbeat == null) return -1;
        if (lastSavedLocationForGPSHeading == null) {
            lastSavedLocationForGPSHeading = new Point(actualHeartbeat.location.lat, actualHeartbeat.location.lng);
        }
        if (getCurrentSpeed() < 1.5)
            return interpretedGPSHeading;
        return actualHeartbeat.gpsHeading;
    }

    public boolean isSpeedMode() {
        if (actualHeartbeat == null) return false;

        return actualHeartbeat.statusBits[0];
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Maps firmware version ids to their names. The last entry is the latest version.
     */
    private void initializeFirmwareVersionTable() {
        versionTable = new LinkedHashMap<>();

        // The 1.x ids run downward as the version rises, from 65253 for 1.2.0 to 65242 for 1.4.1,
        // while the 2.x ids below run upward.
        versionTable.put(-1, "1.0");

        versionTable.put(65253, "1.2.0");
        versionTable.put(65251, "1.2.1");

        versionTable.put(65249, "1.3.0");

        versionTable.put(65243, "1.4.0");
        versionTable.put(65242, "1.4.1");

        versionTable.put(1, "2.1.0");
        versionTable.put(2, "2.2.1");
        versionTable.put(12, "2.2.12");
        versionTable.put(21, "2.2.21");
        versionTable.put(24, "2.2.24");
        versionTable.put(31, "2.2.31");
        // This final put is the entry getLatestVersion returns, so a newer firmware must be added
        // after it.
        versionTable.put(34, "2.2.34");
    }

    /**
     * Only one release has an entry, so lookups for any other app version return null.
     */
    private void initializeAppReleaseBTVersionTable() {
        appReleaseBTVersionTable = new LinkedHashMap<>();

        // Map the app release version to the connection hub firmware name.
        appReleaseBTVersionTable.put("3.4.6", "pronav_conn_hub_firmware_v0_0_6");
    }


    /**
     * @param versionId - firmware version id
     * @return boolean just if this is the latest version
     */
    public boolean isLatestVersion(Integer versionId) {
        // This only holds when the latest id in the table is below 65242. With 34 as the latest,
        // ids 34 through 65241 count as latest, and the 1.x ids (65242 and up) do not.
        return versionId >= getLatestVersion() && versionId < 65242;
    }

    /**
     * @return - true if the user connected with any deprecated firmware version
     *         - see #initializeFirmwareVersionTable to trace back versions
     */
    public boolean isDeprecatedFirmware() {
        // Matches exactly the five 1.2.0 to 1.4.1 ids; -1 (no report, or "1.0") and all 2.x ids
        // are not deprecated.
        switch (getFirmwareVersion()) {
            // (1.4.1, 1.4.0, 1.3.0, 1.2.1, 1.2.0)
            case 65242:
            case 65243:
            case 65249:
            case 65251:
            case 65253:
                return true;
            default:
                return false;
        }
    }

    public boolean needsHubUpgrade() {
        // With the table as built, the latest id is 34, so this is true whenever the device name
        // matches the integrated hub.
        return connectedToIntegratedHub() && getLatestVersion() == 34;
    }

    /**
     * @return The latest version_id in the LinkedHashMap of FW Versions
     */
    public int getLatestVersion() {
        if (versionTable == null) {
            initializeFirmwareVersionTable();
        }

        Integer latest = -1;
        // Walks the whole key set and keeps the last key, which in a LinkedHashMap is the last one
        // inserted; -1 stays only if the table is empty.
        for (Integer version : versionTable.keySet()) { latest = version; }

        // Logs on every call, and isLatestVersion and getLatestVersionName both call this.
        PnaDebug.log_d("debug message", "Latest version: " + latest);

        return latest;
    }

    public String getAppReleaseBTVersionStringName(String version_name){
        if(appReleaseBTVersionTable == null)
            initializeAppReleaseBTVersionTable();
        // Returns null when the release name has no entry.
        return appReleaseBTVersionTable.get(version_name);
    }


    /**
     * @param ver_key
     * @return The name of the version by the Integer key (ver_key)
     */
    public String getVersionStringName(int ver_key) {
        if (versionTable == null) {
            initializeFirmwareVersionTable();
        }

        // Returns null for any id not in the table, for example 3.
        return versionTable.get(ver_key);
    }

    /**
     * @return The name of the latest firmware version
     */
    public String getLatestVersionName() {
        if (versionTable == null) {
            initializeFirmwareVersionTable();
        }

        // With the table as built, this resolves id 34 to "2.2.34".
        return getVersionStringName(getLatestVersion());
    }

    public boolean nonMajorUpgrade() {
        return false;
    }

    public byte getThrustSetpoint() {
        // The int setpoint is narrowed to a byte, so values above 127 wrap, for example 200
        // becomes -56.
        return (byte)(actualHeartbeat != null ? actualHeartbeat.thrustSetpoint : 0);
    }

    public double getSpeedSetpoint(){
        // The setpoint is stored in tenths, so 35 is returned as 3.5.
        return (actualHeartbeat != null ? (actualHeartbeat.speedSetpoint) : 0) / 10F;
    }

    public byte getRawSpeedSetpoint(){
        return (byte)(actualHeartbeat != null ? (actualHeartbeat.speedSetpoint) : 0);
    }

    private Point vectorThroughPoint;

    public Point getVectorThroughPoint() {
        return vectorThroughPoint;
    }

    public void setVectorThroughPoint(Point vectorThroughPoint) {
        this.vectorThroughPoint = vectorThroughPoint;
    }

    private Point vectorStartPoint;

    public Point getVectorStartPoint() {
        return vectorStartPoint;
    }

    public void setVectorStartPoint(Point vectorStartPoint) {
        this.vectorStartPoint = vectorStartPoint;
    }

    private double vectorHeading;

    public double getVectorHeading() {
        return vectorHeading;
    }

    public void setVectorHeading(double vectorHeading) {
        this.vectorHeading = vectorHeading;
    }

    /**
     * Switches to vector mode and fixes the line to follow. It starts at a copy of the current
     * position, so later changes to the caller's Point do not move it.
     */
    public void setModeVector(Point currentLocation, double correctedHeading) {
        setCurrentMode(Values.MODE_VECTOR);

        setVectorHeading(correctedHeading);

        setVectorStartPoint(new Point(currentLocation.getLat(), currentLocation.getLng()));

        // Calculate the point a virtual mile away in the vector heading direction
        setVectorThroughPoint(Calculations.calculateLatLngFromDistanceAndHeading(currentLocation.getLat(), currentLocation.getLng(),
                1600.0, (float) correctedHeading));
    }

    private AnchorPoint currentAnchorPoint;

    public AnchorPoint getCurrentAnchorPoint() {
        return currentAnchorPoint;
    }

    public void setCurrentAnchorPoint(AnchorPoint currentAnchorPoint) {
        this.currentAnchorPoint = currentAnchorPoint;
    }

    /**
     * Switches to anchor mode with the anchor at a new AnchorPoint built from the current
     * coordinates.
     */
    public void setModeAnchor(Point currentLocation) {
        setCurrentMode(Values.MODE_ANCHOR);
        setCurrentAnchorPoint(new AnchorPoint(currentLocation.getLat(), currentLocation.getLng()));
    }

    private Route currentRoute;

    public Route getCurrentRoute() {
        return currentRoute;
    }

    public void setCurrentRoute(Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    public void setModeManual() {
        setCurrentMode(Values.MODE_MANUAL);
    }

    /////////////////////////////////////////////////////////////////////////

    public void setValuesFromActualHeartbeatOne(final byte mode, final Point location, float heading, byte speedByte, final byte connectionId, final int requestNumber) {
        // Seeds the reference point on the first heartbeat, so the first distance check below
        // measures from that first fix.
        if (lastSavedLocationForGPSHeading == null) {
            lastSavedLocationForGPSHeading = new Point(location.lat, location.lng);
        }
        // Derive a heading from movement once the boat has moved more than 3 meters
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SphericalUtil.computeDistanceBetween(lastSavedLocationForGPSHeading.getLocation(), location.getLocation()) > 3) {
                    interpretedGPSHeading = (int) SphericalUtil.computeHeading(lastSavedLocationForGPSHeading.getLocation(), location.getLocation());
                    lastSavedLocationForGPSHeading = new Point(location.lat, location.lng);
                }
            }
        }).start();

        // The byte goes straight into currentMode without setCurrentMode, so an unlisted value
        // such as 7 is kept as is and motorIsConnected reports true for it.
        this.currentMode = mode;

        actualHeartbeat.mode = mode;
        actualHeartbeat.location = location;
        actualHeartbeat.heading = heading;
        actualHeartbeat.speed = parseSpeed(speedByte);
        actualHeartbeat.connectionId = connectionId;
        actualHeartbeat.requestNumber = requestNumber;
    }

    /**
     * Second half of the actual heartbeat. The status byte is expanded into the boolean array that
     * isSpeedMode reads at index 0 and that sendBroadcast sends as motorState. The GPS heading is
     * truncated, so 271.9 becomes 271.
     */
    public void setValuesFromActualHeartbeatTwo(byte thrust, byte statusBits, int thrustSetpoint, int speedSetpoint, int gpsSats, int hdop, float gpsHeading, boolean marksAvailable) {
        actualHeartbeat.thrust = thrust;
        actualHeartbeat.statusBits = ByteOps.byteToBooleanArray(statusBits);
        actualHeartbeat.thrustSetpoint = thrustSetpoint;
        actualHeartbeat.speedSetpoint = speedSetpoint;
        actualHeartbeat.gpsSats = gpsSats;
        actualHeartbeat.hdop = hdop;
        actualHeartbeat.gpsHeading = (int) gpsHeading;
        actualHeartbeat.marksAvailable = marksAvailable;
    }

    public void setValuesFromCommandedHeartbeat(Point commandedLocation, float commandedHeading, int requestNumber) {
        // Replaces the whole object; from the first call on, commandedHeartbeatReady returns true.
        commandedHeartbeat = new CommandedHeartbeat(commandedLocation, commandedHeading, requestNumber);
    }

    public void setValuesFromPhoneHeartbeat(Point phoneLocation, float phoneHeading, double phoneSpeed) {
        phoneHeartbeat = new PhoneHeartbeat(phoneLocation, phoneHeading, phoneSpeed);
    }

    public void setValuesFromAuxiliaryHeartbeat(int fw, int hw, int gpsHDOP, int gpsNumSats, int compassRating) {
        auxiliaryHeartbeat = new AuxiliaryHeartbeat(fw, hw, gpsHDOP, gpsNumSats, compassRating);
    }

    /**
     * Records only the firmware id; the hardware, HDOP, satellite and compass fields become zero.
     */
    public void setFirmwareVersion(int fw_ver) {
        auxiliaryHeartbeat = new AuxiliaryHeartbeat(fw_ver, 0,0,0,0);
    }

    /**
     * Masking with 0xFF reads the byte as unsigned 0 to 255 tenths. For example, byte -56 gives
     * 200, which is 20.0, then goes through the shared running average and is rounded to one
     * decimal place.
     */
    private double parseSpeed(byte speed) {
        return ProNavOperations.round(Filters.runningAverageFilter((speed & 0xFF) / 10D), 1);
    }

    ///////////////////////////////////////// BROADCAST ////////////////////////////////////////////

    public static final String DISCONNECT_HEARTBEAT = "pronav.disconnected.heartbeat";
    public static final String ACTUAL_HEARTBEAT = "pronav.actual.heartbeat";
    public static final String COMMANDED_HEARTBEAT = "pronav.commanded.heartbeat";
    public static final String PHONE_HEARTBEAT = "pronav.phone.heartbeat";
    public static final String TRACK_HEARTBEAT = "pronav.trackadded.heartbeat";
    public static final String AUXILIARY_HEARTBEAT = "pronav.auxiliary.heartbeat";
    public static final String MARK_HEARTBEAT = "pronav.mark.heartbeat";
    public static final String CONNECTION_HUB_HEARTBEAT = "pronav.disconnected.hub_heartbeat";
    public static final String ROUTE_HEARTBEAT = "pronav.route.heartbeat";
    public static final String ROUTE_POINT_REQUEST_HEARTBEAT = "pronav.routepointrequest.heartbeat";

    /**
     * Builds an Intent from the stored heartbeat for the given action. Any exception, such as a
     * null heartbeat or location before the first message, or a null action in the string switch,
     * is printed and that broadcast is skipped.
     */
    public void sendBroadcast(Context context, String action) {

        try{
            switch (action){
                case CONNECTION_HUB_HEARTBEAT: {
                    // The hub heartbeat carries no extras; receivers only learn that it arrived.
                    context.sendBroadcast(new Intent(action));
                    break;
                }
                case ACTUAL_HEARTBEAT:
                    // Reads every field set by both actual heartbeat setters, so it should follow
                    // a call to each; before the first setValuesFromActualHeartbeatOne the null
                    // location throws and nothing is sent.
                    final Intent intent = new Intent(action);
                    intent.putExtra("mode", actualHeartbeat.mode);
                    intent.putExtra("lat", actualHeartbeat.location.getLat());
                    intent.putExtra("lng", actualHeartbeat.location.getLng());
                    intent.putExtra("heading", actualHeartbeat.heading);
                    intent.putExtra("speed", actualHeartbeat.speed);
                    intent.putExtra("thrust", actualHeartbeat.thrust);
                    intent.putExtra("motorState", actualHeartbeat.statusBits);
                    intent.putExtra("speedSetpoint", actualHeartbeat.speedSetpoint);
                    intent.putExtra("thrustSetpoint", actualHeartbeat.thrustSetpoint);
                    intent.putExtra("gps_sats", actualHeartbeat.gpsSats);
                    intent.putExtra("hdop", actualHeartbeat.hdop);
                    intent.putExtra("gpsHeading", actualHeartbeat.gpsHeading);
                    intent.putExtra("marksAvailable", actualHeartbeat.marksAvailable);
                    context.sendBroadcast(intent);
                    break;

                case COMMANDED_HEARTBEAT: {
                    final Intent cIntent = new Intent(action);
                    cIntent.putExtra("lat", commandedHeartbeat.location.getLat());
                    cIntent.putExtra("lng", commandedHeartbeat.location.getLng());
                    cIntent.putExtra("heading", commandedHeartbeat.heading);
                    // The request number is narrowed to a short, so 70000 goes out as 4464.
                    cIntent.putExtra("ptNum", (short) commandedHeartbeat.requestNumber);
                    context.sendBroadcast(cIntent);
                    break;
                }

                case PHONE_HEARTBEAT: {
                    final Intent phoneIntent = new Intent(action);
                    phoneIntent.setAction(PHONE_HEARTBEAT);
                    phoneIntent.putExtra("lat", phoneHeartbeat.location.getLat());
                    phoneIntent.putExtra("lng", phoneHeartbeat.location.getLng());
                    phoneIntent.putExtra("heading", phoneHeartbeat.heading);
                    phoneIntent.putExtra("speed", phoneHeartbeat.speed);
                    context.sendBroadcast(phoneIntent);
                    break;
                }

                case AUXILIARY_HEARTBEAT: {
                    final Intent auxiliaryIntent = new Intent(action);
                    auxiliaryIntent.setAction(Values.AUXILIARY_HEARTBEAT);
                    auxiliaryIntent.putExtra("firmwareVersion", auxiliaryHeartbeat.fwVersion);
                    auxiliaryIntent.putExtra("hardwareVersion", auxiliaryHeartbeat.hwVersion);
                    auxiliaryIntent.putExtra("gpsHDOP", auxiliaryHeartbeat.gpsHDOP);
                    auxiliaryIntent.putExtra("gpsNumSats", auxiliaryHeartbeat.gpsNumSats);
                    auxiliaryIntent.putExtra("compassRating", auxiliaryHeartbeat.compassRating);
                    context.sendBroadcast(auxiliaryIntent);
                    break;
                }


                case TRACK_HEARTBEAT: {
                    final Intent trackIntent = new Intent(action);
                    trackIntent.setAction(TRACK_HEARTBEAT);

                    // Sends only the actual heartbeat's position for the track.
                    trackIntent.putExtra("lat", actualHeartbeat.location.lat);
                    trackIntent.putExtra("lng", actualHeartbeat.location.lng);
                    context.sendBroadcast(trackIntent);
                    break;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Check this before getCommandedHeading or getCommandedLocation, which throw
     * NullPointerException while no commanded heartbeat has been stored.
     */
    public boolean commandedHeartbeatReady() {
        return commandedHeartbeat != null;
    }

    public double getCommandedHeading() {
        return commandedHeartbeat.heading;
    }

    public Point getCommandedLocation() {
        return commandedHeartbeat.location;
    }
}
