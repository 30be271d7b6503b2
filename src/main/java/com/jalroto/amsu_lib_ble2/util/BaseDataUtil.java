package com.jalroto.amsu_lib_ble2.util;

import java.nio.charset.Charset;

/**
 * 数据转换: hex text and little-endian byte fields of the device protocol.
 */
public class BaseDataUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** One byte as two hex characters, e.g. 30 -> "1E". */
    public static String toHexInt(int value) {
        int b = value & 0xFF;
        return "" + HEX[b >> 4] + HEX[b & 0x0F];
    }

    /** Length byte as two hex characters. */
    public static String lengthToInt(int length) {
        return toHexInt(length);
    }

    /** int, low byte first. */
    public static byte[] intToBytesLittle(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Year as two bytes, low byte first: 2026 -> EA 07. */
    public static byte[] intToBytesYear(int year) {
        return new byte[]{(byte) year, (byte) (year >> 8)};
    }

    /** Month, day, hour, minute or second as one byte. */
    public static byte[] intToBytesMonth(int value) {
        return new byte[]{(byte) value};
    }

    /** Text as hex, two characters per UTF-8 byte. */
    public static String convertStringToHex(String str) {
        if (str == null) {
            return "";
        }
        byte[] bytes = str.getBytes(UTF8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Hex without spaces to text, e.g. "5630" -> "V0". */
    public static String convertHexToString(String hex) {
        if (hex == null) {
            return "";
        }
        hex = hex.trim();
        int n = hex.length() / 2;
        byte[] bytes = new byte[n];
        int len = 0;
        for (int i = 0; i < n; i++) {
            byte b = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            if (b == 0) {
                break;
            }
            bytes[len++] = b;
        }
        return new String(bytes, 0, len, UTF8);
    }

    /** Space separated hex to text, e.g. "56 30 2E 34" -> "V0.4". */
    public static String convertHexToString2(String spacedHex) {
        if (spacedHex == null) {
            return "";
        }
        return convertHexToString(spacedHex.replace(" ", ""));
    }

    /** The first two bytes, low byte first. */
    public static short bytesToShort(byte[] b) {
        return (short) ((b[0] & 0xFF) | (b[1] << 8));
    }

    /** The first four bytes as an int, low byte first. */
    public static int bytesToIntLittle(byte[] b) {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    /** One ECG sample from its low and high byte. */
    public static short getShortByTwoBytes(byte low, byte high) {
        return (short) ((low & 0xFF) | (high << 8));
    }
}
