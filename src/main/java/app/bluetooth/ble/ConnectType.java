package app.bluetooth.ble;

/**
 * How BleDevice connects: BLE through GATT (the default of connect()), CLASSIC through an RFCOMM
 * socket to the serial port profile.
 */
public enum ConnectType {
    BLE,
    CLASSIC
}
