package com.torratix.pronavangler.communication;

/**
 * UUIDs of the unit's serial characteristic and of the notification descriptor.
 */
public class GattAttributes {
    /**
     * Both use the Bluetooth base UUID; only the 16-bit part differs.
     */
    public static String HM_RX_TX = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
