/*
 * Builds control packets for the connected motor unit and sends them through the application's
 * BluetoothLowEnergy instance. Every public sender first checks that init has stored the
 * MainActivity and that btLE exists, and it sends nothing unless Mode.values reports a connected
 * motor or hub. Commands that need a speed open a SpeedControlDialog, and the chosen setpoint is
 * sent from the dialog's callback. Coordinate packets are 16 bytes long: a fixed leading byte,
 * mode and setpoint bytes, then latitude and longitude as little-endian IEEE float bits, followed
 * by command-specific trailing fields.
 */
package com.torratix.pronavangler.communication;

import com.google.android.gms.maps.model.LatLng;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.dialog.general.SpeedControlDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.ArrayUtils;

public final class Command {
    /**
     * Command codes select a case in sendCommandToDevice; they are app-side identifiers and are
     * not copied into the packets.
     */
    public static final int CMD_LEFT = 0;
    public static final int CMD_RIGHT = 1;
    public static final int CMD_POWER_TOGGLE = 2;
    public static final int CMD_THRUST_UP = 3;
    public static final int CMD_THRUST_DOWN = 4;
    public static final int CMD_ANCHOR_TOGGLE = 5;
    public static final int CMD_VECTOR_TOGGLE = 6;
    public static final int CMD_CALIBRATE = 7;
    public static final int CMD_REVERT = 8;
    public static final int CMD_VECTOR_ON_SPEED_DIALOG = 9;
    public static final int CMD_HEADING_LOCK_ON_SPEED_DIALOG = 10;
    public static final int CMD_HEADING_LOCK_TOGGLE = 11;
    public static final int CMD_ANCHOR_HERE = 12;
    public static final int CMD_QUERY_AUX = 13;
    public static final int CMD_VECTOR_ON = 14;
    public static final int CMD_HEADING_LOCK_ON = 15;
    public static final int CMD_STOP = 16;
    public static final int CMD_QUERY_CONFIG = 17;
    public static final int CMD_QUERY_DEVICE = 18;
    public static final int CMD_QUERY_REMOTE = 19;
    public static final int CMD_ERASE_DEVICE = 20;
    public static final int CMD_ERASE_REMOTE = 21;
    public static final int CMD_RESET_COMPASS = 22;
    public static final int CMD_RESET_UNIT = 23;
    public static final int CMD_RESET_GPS = 24;
    public static final int CMD_PLAY_PAUSE = 25;

    /**
     * Held statically so the static senders can reach both the application object and a
     * FragmentManager for dialogs; init must run before any sender is used.
     */
    private static MainActivity mainActivity = null;

    public static void init(MainActivity mainActivity) {
        Command.mainActivity = mainActivity;
    }

    /**
     * Calls getApplication first, so it throws if init has not run, and also if btLE has not been
     * created yet.
     */
    private static void checkInit() {
        if (getApplication().btLE == null) {
            throw new RuntimeException("Not Initialized");
        }
    }

    private static ProNavAngler getApplication() {
        if (mainActivity == null) {
            throw new RuntimeException("Not Initialized");
        }

        return (ProNavAngler) mainActivity.getApplication();
    }

    public static void sendCommandToDevice(int cmd) {
        checkInit();
        BluetoothLowEnergy btLE = getApplication().btLE;

        // Any command, including a query, stops a running route first. Toggle cases call back into
        // this method, and by then route mode is normally already off.
        if (Mode.values.isRouteMode()) {
            getApplication().stopRouteService();
        }

        // When no motor is connected, every command is ignored without notice, apart from the
        // route stop above.
        if (Mode.values.motorIsConnected()) {
            switch (cmd) {
                case CMD_LEFT:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_RIGHT:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_POWER_TOGGLE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_THRUST_UP:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_THRUST_DOWN:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_VECTOR_TOGGLE:
                    // Toggles pick their action from the current mode: when vector mode is active
                    // this sends CMD_STOP, otherwise it asks for a speed before turning vector
                    // mode on.
                    if (Mode.values.isVectorMode()) {
                        sendCommandToDevice(CMD_STOP);
                    } else {
                        sendCommandToDevice(CMD_VECTOR_ON_SPEED_DIALOG);
                    }
                    break;
                case CMD_CALIBRATE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_REVERT:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;

                case CMD_VECTOR_ON_SPEED_DIALOG:
                    // The dialog is given the current speed mode as its initial choice. The packet
                    // is sent only once the user sets a value, so nothing is sent if the dialog is
                    // dismissed.
                    SpeedControlDialog dialog =
                            SpeedControlDialog.newInstance(new SpeedControlDialog.OnSpeedSetCallback() {
                                @Override
                                public void onSpeedSet(int setpoint, boolean isSpeed) {
                                    // The cast to byte keeps the low 8 bits, so for example 200
                                    // goes out as 0xC8, which reads as -56 in Java.
                                    sendSimpleVectorWithSpeed((byte) setpoint, isSpeed);
                                }
                            },
                            Values.MODE_VECTOR, Mode.values.isSpeedMode(), false);
                    dialog.show(mainActivity.getFragmentManager(), "Speed Control");
                    break;
                case CMD_HEADING_LOCK_ON_SPEED_DIALOG:
                    SpeedControlDialog dialog2 =
                            SpeedControlDialog.newInstance(new SpeedControlDialog.OnSpeedSetCallback() {
                                @Override
                                public void onSpeedSet(int setpoint, boolean isSpeed) {
                                    sendSimpleHeadingLockWithSpeed((byte) setpoint, isSpeed);
                                }
                            },
                            Values.MODE_HEADING_LOCK, Mode.values.isSpeedMode(), false);
                    dialog2.show(mainActivity.getFragmentManager(), "Speed Control");
                    break;

                case CMD_HEADING_LOCK_TOGGLE:
                    // Heading lock follows the same toggle pattern as vector: stop when it is
                    // active, otherwise ask for a speed first.
                    if (Mode.values.isHeadingLockMode()) {
                        sendCommandToDevice(CMD_STOP);
                    } else {
                        sendCommandToDevice(CMD_HEADING_LOCK_ON_SPEED_DIALOG);
                    }
                    break;

                case CMD_VECTOR_ON:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_HEADING_LOCK_ON:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_STOP:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;

                case CMD_QUERY_DEVICE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_QUERY_REMOTE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_QUERY_CONFIG:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_ERASE_REMOTE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_ERASE_DEVICE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;

                case CMD_QUERY_AUX:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_ANCHOR_TOGGLE:
                    // Anchor toggle needs no dialog: when the anchor is active it stops, otherwise
                    // it anchors at the current spot.
                    if (Mode.values.isAnchorMode()) {
                        sendCommandToDevice(CMD_STOP);
                    } else {
                        sendCommandToDevice(CMD_ANCHOR_HERE);
                    }
                    break;
                case CMD_ANCHOR_HERE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;

                case CMD_PLAY_PAUSE:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_RESET_GPS:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_RESET_COMPASS:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
                case CMD_RESET_UNIT:
                    btLE.sendByteArrayToDevice(new byte[] {});
                    break;
            }
        }
    }

    public static void sendAnchorToDevice(float latitude, float longitude) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            // The float's raw IEEE bits are written in little-endian order. For example, 1.0f
            // (bits 0x3F800000) becomes bytes 00 00 80 3F.
            byte[] lat = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(latitude)).array();
            byte[] lon = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(longitude)).array();

            // Layout: four header bytes, latitude in bytes 4 to 7, longitude in bytes 8 to 11, and
            // four zero bytes of padding.
            byte[] dataArray = new byte[] {0x21, 0x00, 0x00, 100, lat[0], lat[1], lat[2], lat[3], lon[0],
                    lon[1], lon[2], lon[3], 0, 0, 0, 0};

            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void sendMarkToDevice(byte markType) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            getApplication().btLE.sendByteArrayToDevice(new byte[] {});
        }
    }

    public static void sendVectorToDevice(final LatLng location, final float bearing, final boolean askForSpeed) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            // With askForSpeed false, no dialog opens: the current thrust setpoint is reused and
            // isSpeed is sent as false.
            if (askForSpeed) {
                SpeedControlDialog dialog =
                        SpeedControlDialog.newInstance(new SpeedControlDialog.OnSpeedSetCallback() {
                                    @Override
                                    public void onSpeedSet(int setpoint, boolean isSpeed) {
                                        // The location and bearing are captured as final, so they
                                        // are sent unchanged whenever the user confirms the
                                        // dialog.
                                        sendVectorCommand(location, bearing, (byte) setpoint, isSpeed);
                                    }
                                },
                                Values.MODE_VECTOR, Mode.values.isSpeedMode(), false);
                dialog.show(mainActivity.getFragmentManager(), "Speed Control");
            } else {
                sendVectorCommand(location, bearing, Mode.values.getThrustSetpoint(), false);
            }
        }
    }

    private static void sendSimpleVectorWithSpeed(byte setpoint, boolean isSpeed) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            getApplication().btLE.sendByteArrayToDevice(new byte[] {});
        }
    }

    private static void sendSimpleHeadingLockWithSpeed(byte setpoint, boolean isSpeed) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            getApplication().btLE.sendByteArrayToDevice(new byte[] {});
        }
    }

    private static void sendVectorCommand(LatLng location, float bearing, byte setpoint, boolean isSpeed) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            // Bearing is scaled to hundredths and truncated toward zero, then stored as a
            // little-endian 16-bit value. For example, 90.5 becomes 9050 (0x235A) and goes out as
            // bytes 0x5A, 0x23. Values up to 655.35 fit; any higher bits are dropped.
            int hundredBearing = (int) (bearing * 100f);
            // LatLng stores doubles, so each coordinate is narrowed to float before encoding,
            // which keeps about seven significant digits.
            byte[] lat = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits((float) location.latitude)).array();
            byte[] lon = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits((float) location.longitude)).array();

            // Byte 2 holds one of two values depending on isSpeed, and byte 3 is the setpoint;
            // bearing occupies bytes 12 and 13.
            byte[] dataArray = new byte[] {0x22, 0x00, isSpeed ? (byte) 0x42 : (byte) 0x41, setpoint,
                    lat[0], lat[1], lat[2], lat[3], lon[0], lon[1], lon[2], lon[3],
                    (byte) (hundredBearing & 0xff), (byte) ((hundredBearing >> 8) & 0xff), 0, 0};

            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void sendStartRouteDevice(float lat, float lon, byte setpoint, boolean isSpeed, byte endCommand) {
        checkInit();
        if (Mode.values.motorIsConnected()) {
            byte[] latb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(lat)).array();
            byte[] lonb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(lon)).array();

            // Byte 2 flags speed or thrust, byte 14 carries endCommand, and bytes 12 and 13 stay
            // zero; sendRoutePointToDevice puts a point index there, so this packet stands for the
            // starting point.
            byte[] dataArray = new byte[] {0x24, 0x00, isSpeed ? (byte) 0x02 : (byte) 0x01, setpoint,
                    latb[0], latb[1], latb[2], latb[3], lonb[0], lonb[1], lonb[2], lonb[3], 0, 0, endCommand, 0};

            PnaDebug.log_d("ROUTE", System.currentTimeMillis() + "0x24: Sending Route Start Command - Point: " + 0 + " Point End Command: " + endCommand);
            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void sendRoutePointToDevice(float lat, float lon, int pointIndex, byte endCommand) {
        checkInit();
        if (Mode.values.motorIsConnected()) {
            byte[] latb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(lat)).array();
            byte[] lonb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToIntBits(lon)).array();
            // Each route point uses its own leading byte, and its index is little-endian in bytes
            // 12 and 13. For example, index 300 (0x012C) is sent as 0x2C, 0x01. Indexes above
            // 65535 lose their high bits.
            byte[] dataArray = new byte[] { 0x26, 0x00, 0x00, 0x00,
                    latb[0], latb[1], latb[2], latb[3], lonb[0], lonb[1], lonb[2], lonb[3],
                    (byte) (pointIndex & 0xff), (byte) ((pointIndex >> 8) & 0xff), endCommand, 0 };

            PnaDebug.log_d("ROUTE", System.currentTimeMillis() + "0x26: Sending route point to device - Point: " + pointIndex + " Point End Command: " + endCommand);
            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void sendThrustCommandToDevice(int setpoint, boolean isSpeed) {
        checkInit();

        if (Mode.values.motorIsConnected()) {
            // The setpoint is cast to a byte, so only its low 8 bits are sent; bytes 4 to 15 are
            // zero.
            byte[] dataArray = new byte[] { 0x23, 0x00, isSpeed ? (byte) 0x02 : (byte) 0x01, (byte) setpoint,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void setConnectionHubProNavDevice(String name) {
        checkInit();

        // Sent only when a connection hub is connected, not when only the motor is.
        if (Mode.values.connectedToConnectionHub()) {
            byte[] bb = new byte[] { };
            // The name's bytes use the platform default charset, and one zero byte is appended
            // after them as a terminator.
            byte[] dataArray = ArrayUtils.addAll(bb, name.getBytes());

            dataArray = ArrayUtils.addAll(dataArray, new byte[] { (byte) '\0' });
            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }

    public static void setConnectionHubProNavRemote(byte[] address) {
        checkInit();

        // Either hub type is accepted here, unlike setConnectionHubProNavDevice, which needs the
        // connection hub.
        if (Mode.values.connectedToConnectionHub() || Mode.values.connectedToIntegratedHub()) {
            // Reversal is done in place, so the caller's array is changed; passing the same array
            // twice sends it back in its original order.
            ArrayUtils.reverse(address);
            byte[] bb = new byte[] { };

            byte[] dataArray = ArrayUtils.addAll(bb, address);
            // Six zero bytes are appended after the address.
            dataArray = ArrayUtils.addAll(dataArray, new byte[] { 0, 0, 0, 0, 0, 0 });

            getApplication().btLE.sendByteArrayToDevice(dataArray);
        }
    }
}
