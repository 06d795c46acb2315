/*
 * Holds the tuning values the app keeps for the motor controller: anchor, line (vector) and speed
 * gains, plus an auxiliary group of timeouts and flags. Each group can be reset to defaults,
 * filled from values read back from the device, and recognised as a named preset mode.
 * sendSettingsToDevice writes the groups as four 16-byte packets with 100 ms gaps. The private set
 * flags record which groups have been filled through the setters, so allConfigValuesSet can tell
 * when a full read-back is done.
 */
package com.torratix.pronavangler.settings;

import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.z_debug.PnaDebug;

public class TweakerSettings {
    // Contains all of the settings that can be stored on the microcontroller
    //Enums
    public enum AnchorMode {
        KAYAK,
        SMALL_BOAT,
        LARGE_BOAT,
        ADVANCED,
    }

    public enum LineMode {
        CASTING,
        SLOW_TROLL,
        FAST_TROLL,
        ADVANCED
    }
    //Anchor
    public int anchor_integrator_p;
    public int anchor_i;
    public int anchor_d;
    public int anchor_dt;
    public int anchor_dt_alpha;
    public int anchor_max_dist_p;

    //Speed
    public int speed_p;
    public int speed_i;
    public int speed_d;

    //Vector
    public int vector_p;
    public int vector_i;
    public int vector_d;
    public int vector_dt;
    public int vector_dt_alpha;
    public int vector_deadband;

    //Misc
    public int gps_compass_timeout;
    public int gps_hdop;
    public int lower_compass_preventer_threshold;

    //Booleans are sent as one byte with these bit locations
    //0: invert motor commands
    public boolean installed_backwards;
    //1: fp_speed_control
    public boolean fp_speed_control;
    //2: demo mode
    public boolean demo_mode;
    //3: Use lower compass
    public boolean use_lower_compass;
    //4: Ignore lower pedal
    public boolean ignore_lower_pedal;
    //5: Ignore bad compass readings
    public boolean ignore_bad_compass;
    //7: Lower compass spin preventer enabled
    public boolean lower_compass_spin_preventer;

    //6: Allows us to turn off spin preventer
    public boolean timed_spin_preventer;

    //Keep track of the settings we know about
    private boolean anchor_set;
    /**
     * Each flag becomes true only in its matching set*Settings method and false only in reset; the
     * *ToDefaults methods leave them unchanged.
     */
    private boolean vector_set;
    private boolean speed_set;
    private boolean aux_set;

    /**
     * The constructor's anchor and vector values differ from setAnchorToDefaults and
     * setVectorToDefaults. For example, anchor_max_dist_p 40 and vector_p 60 here match none of
     * the presets.
     */
    public TweakerSettings() {
        //Defaults
        //Anchor
        anchor_integrator_p = 10;
        anchor_i = 60;
        anchor_d = 0;
        anchor_dt = 50;
        anchor_dt_alpha = 3;
        anchor_max_dist_p = 40;

        //Speed
        speed_p = 255;
        speed_i = 90;
        speed_d = 1;

        //Vector
        vector_p = 60;
        vector_i = 80;
        vector_d = 10;
        vector_dt = 20;
        vector_dt_alpha = 10;
        vector_deadband = 0;

        //Aux
        gps_compass_timeout = 5;
        gps_hdop = 10;
        lower_compass_preventer_threshold = 27;
        installed_backwards = false;
        demo_mode = false;
        use_lower_compass = false;
        ignore_lower_pedal = false;
        fp_speed_control = false;
        ignore_bad_compass = false;
        lower_compass_spin_preventer = false;
        timed_spin_preventer = true;
    }

    /**
     * Matches the six anchor values against three presets; anything else gives ADVANCED when
     * advanced is true, otherwise null. For example, after setAnchorToDefaults (max distance 20, i
     * 60) this returns SMALL_BOAT, while the constructor's max distance of 40 matches no preset.
     */
    public AnchorMode getAnchorMode(boolean advanced) {
        if (anchor_integrator_p == 10 && anchor_i == 60 && anchor_d == 0 && anchor_dt == 50 && anchor_dt_alpha == 3 && anchor_max_dist_p == 30)
            return AnchorMode.KAYAK;
        else if (anchor_integrator_p == 10 && anchor_i == 60 && anchor_d == 0 && anchor_dt == 50 && anchor_dt_alpha == 3 && anchor_max_dist_p == 20)
            return AnchorMode.SMALL_BOAT;
        else if (anchor_integrator_p == 10 && anchor_i == 70 && anchor_d == 0 && anchor_dt == 50 && anchor_dt_alpha == 3 && anchor_max_dist_p == 20)
            return AnchorMode.LARGE_BOAT;
        else {
            if (advanced) return AnchorMode.ADVANCED;
            else return null;
        }
    }

    /**
     * Works like getAnchorMode over the six vector values. setVectorToDefaults (p 40, i 55) yields
     * SLOW_TROLL, while the constructor's p 60 and i 80 yield ADVANCED or null.
     */
    public LineMode getLineMode(boolean advanced) {
        if (vector_p == 30 && vector_i == 55 && vector_d == 10 && vector_dt == 20 && vector_dt_alpha == 10 && vector_deadband == 0)
            return LineMode.CASTING;
        else if (vector_p == 40 && vector_i == 55 && vector_d == 10 && vector_dt == 20 && vector_dt_alpha == 10 && vector_deadband == 0)
            return LineMode.SLOW_TROLL;
        else if (vector_p == 50 && vector_i == 65 && vector_d == 10 && vector_dt == 20 && vector_dt_alpha == 10 && vector_deadband == 0)
            return LineMode.FAST_TROLL;
        else {
            if (advanced) return LineMode.ADVANCED;
            else return null;
        }
    }

    public void setAllToDefaults() {
        setAnchorToDefaults();
        setVectorToDefaults();
        setSpeedToDefaults();
        setAuxToDefaults();
    }

    public void setAnchorToDefaults() {
        //Anchor
        anchor_integrator_p = 10;
        anchor_i = 60;
        anchor_d = 0;
        anchor_dt = 50;
        anchor_dt_alpha = 3;
        anchor_max_dist_p = 20;
    }

    public void setVectorToDefaults() {
        //Vector
        vector_p = 40;
        vector_i = 55;
        vector_d = 10;
        vector_dt = 20;
        vector_dt_alpha = 10;
        vector_deadband = 0;
    }

    public void setAuxToDefaults() {
        gps_compass_timeout = 5;
        gps_hdop = 10;
        lower_compass_preventer_threshold = 27;
        installed_backwards = false;
        demo_mode = false;
        use_lower_compass = false;
        ignore_lower_pedal = false;
        fp_speed_control = false;
        ignore_bad_compass = false;
        lower_compass_spin_preventer = false;
        timed_spin_preventer = true;
    }

    public void setSpeedToDefaults() {
        //Speed
        speed_p = 255;
        speed_i = 90;
        speed_d = 1;
    }

    /**
     * Blocks the calling thread for about 400 ms because of the sleeps, so it should not run on
     * the UI thread. When no motor is connected, nothing is sent.
     */
    public void sendSettingsToDevice(BluetoothLowEnergy btLE) throws InterruptedException {
        //Only set values if there is a motor connected.
        if (Mode.values.motorIsConnected()) {
            PnaDebug.log_d("Sending anchor", anchor_max_dist_p + " " + anchor_i);
            // Each packet is 16 bytes: a leading group code (80 anchor, 81 vector, 82 speed, 84
            // aux), then the values cast to byte. Only the low 8 bits survive, so 255 is sent as
            // 0xFF and 300 would arrive as 44.
            btLE.sendByteArrayToDevice(new byte[]{80,(byte)anchor_integrator_p,(byte)anchor_i, (byte)anchor_d, (byte)anchor_dt, (byte)anchor_dt_alpha, (byte)anchor_max_dist_p, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            Thread.sleep(100);
            btLE.sendByteArrayToDevice(new byte[]{81,(byte)vector_p,(byte)vector_i, (byte)vector_d, (byte)vector_dt, (byte)vector_dt_alpha, (byte)vector_deadband, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            Thread.sleep(100);
            btLE.sendByteArrayToDevice(new byte[]{82,(byte)speed_p,(byte)speed_i, (byte)speed_d, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            Thread.sleep(100);
            // In the aux packet, the flag byte comes first and a zero byte follows it, before the
            // timeout, HDOP and threshold values.
            btLE.sendByteArrayToDevice(new byte[]{84, buildAuxByte1(),0x00,(byte)gps_compass_timeout,(byte)gps_hdop, (byte)lower_compass_preventer_threshold, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            Thread.sleep(100);
        }
    }

    /**
     * Each flag adds a distinct power of two, so the sum equals a bitwise OR. The defaults give 64
     * (0x40, timed_spin_preventer only). All flags set gives 255, which the narrowing += stores as
     * byte -1 with the same bit pattern 0xFF.
     */
    private byte buildAuxByte1() {
        byte auxByte = 0x00;

        if (installed_backwards) auxByte += 1;
        if (fp_speed_control) auxByte += 2;
        if (demo_mode) auxByte += 4;
        if (use_lower_compass) auxByte += 8;
        if (ignore_lower_pedal) auxByte += 16;
        if (ignore_bad_compass) auxByte += 32;
        if (timed_spin_preventer) auxByte += 64;
        if (lower_compass_spin_preventer) auxByte += 128;

        return auxByte;
    }

    /**
     * Marks the anchor group as received, which allConfigValuesSet counts.
     */
    public void setAnchorSettings(int ip, int i, int d, int dt, int dt_alpha, int max) {
        anchor_integrator_p = ip;
        anchor_i = i;
        anchor_d = d;
        anchor_dt = dt;
        anchor_dt_alpha = dt_alpha;
        anchor_max_dist_p = max;
        anchor_set = true;
    }

    public void setVectorSettings(int p, int i, int d, int dt, int dt_alpha, int deadband) {
        vector_p = p;
        vector_i = i;
        vector_d = d;
        vector_dt = dt;
        vector_dt_alpha = dt_alpha;
        vector_deadband = deadband;
        vector_set = true;
    }

    public void setSpeedSettings(int p, int i, int d) {
        speed_p = p;
        speed_i = i;
        speed_d = d;
        speed_set = true;
    }

    public void setAuxSettings(boolean invert, boolean speedControl, boolean demo, boolean lowerCompass, boolean ignorePedal, boolean ignoreBadCompass, boolean preventer, boolean lowerCompSpinPreventer, int timeout, int hdop, int lowerCompPreventerThresh) {
        timed_spin_preventer = preventer;
        lower_compass_spin_preventer = lowerCompSpinPreventer;
        installed_backwards = invert;
        fp_speed_control = speedControl;
        demo_mode = demo;
        use_lower_compass = lowerCompass;
        ignore_lower_pedal = ignorePedal;
        gps_compass_timeout = timeout;
        gps_hdop = hdop;
        lower_compass_preventer_threshold = lowerCompPreventerThresh;
        ignore_bad_compass = ignoreBadCompass;
        aux_set = true;
    }

    /**
     * Restores every value and clears all four set flags, so allConfigValuesSet is false until the
     * groups are filled again.
     */
    public void reset() {
        setAllToDefaults();
        vector_set = false;
        speed_set = false;
        anchor_set = false;
        aux_set = false;
    }

    public boolean allConfigValuesSet() {
        // The aux group is required only when the firmware version is 17 or higher. For example,
        // with version 16, anchor, vector and speed alone are enough.
        return (anchor_set && vector_set && speed_set && (aux_set || Mode.values.getFirmwareVersion() < 17));
    }
}
