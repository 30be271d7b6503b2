package com.ble.api;

/**
 * Stand-in for the vendor BLE SDK's com.ble.api.DataUtil (not served by any registry): hex text
 * to bytes and back, as the SDK's callers use it.
 */
public class DataUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, bytes separated by one space ("41 37 2B"); "" for null or empty. */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex text (spaces allowed) to bytes; an odd count of digits reads as if led by a 0 ("1" is
     * 0x01). Null for null or empty text.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.replace(" ", "");
        if (hex.length() == 0) {
            return null;
        }
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
