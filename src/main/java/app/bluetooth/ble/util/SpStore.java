package app.bluetooth.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the address of the last connected device in SharedPreferences, the reconnect target.
 */
public class SpStore {
    private static final String PREFS_NAME = "ble_device";
    private static final String KEY_LAST_MAC = "last_mac";

    private SharedPreferences prefs;

    public SpStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved address, or null when none was saved or it was cleared by saving "".
     */
    public String getLastMac() {
        String mac = prefs.getString(KEY_LAST_MAC, null);
        if (mac == null || mac.length() == 0)
            return null;
        return mac;
    }

    public void save(String mac) {
        prefs.edit().putString(KEY_LAST_MAC, mac).commit();
    }
}
