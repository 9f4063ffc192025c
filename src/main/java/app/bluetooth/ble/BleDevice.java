package app.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.bluetooth.ble.util.BleLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One remote head unit, reached over BLE (GATT: one data characteristic that is written to and
 * notifies) or over classic Bluetooth (an RFCOMM socket to the serial port profile).
 *
 * Connect states: 0 idle, 1 and 2 connecting, 3 connected (ready for data), 4 connect failed,
 * 5 connection lost, 7 device unsupported (no data service). Every change goes to the listener's
 * onConnectStateChange on the main thread; onBleConnect when the link comes up (BLE: before the
 * services are checked; classic: just before state 3), onBleDisconnect when a GATT link that was
 * up goes down (not for classic sockets: the manager would drop the bonded device from its list).
 *
 * Messages to the handler set by setHandler: 100 received bytes (obj = a copy of exactly the
 * bytes, arg1 = their count), 4 the device name (data "device_name"), 5 a toast text (data
 * "toast").
 */
public class BleDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_FAILED = 4;
    public static final int STATE_CONNECTION_LOST = 5;
    public static final int STATE_UNSUPPORTED = 7;

    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_DATA = 100;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private final BluetoothDevice device;
    private final BleConnectListener listener;
    private byte[] scanRecord;
    private int rssi;
    private long time;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Handler handler;
    private volatile int state = STATE_IDLE;
    private ConnectType connectType = ConnectType.BLE;
    // Bumped by every connect and disconnect: callbacks of an older attempt are ignored.
    private volatile int session = 0;
    // True while a GATT link is up: from onBleConnect to onBleDisconnect. A socket link never
    // sets it, so a classic device stays in the manager's bound (bonded) list when it drops.
    private boolean linkUp = false;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic dataCharacteristic;

    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;
    private Thread readThread;

    public BleDevice(BluetoothDevice device, BleConnectListener listener) {
        this.device = device;
        this.listener = listener;
    }

    public BleDevice(BluetoothDevice device, BleConnectListener listener, byte[] scanRecord, int rssi, long time) {
        this(device, listener);
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.time = time;
    }

    public void connect() {
        connect(ConnectType.BLE);
    }

    /**
     * Starts a connect unless one is running or the device is connected. State 2 now; then 3,
     * 4 or 7 (BLE only) when the attempt ends.
     */
    public void connect(ConnectType type) {
        if (state == 1 || state == STATE_CONNECTING || state == STATE_CONNECTED) {
            BleLog.d("connect ignored, busy: " + this);
            return;
        }
        session++;
        closeLink();
        linkUp = false;
        connectType = type;
        setState(STATE_CONNECTING);
        if (type == ConnectType.CLASSIC)
            connectSocket(session);
        else
            connectGatt(session);
    }

    /**
     * Ends the connection the user asked to end: onBleDisconnect (if a GATT link was up) and state 0.
     * A device that is not connecting or connected is only cleaned up, without callbacks.
     */
    public void disconnect() {
        final boolean wasUp = linkUp;
        boolean active = state == 1 || state == STATE_CONNECTING || state == STATE_CONNECTED;
        session++;
        linkUp = false;
        closeLink();
        if (active) {
            if (wasUp) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBleDisconnect(BleDevice.this);
                    }
                });
            }
            setState(STATE_IDLE);
        }
    }

    /**
     * Disconnects and forgets the handler.
     */
    public void release() {
        handler = null;
        disconnect();
    }

    /**
     * BLE: looks for the data service; the result is state 3 or 7. Nothing in classic mode.
     */
    public void discoverServices() {
        BluetoothGatt g = gatt;
        if (connectType != ConnectType.BLE || g == null)
            return;
        BleLog.d("discoverServices: " + this);
        if (!g.discoverServices() && state != STATE_CONNECTED) {
            // Posted: the caller may be inside its onBleConnect.
            final int owner = session;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (owner == session)
                        unsupported();
                }
            });
        }
    }

    /**
     * BLE: turns on notifications of the data characteristic and writes its CCC descriptor.
     */
    public void enableNotify() {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = dataCharacteristic;
        if (g == null || c == null)
            return;
        g.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }

    /**
     * Sends bytes to the connected device (BLE: the data characteristic; classic: the socket).
     * False when not connected or the write failed.
     */
    public synchronized boolean write(byte[] data) {
        if (data == null || state != STATE_CONNECTED)
            return false;
        if (connectType == ConnectType.CLASSIC) {
            OutputStream out = outputStream;
            if (out == null)
                return false;
            try {
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                BleLog.d("write failed: " + e);
                return false;
            }
        }
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = dataCharacteristic;
        if (g == null || c == null)
            return false;
        c.setValue(data);
        return g.writeCharacteristic(c);
    }

    /**
     * Reports the device's name (read again from the system) as message 4.
     */
    public void requestInfo() {
        final String name = getName();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendText(MESSAGE_DEVICE_NAME, DEVICE_NAME, name);
            }
        });
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getState() {
        return state;
    }

    public boolean matches(BluetoothDevice other) {
        return other != null && getAddress().equals(other.getAddress());
    }

    @Override
    public String toString() {
        return "BleDevice[" + getName() + " " + getAddress() + " state:" + state + " rssi:" + rssi + "]";
    }

    private void setState(final int newState) {
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectStateChange(BleDevice.this, newState);
            }
        });
    }

    private void connectGatt(int owner) {
        Context context = BleDeviceManager.getInstance().getContext().getApplicationContext();
        GattCallback callback = new GattCallback(owner);
        BluetoothGatt g;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        else
            g = device.connectGatt(context, false, callback);
        if (g == null) {
            connectFailed();
            return;
        }
        if (owner == session)
            gatt = g;
    }

    private void connectSocket(final int owner) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                } catch (IOException e) {
                    BleLog.d("rfcomm connect failed: " + e);
                    closeSocket(s);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (owner == session)
                                connectFailed();
                        }
                    });
                    return;
                }
                final BluetoothSocket connected = s;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (owner != session) {
                            closeSocket(connected);
                            return;
                        }
                        socketConnected(connected);
                    }
                });
            }
        }, "BleDevice-connect").start();
    }

    private void socketConnected(BluetoothSocket s) {
        InputStream in;
        try {
            in = s.getInputStream();
            outputStream = s.getOutputStream();
        } catch (IOException e) {
            closeSocket(s);
            connectFailed();
            return;
        }
        socket = s;
        listener.onBleConnect(this);
        setState(STATE_CONNECTED);
        final String name = getName();
        // Posted after the state change, so the handler that state 3 sets receives it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendText(MESSAGE_DEVICE_NAME, DEVICE_NAME, name);
            }
        });
        startReader(in, session);
    }

    private void startReader(final InputStream in, final int owner) {
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (true) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (IOException e) {
                        BleLog.d("read ended: " + e);
                        n = -1;
                    }
                    if (n < 0)
                        break;
                    if (n > 0)
                        received(Arrays.copyOf(buffer, n), owner);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (owner == session)
                            linkDown();
                    }
                });
            }
        }, "BleDevice-read");
        readThread.start();
    }

    private void received(final byte[] data, final int owner) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Handler h = handler;
                if (owner != session || h == null)
                    return;
                h.obtainMessage(MESSAGE_DATA, data.length, -1, data).sendToTarget();
            }
        });
    }

    /**
     * The link went down without disconnect(): state 5 if it was connected, else 4.
     */
    private void linkDown() {
        boolean wasConnected = state == STATE_CONNECTED;
        boolean wasUp = linkUp;
        session++;
        linkUp = false;
        closeLink();
        if (wasUp)
            listener.onBleDisconnect(this);
        if (wasConnected) {
            setState(STATE_CONNECTION_LOST);
        } else {
            setState(STATE_CONNECT_FAILED);
            sendText(MESSAGE_TOAST, TOAST, "Unable to connect device");
        }
    }

    private void connectFailed() {
        session++;
        linkUp = false;
        closeLink();
        setState(STATE_CONNECT_FAILED);
        sendText(MESSAGE_TOAST, TOAST, "Unable to connect device");
    }

    /**
     * BLE: the device has no data service. The link is closed and the state stays 7.
     */
    private void unsupported() {
        boolean wasUp = linkUp;
        session++;
        linkUp = false;
        closeLink();
        if (wasUp)
            listener.onBleDisconnect(this);
        setState(STATE_UNSUPPORTED);
    }

    private void closeLink() {
        BluetoothGatt g = gatt;
        gatt = null;
        dataCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        BluetoothSocket s = socket;
        socket = null;
        outputStream = null;
        closeSocket(s);
        Thread t = readThread;
        readThread = null;
        if (t != null)
            t.interrupt();
    }

    private static void closeSocket(BluetoothSocket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException e) {
            BleLog.d("socket close: " + e);
        }
    }

    /**
     * Message what (4 device name, 5 toast) with the text in data under key.
     */
    private void sendText(int what, String key, String text) {
        Handler h = handler;
        if (h == null)
            return;
        Message msg = h.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        h.sendMessage(msg);
    }

    /**
     * One per BLE connect attempt. Every callback is handed to the main thread and dropped there
     * if a later connect or disconnect has started since.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final int owner;

        GattCallback(int owner) {
            this.owner = owner;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            BleLog.d("onConnectionStateChange status:" + status + " newState:" + newState + " " + BleDevice.this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (owner != session)
                        return;
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        gatt = g;
                        linkUp = true;
                        listener.onBleConnect(BleDevice.this);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        linkDown();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            BleLog.d("onServicesDiscovered status:" + status + " " + BleDevice.this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (owner != session)
                        return;
                    BluetoothGattService service = g.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(DATA_UUID);
                    if (status == BluetoothGatt.GATT_SUCCESS && c != null) {
                        dataCharacteristic = c;
                        setState(STATE_CONNECTED);
                    } else {
                        unsupported();
                    }
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            if (value != null && value.length > 0)
                received(Arrays.copyOf(value, value.length), owner);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (value != null && value.length > 0)
                received(Arrays.copyOf(value, value.length), owner);
        }
    }
}
