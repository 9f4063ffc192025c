package app.bluetooth.ble;

/**
 * What BleDeviceManager reports to its single listener: list changes, adapter on/off and
 * discovery start/finish.
 */
public interface BleManagerListener {

    public void onScannedDeviceAdded(BleDevice device);

    public void onScannedDeviceTaken(BleDevice device);

    public void onBoundDeviceAdded(BleDevice device);

    public void onBoundDeviceRemoved(BleDevice device);

    public void onBonded(String address);

    public void onBluetoothOn();

    public void onBluetoothOff();

    public void onDiscoveryStarted();

    public void onDiscoveryFinished();

    public void onScanModeChanged();
}
