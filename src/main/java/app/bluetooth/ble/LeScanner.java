/*
 * Keeps one process-wide LE scanner that starts and stops scans through the default
 * BluetoothAdapter. It remembers the adapter and callback of the scan it actually started, so
 * stopScan stops exactly that scan even after setCallback has changed the default. Every method
 * that reads or changes state is synchronized on the single instance, so start, stop and state
 * reads do not interleave.
 */
package app.bluetooth.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;

/**
 * Runs one LE scan at a time over BluetoothAdapter.startLeScan. getState() is 6 while a scan
 * runs and 0 otherwise. setCallback only sets the callback the next startScan(null) uses; the
 * running scan keeps its own callback, which stopScan stops.
 */
@TargetApi(18)
@SuppressWarnings("deprecation")
public class LeScanner {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 6;

    /**
     * Created lazily by getInstance under the class lock and never replaced.
     */
    private static LeScanner instance;

    private BluetoothAdapter.LeScanCallback callback;
    /**
     * Both set only when startLeScan succeeds and cleared by stopScan; both null means no scan of
     * ours runs.
     */
    private BluetoothAdapter.LeScanCallback runningCallback;
    private BluetoothAdapter runningAdapter;
    private int state = STATE_IDLE;

    private LeScanner() {
    }

    public static synchronized LeScanner getInstance() {
        if (instance == null)
            instance = new LeScanner();
        return instance;
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public synchronized void setCallback(BluetoothAdapter.LeScanCallback callback) {
        this.callback = callback;
    }

    public synchronized void startScan(BluetoothAdapter.LeScanCallback callback) {
        // A null argument falls back to the default from setCallback.
        if (callback == null)
            callback = this.callback;
        // With no callback, or no adapter, or the adapter off, it returns at once and leaves any
        // running scan and the state untouched.
        if (callback == null || !isAvailable())
            return;
        // A running scan is stopped first, so a restart with another callback replaces it instead
        // of adding a second one.
        if (runningCallback != null)
            stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // If startLeScan returns false, the state stays 0 and nothing is remembered; any earlier
        // scan was already stopped above.
        if (adapter.startLeScan(callback)) {
            runningCallback = callback;
            runningAdapter = adapter;
            state = STATE_SCANNING;
        }
    }

    public synchronized void stopScan() {
        // When nothing runs, it only resets the fields to idle.
        if (runningCallback != null && runningAdapter != null) {
            runningAdapter.stopLeScan(runningCallback);
        }
        runningCallback = null;
        runningAdapter = null;
        state = STATE_IDLE;
    }
}
