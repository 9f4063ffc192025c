package app.bluetooth.ble;

/**
 * Connection events of one BleDevice, delivered on the main thread.
 */
public interface BleConnectListener {

    /**
     * The link is up (BLE: GATT connected, services not yet checked; classic: socket connected).
     */
    public void onBleConnect(BleDevice device);

    /**
     * A BLE link that was up went down, asked for or not.
     */
    public void onBleDisconnect(BleDevice device);

    /**
     * 0 idle, 1 and 2 connecting, 3 connected, 4 connect failed, 5 connection lost, 7 unsupported.
     */
    public void onConnectStateChange(BleDevice device, int state);
}
