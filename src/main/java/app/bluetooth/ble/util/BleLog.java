package app.bluetooth.ble.util;

import android.util.Log;

/**
 * Logging for the Bluetooth library. d, debug and log write at debug level, i and info at info
 * level, all through android.util.Log. toHexString and formatBytes turn bytes into hex text.
 */
public class BleLog {
    private static final String TAG = "BleLog";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Two hex digits per byte, no separator: {0x5A, 0x42} gives "5A42".
     */
    public static String toHexString(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, separated by spaces: {0x5A, 0x42} gives "5A 42".
     */
    public static String formatBytes(byte[] data) {
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
