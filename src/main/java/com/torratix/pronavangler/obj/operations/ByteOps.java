package com.torratix.pronavangler.obj.operations;

/**
 * Bit and byte helpers for the BLE packets and Bluetooth addresses.
 */
public class ByteOps {

    /**
     * Splits a status byte into its 8 bits; index 0 is the lowest bit.
     */
    public static boolean[] byteToBooleanArray(byte b) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // For example 0b00010110 sets bits[1], bits[2] and bits[4]. Shifting at most 7 and
            // masking with 1 keeps the sign from mattering.
            bits[i] = ((b >> i) & 1) == 1;
        }
        return bits;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" to its 6 bytes, in the order written.
     */
    public static byte[] btStringAddressToByteAddress(String address) {
        String[] parts = address.split(":");
        // The array length is the number of colon-separated parts, not fixed at 6.
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A non-hex part throws NumberFormatException; "FF" parses to 255 and is stored as
            // (byte) -1.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * 6 bytes back to "AA:BB:CC:DD:EE:FF", the inverse of btStringAddressToByteAddress.
     */
    public static String btByteAddressToStringAddress(byte[] address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) sb.append(':');
            // The mask undoes sign extension, so -1 prints as "FF" rather than "FFFFFFFF".
            sb.append(String.format("%02X", address[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * An empty array returns true.
     */
    public static boolean allBytesEqual(byte[] bytes, byte value) {
        for (byte b : bytes) {
            if (b != value) return false;
        }
        return true;
    }
}
