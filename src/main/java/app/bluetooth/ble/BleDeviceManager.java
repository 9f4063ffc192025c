/*
 * Keeps one Bluetooth manager that scans for nearby devices, tracks them in a scanned list and a
 * bound list, and reconnects to the last connected address held in SpStore. initialize must run
 * before getInstance returns anything. start then registers the broadcast receivers and creates
 * the store that auto-connect and reconnect read. A device found by a scan goes into the scanned
 * list; it moves to the bound list when it connects or bonds, and back to the scanned list when it
 * disconnects or unbonds. Each BleDevice reports its state through bleListener, which updates the
 * shared connectState and passes the change to registered listeners; on idle or failure it posts
 * message 1 so reconnect can retry. With LE support, scanning goes through LeScanner and is
 * stopped after 30 seconds; otherwise classic discovery and bond broadcasts are used.
 */
package app.bluetooth.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.bluetooth.ble.util.BleLog;
import app.bluetooth.ble.util.SpStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class BleDeviceManager {

	/**
	 * Set only by initialize, so it stays null until that runs.
	 */
	private static BleDeviceManager instance;

	/**
	 * Computed once in initialize and checked throughout to choose between the LE scanner path and
	 * the classic discovery and bond path.
	 */
	private static boolean bleSupported;
	/**
	 * Static and written only by bleListener; reconnect and pair read it to decide whether a
	 * connection attempt is already under way.
	 */
	private static int connectState = BleDevice.STATE_IDLE;
	/**
	 * Created in start, so it is null before then; the scan callback and reconnectLastDevice check
	 * for that.
	 */
	private SpStore spStore;
	private Context context;
	private BluetoothAdapter adapter;
	/**
	 * In LE mode entries are kept in descending RSSI order by insertScannedDevice; in classic mode
	 * they are appended in arrival order.
	 */
	private ArrayList<BleDevice> scannedDevices = new ArrayList<BleDevice>();
	/**
	 * Holds devices that have connected (LE) or bonded (classic), usually the same objects that
	 * were taken out of the scanned list.
	 */
	private ArrayList<BleDevice> boundDevices = new ArrayList<BleDevice>();
	/**
	 * Never null, because it starts as defaultListener and setListener ignores null.
	 */
	private BleManagerListener listener;
	private boolean receiverRegistered = false;
	/**
	 * Set when a device reports STATE_CONNECTED and cleared on idle or connection lost.
	 */
	private BleDevice connectedDevice;
	/**
	 * Guarded by this manager's monitor in addListener, removeListener and the fan-out loop in
	 * bleListener.
	 */
	private ArrayList<BleConnectListener> listeners = new ArrayList<BleConnectListener>();
	/**
	 * No-op listener, so the manager can call listener methods without null checks.
	 */
	private BleManagerListener defaultListener = new BleManagerListener() {

		@Override
		public void onDiscoveryFinished() {

		}

		@Override
		public void onBonded(String address) {

		}

		@Override
		public void onScannedDeviceTaken(BleDevice device) {

		}

		@Override
		public void onBluetoothOn() {

		}

		@Override
		public void onScanModeChanged() {

		}

		@Override
		public void onScannedDeviceAdded(BleDevice device) {

		}

		@Override
		public void onBoundDeviceAdded(BleDevice client) {

		}

		@Override
		public void onDiscoveryStarted() {

		}

		@Override
		public void onBluetoothOff() {

		}

		@Override
		public void onBoundDeviceRemoved(BleDevice client) {

		}

	};
	/**
	 * Read only by the LE scan callback before it starts an automatic connection.
	 */
	public static boolean autoConnectEnabled = true;
	private static LeScanner leScanner;

	@SuppressWarnings("deprecation")
	private BleDeviceManager(Context context) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
		listener = defaultListener;
		if (adapter != null && adapter.isEnabled()) {
			loadBondedDevices();
		}
	}

	/**
	 * Set once an automatic connection has been started, so later scan results for the same
	 * address don't start another; it is cleared on failure, on Bluetooth on, in reconnect and in
	 * onDestroy.
	 */
	private boolean haveAutoConnect = false;
	/**
	 * While true, reconnect does nothing; setting it true also overwrites the stored address.
	 */
	private boolean manualStop = false;
	/**
	 * Message 0 ends a scan after its timeout, and message 1 runs one reconnect attempt.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				stopDiscovery();
				break;
			case 1:
				reconnect();
				break;
			}
		}
	};

	/**
	 * Classic path: wraps the device with bleListener and appends it without RSSI ordering.
	 */
	private void addScannedDevice(BluetoothDevice device) {
		if (!isScannedDevice(device)) {
			BleDevice client = new BleDevice(device, bleListener);
			scannedDevices.add(client);
			listener.onScannedDeviceAdded(client);
		}
	}

	/**
	 * Reuses an existing BleDevice, so a device leaving the bound list keeps its object and state.
	 */
	private void addScannedDeviceObject(BleDevice client) {
		if (!isScannedDevice(client.getDevice())) {
			scannedDevices.add(client);
			listener.onScannedDeviceAdded(client);
		}
	}

	private void disconnectScannedDevices() {
		// The index only advances past connecting devices, because removing an entry shifts the
		// next one into i; for example, [A connecting, B idle] skips A at 0, removes B at 1, and
		// leaves [A].
		int i = 0;
		while (i < scannedDevices.size()) {
			if (scannedDevices.get(i).getState() == BleDevice.STATE_CONNECTING) {// 连接中设备不断开
				i++;
				BleLog.d("is connectting index:" + i);
				continue;
			}
			BleLog.d("stop index:" + i);
			scannedDevices.get(i).disconnect();
			scannedDevices.remove(i);
		}

	}

	/**
	 * Disconnects every bound device and then empties the list.
	 */
	private void disconnectBoundDevices() {
		for (int i = 0; i < boundDevices.size(); i++) {
			boundDevices.get(i).disconnect();
		}
		boundDevices.clear();
	}

	/**
	 * Exact string match on the address; returns null when no bound device has it.
	 */
	private BleDevice findBoundByMac(String address) {
		for (int i = 0; i < boundDevices.size(); i++) {
			if (boundDevices.get(i).getAddress().equals(address))
				return boundDevices.get(i);
		}
		return null;
	}

	public static BleDeviceManager getInstance() {
		return instance;
	}

	private boolean isBoundDevice(BluetoothDevice device) {
		for (int i = 0; i < boundDevices.size(); i++) {
			if (boundDevices.get(i).matches(device))
				return true;
		}
		return false;
	}

	private boolean isScannedDevice(BluetoothDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).matches(device))
				return true;
		}
		return false;
	}

	/**
	 * Only the first call has an effect, and a later context is ignored; leScanner is obtained
	 * only when LE is supported, so LE-only paths depend on bleSupported being true.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			bleSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			instance = new BleDeviceManager(context);
			if (bleSupported) {
				leScanner = LeScanner.getInstance();
			}
		}
	}

	@TargetApi(18)
	private void startLeScan() {
		
		// A scanner in state 6 is stopped before a new scan starts. isDiscovering treats the same
		// state as scanning.
		if(leScanner.getState()==LeScanner.STATE_SCANNING){
			leScanner.stopScan();
		}
		if(leScanner.isAvailable()){
			android.bluetooth.BluetoothAdapter.LeScanCallback mLeScanCallback = new android.bluetooth.BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
					// Drops null devices, results after the adapter goes off, addresses already
					// listed, and devices that report no name.
					if (device == null || !adapter.isEnabled() || isScannedDevice(device) || device.getName() == null)
						return;
	
					BleDevice newDevice = new BleDevice(device, bleListener, scanRecord, rssi, System.currentTimeMillis());
					insertScannedDevice(newDevice);
					BleLog.d("connectClient:" + connectedDevice + " haveAutoConnect:" + haveAutoConnect + " isSupportBle:" + isBleSupported() + "AUTOConnect:" + autoConnectEnabled + " mSpUtil:" + spStore);
					// 自动连接
					if (connectedDevice == null && !haveAutoConnect && bleSupported && autoConnectEnabled && spStore != null) {
	
						BleLog.d("last ConnctMac:" + spStore.getLastMac() + " new device:" + newDevice);
						if (newDevice.getAddress().equals(spStore.getLastMac())) {
							haveAutoConnect = true;
							BleLog.d("start auto connect :" + newDevice);
	
							// The scan is stopped before connect is called on the matching device.
							stopDiscovery();
							newDevice.connect();
	
						}
					}
				}
			};
			leScanner.startScan(mLeScanCallback);
		}
		
		leScanner.setCallback(null);
		// Removing a pending timeout first stops an earlier scan's timer from cutting this scan
		// short.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 30000);
	}

	private void loadBondedDevices() {
		// In LE mode the list is left empty here and is filled only when devices connect.
		boundDevices.clear();
		if (!isBleSupported()) {// 仅于经典模式
			Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();
			BleLog.i("init boundedDevice:");
			while (iterator.hasNext()) {
				addBoundDevice(iterator.next());
			}
		}
	}

	/**
	 * Acts on the first match only; the device is announced as removed and then added back to the
	 * scanned list, sorted in LE mode and appended in classic mode.
	 */
	private void removeBoundDevice(BluetoothDevice device) {
		int i = 0;
		while (i < boundDevices.size()) {
			if (boundDevices.get(i).matches(device)) {
				listener.onBoundDeviceRemoved(boundDevices.get(i));
				if (bleSupported)
					insertScannedDevice(boundDevices.get(i));
				else
					addScannedDeviceObject(boundDevices.get(i));

				boundDevices.remove(i);
				break;
			} else
				i++;
		}
	}

	/**
	 * Notifies the listener, then removes and returns the same object so its state carries into
	 * the bound list; returns null if it is absent.
	 */
	private BleDevice takeScannedDevice(BluetoothDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).matches(device)) {
				listener.onScannedDeviceTaken(scannedDevices.get(i));
				BleDevice result = scannedDevices.get(i);
				scannedDevices.remove(i);
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns true only when a connection was started on a bound device. If a device is already
	 * connected, it reruns service discovery in LE mode and returns false.
	 */
	private boolean autoConnect(String address) {
		BleLog.d("start auto connect ,connect client:" + getConnectedDevice() + "haveAutoConnect:" + haveAutoConnect);
		if (getConnectedDevice() != null) {
			if (isBleSupported())
				getConnectedDevice().discoverServices();

			return false;
		}
		BleDevice boundedDevice = findBoundByMac(address);
		BleLog.d("get boundedDevice:" + boundedDevice + "mac:" + address);
		if (boundedDevice != null) {
			if (bleSupported)
				boundedDevice.connect();
			else
				boundedDevice.connect(ConnectType.CLASSIC);
			return true;
		}

		return false;
	}

	/**
	 * Runs from message 1 and stops early while the adapter is off.
	 */
	private void reconnect() {
		BleLog.d("=== start reconnect:" + manualStop + " mState:" + connectState + " isDiscovering():" + isDiscovering() + spStore.getLastMac());
		if (!adapter.isEnabled())
			return;
		if (!manualStop) {
			// Only the idle and failed states try again; connecting or connected states skip
			// straight to rescheduling.
			if ((connectState == BleDevice.STATE_IDLE || connectState == BleDevice.STATE_CONNECT_FAILED) && spStore.getLastMac() != null) {
	
				haveAutoConnect = false;
	
				// In classic mode a direct connect to the bound device returns without
				// rescheduling; otherwise a scan starts, and its LE callback can connect when the
				// stored address appears.
				if (!bleSupported && autoConnect(spStore.getLastMac()))
					return;
	
				if (!isDiscovering())
					startDiscovery();
			}
			// Schedules the next attempt 15 seconds later for as long as an address is stored.
			if (spStore.getLastMac() != null)
				handler.sendEmptyMessageDelayed(1, 15000);
		}
	}

	private void reconnectLastDevice() {
		if (spStore != null) {
			String address = spStore.getLastMac();
			BleLog.d("last conect mac is:" + address);
			// haveAutoConnect records whether autoConnect actually started a connection.
			if (address != null && !haveAutoConnect)
				haveAutoConnect = autoConnect(address);
		}
	}

	private void unregisterStateReceiver() {
		if (receiverRegistered) {
			context.unregisterReceiver(stateReceiver);
			// start registers the device receiver too in classic mode.
			if (!bleSupported)
				context.unregisterReceiver(deviceReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Walks the list and inserts before the first weaker entry. For example, RSSIs [-40, -70] plus
	 * -55: -55 > -40 fails, -55 > -70 succeeds, giving [-40, -55, -70]. Ties go after existing
	 * equal entries, and duplicates are not checked here.
	 */
	private void insertScannedDevice(BleDevice newDevice) {
		boolean added = false;
		int rssi = newDevice.getRssi();
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (rssi > scannedDevices.get(i).getRssi()) {
				BleLog.d("add devic to " + i + " rssi:" + rssi + ">" + scannedDevices.get(i).getRssi());
				scannedDevices.add(i, newDevice);
				added = true;
				break;
			}
		}
		if (!added) {
			BleLog.d("add to last:" + rssi);
			scannedDevices.add(newDevice);
		}
		listener.onScannedDeviceAdded(newDevice);
	}

	/**
	 * If the device was scanned, that object is moved across; otherwise a new BleDevice is
	 * created.
	 */
	private void addBoundDevice(BluetoothDevice device) {
	
		if (!isBoundDevice(device)) {
			BleDevice newDevice = takeScannedDevice(device);
			if (newDevice == null)
				newDevice = new BleDevice(device, bleListener);
			boundDevices.add(newDevice);
			BleLog.i(boundDevices.size() + " add bounded device:" + device.toString());
			listener.onBoundDeviceAdded(newDevice);
		}
	
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			BleLog.d("receive action:" + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				BleLog.d("get bt state:" + adapter.getState());
				switch (adapter.getState()) {
				case BluetoothAdapter.STATE_OFF:
					disconnectScannedDevices();
					disconnectBoundDevices();
					listener.onBluetoothOff();
					break;
				// Loading bonded devices before reconnectLastDevice lets findBoundByMac see
				// classic bonds; a scan then starts as well.
				case BluetoothAdapter.STATE_ON:
					disconnectScannedDevices();
					listener.onBluetoothOn();
					setManualStop(false);
					haveAutoConnect = false;
					loadBondedDevices();
					reconnectLastDevice();
					startDiscovery();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				listener.onScanModeChanged();
			}
	
		}
	};

	/**
	 * The LE path reports onDiscoveryFinished directly, while classic mode relies on the
	 * ACTION_DISCOVERY_FINISHED broadcast.
	 */
	public void stopDiscovery() {
		if (adapter == null)
			return;
		if (bleSupported){
			leScanner.stopScan();
			listener.onDiscoveryFinished();
		}else
			adapter.cancelDiscovery();
	}

	/**
	 * LE: connects to the scanned device with this address unless a connection is in progress.
	 * Classic: calls createBond by reflection and returns true if the call does not throw.
	 */
	public boolean pair(String address) {
		if (adapter == null)
			return false;

		stopDiscovery();
		if (bleSupported) {
			BleDevice d = null;

			for (int i = 0; i < scannedDevices.size(); i++) {
				if (scannedDevices.get(i).getAddress().equals(address)) {
					d = scannedDevices.get(i);
					break;
				}
			}
			BleLog.d("current States==:" + connectState);
			if (d != null && connectState != BleDevice.STATE_CONNECTING) {
				setManualStop(false);
				d.connect();

				return true;
			}

			return false;
		} else {
			try {
				Method method = BluetoothDevice.class.getMethod("createBond");
				method.invoke(adapter.getRemoteDevice(address));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public void turnOff() {

		// Manual stop is set first, so the stored address is cleared and reconnect stays idle
		// while the adapter shuts down.
		setManualStop(true);
		if (adapter != null)
			adapter.disable();

	}

	public void turnOn() {
		setManualStop(false);

		if (adapter != null)
			adapter.enable();
	}

	public BleDevice getConnectedDevice() {
		return connectedDevice;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns the live list, which the manager keeps changing.
	 */
	public ArrayList<BleDevice> getScannedDevices() {
		return scannedDevices;
	}

	public ArrayList<BleDevice> getBoundDevices() {
		return boundDevices;
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	public boolean isBluetoothEnabled() {
		if (adapter == null)
			return false;

		return adapter.isEnabled();
	}

	private boolean destroyed = false;
	/**
	 * Registered only in classic mode, by start.
	 */
	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			BleLog.d("receive action:" + action);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BleLog.d("bluetooth device found:" + device.getName());
				if (device != null && adapter.isEnabled())
					addScannedDevice(device);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				listener.onDiscoveryFinished();

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BleLog.d("getBondState:" + device.getBondState());
				switch (device.getBondState()) {
				// A new bond moves the device into the bound list, cancels discovery, and tries to
				// connect if nothing is connected.
				case BluetoothDevice.BOND_BONDED:
					addBoundDevice(device);
					listener.onBonded(device.getAddress());
					adapter.cancelDiscovery();
					if (connectedDevice == null)
						autoConnect(device.getAddress());
					break;
				case BluetoothDevice.BOND_BONDING:

					break;
				case BluetoothDevice.BOND_NONE:
					// Losing a bond moves the device back into the scanned list.
					removeBoundDevice(device);

					break;
				}
			}
		}
	};
	/**
	 * Passed to every BleDevice this manager creates, so their events come back here.
	 */
	private BleConnectListener bleListener = new BleConnectListener() {

		@Override
		public void onBleDisconnect(BleDevice device) {
			BleLog.d("EwManager onBleDisconnect:" + device);
			// A disconnected device leaves the bound list and returns to the scanned list.
			removeBoundDevice(device.getDevice());
			connectState = BleDevice.STATE_IDLE;
		}

		@Override
		public void onBleConnect(BleDevice device) {
			BleLog.d("EwManager onBleConnect:" + device);
			setManualStop(false);
			addBoundDevice(device.getDevice());
			device.discoverServices();
			connectState = BleDevice.STATE_CONNECTED;
		}

		@Override
		public void onConnectStateChange(BleDevice bleDevice, int state) {
			BleLog.d("connectStateChange:" + bleDevice.toString());
			switch (state) {
			case BleDevice.STATE_CONNECTING:
				connectState = BleDevice.STATE_CONNECTING;
				break;

			case BleDevice.STATE_CONNECT_FAILED:

				connectState = BleDevice.STATE_CONNECT_FAILED;
				// Clearing haveAutoConnect lets the next scan or reconnect try the stored address
				// again.
				haveAutoConnect = false;
				setManualStop(false);
				break;
			case BleDevice.STATE_IDLE:
			case BleDevice.STATE_CONNECTION_LOST:
				connectedDevice = null;
				connectState = BleDevice.STATE_IDLE;
				break;

			case BleDevice.STATE_CONNECTED:
				connectState = BleDevice.STATE_CONNECTED;
				setManualStop(false);
				connectedDevice = bleDevice;
				// Saves the connected address as the reconnect target, turns on notifications in
				// LE mode, and cancels any pending reconnect.
				if (spStore != null)
					spStore.save(connectedDevice.getAddress());
				if (bleSupported)
					connectedDevice.enableNotify();
				handler.removeMessages(1);

				break;
			}
			// Uses the same monitor as addListener and removeListener, so the list does not change
			// during the loop.
			synchronized (BleDeviceManager.this) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onConnectStateChange(bleDevice, state);
				}
			}
			// states 0 and 4 schedule a reconnect attempt
			if (connectState == BleDevice.STATE_IDLE || connectState == BleDevice.STATE_CONNECT_FAILED) {
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			}
		}
	};

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isDiscovering() {
		if (bleSupported)
			return leScanner.getState()==LeScanner.STATE_SCANNING;
		else
			return adapter.isDiscovering();
	}

	public boolean isBleSupported() {
		return bleSupported;
	}

	public boolean isManualStop() {
		return manualStop;
	}

	public boolean hasAdapter() {
		return adapter != null;
	}

	/**
	 * Manual stop is set before disconnecting, so any message 1 posted by the resulting idle
	 * states finds reconnect inactive and nothing is rescheduled.
	 */
	public void onDestroy() {
		destroyed = true;

		haveAutoConnect = false;
		BleLog.i("onDestroy...");
		unregisterStateReceiver();
		setManualStop(true);
		listeners.clear();

		if (connectedDevice != null)
			connectedDevice.disconnect();
		handler.removeMessages(1);
		stopDiscovery();
		disconnectScannedDevices();
		disconnectBoundDevices();
	}

	/**
	 * receiverRegistered prevents double registration; the store created here is needed by
	 * reconnect and saveLastMac.
	 */
	public void start() {

		destroyed = false;
		if (!receiverRegistered) {
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(stateReceiver, filter);
			if (!bleSupported) {
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				context.registerReceiver(deviceReceiver, filter);
			}
		}
		if (spStore == null)
			spStore = new SpStore(context);
		setManualStop(false);
		reconnectLastDevice();

	}

	/**
	 * Compares by identity and ignores a listener that is already registered.
	 */
	public synchronized void addListener(BleConnectListener connectListener) {
		boolean exist = false;
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) == connectListener) {
				BleLog.d("find a register Listener");
				exist = true;
				break;
			}
		}
		if (!exist) {
			listeners.add(connectListener);
		}
	}

	/**
	 * Classic mode calls removeBond by reflection; LE mode disconnects the bound device, and
	 * bleListener then moves it back to the scanned list.
	 */
	public void removeBond(String mac) {
		if (adapter == null)
			return;

		stopDiscovery();
		if (!bleSupported)
			try {
				Method method = BluetoothDevice.class.getMethod("removeBond");
				method.invoke(adapter.getRemoteDevice(mac));
			} catch (Exception e) {
				e.printStackTrace();
			}
		else {
			BleDevice d = findBoundByMac(mac);
			if (d != null)
				d.disconnect();

		}

	}

	@SuppressWarnings("deprecation")
	public void saveLastMac(String mac) {
		(new Exception("lastMac:" + mac)).printStackTrace();
		spStore.save(mac);
	}

	public void setListener(BleManagerListener managerListener) {
		if (managerListener != null)
			listener = managerListener;
	}

	public void setManualStop(boolean manualStop) {
		BleLog.i("setManualStop:" + manualStop);
		this.manualStop = manualStop;
		// Overwrites the stored address with an empty string.
		if (manualStop && spStore != null)// 清空mac
			spStore.save("");
	}

	/**
	 * Succeeds only for an address in the bound list.
	 */
	public boolean connect(String address) {
		BleLog.i("start connect:" + address);
		setManualStop(false);
		return autoConnect(address);
	}

	@SuppressWarnings("deprecation")
	public void startDiscovery() {

		// If the adapter is not on, it is enabled and the method returns; the STATE_ON broadcast
		// then calls startDiscovery again.
		if ((adapter.getState()) != BluetoothAdapter.STATE_ON) {

			adapter.enable();
			return;
		}

		BleLog.d(" start discovery isDiscovering:" + adapter.isDiscovering());
		// Results from the previous scan are cleared, except devices still connecting.
		disconnectScannedDevices();

		if (bleSupported) {
			startLeScan();
		} else {
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			adapter.startDiscovery();
		}
		listener.onDiscoveryStarted();

	}

	/**
	 * Removes only the first entry identical to the given listener.
	 */
	public synchronized void removeListener(BleConnectListener connectListener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) == connectListener) {
				listeners.remove(i);

				BleLog.d("connect Listener removed");
				break;
			}
		}
	}

}
