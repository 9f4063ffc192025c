/*
 * Runs the main source-selection screen for a Bluetooth LE head unit: it connects through
 * BleDeviceManager, runs a handshake, then turns the incoming byte stream into frames that drive
 * the UI and other screens. Connection events arrive through the cb listener and post to the
 * handler. The handler retries the handshake, then feeds data to parseData, which rebuilds frames
 * and passes each one to handlePacket. handlePacket routes frames by type to CarMediaPlayer, the
 * audio channel and the static PacketListener, and rebuilds the tile grid when the source changes.
 * Tile clicks either ask the device to switch source or open that source's screen through
 * startModeActivity.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.adapter.ModeItem;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.data.TemporarilySaveData;
import com.fensaro.rotate.rotate.location.LocationHelper;
import com.fensaro.rotate.rotate.protocol.ProtocolUtils;
import com.fensaro.rotate.rotate.rum.R;
import com.sz.fensaro.ewaylink.RemoteActivity;
import com.sz.fensaro.ewaylink.RemoteManager;
import com.sz.fensaro.ewaylink.RemoteProtocol;
import app.bluetooth.ble.BleConnectListener;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleDeviceManager;
import app.bluetooth.ble.util.BleLog;

import java.util.ArrayList;
import java.util.List;

public class ModeActivity extends Activity implements OnItemClickListener,
		OnItemLongClickListener {
	private LinearLayout myCarLayout = null;
	private ImageView imageSetting = null;
	/**
	 * Tiles shown in the grid. The adapter keeps this same list object, so buildModeList must
	 * clear and refill it rather than assign a new list; notifyDataSetChanged then redraws it.
	 */
	private List<ModeItem> list = new ArrayList<>();
	private GridView gridviewMode;
	private ItemAdapter adapter;
	private String deviceName;
	private Button bt_navi;
	private Button bt_power;
	private LocationHelper locationHelper;
	public LinearLayout backgroundLayout;
	/**
	 * Set only in STATE_CONNECTED and cleared on connection loss or destroy; isConnected also
	 * checks its live state.
	 */
	private BleDevice connectedRemote = null;
	/**
	 * True between onResume and onPause, and also set in onCreate. Connection-lost and
	 * connect-failed handling skips toasts and the device picker while it is false.
	 */
	private boolean resumed = false;
	private int screenWidth = 0;
	/**
	 * modeIcon and modeTitle are parallel: index i of each, together with index i of the saved
	 * enabled-flags array, describes one tile. All three must keep the same order and length (14
	 * here).
	 */
	int[] modeIcon = new int[] { R.drawable.mode_radio, R.drawable.mode_disc,
			R.drawable.mode_aux, R.drawable.mode_bluetooth,
			R.drawable.mode_usb, R.drawable.mode_sd, R.drawable.mode_tv,
			R.drawable.mode_ipad, R.drawable.mode_dab,
			R.drawable.mode_mobileconnection, R.drawable.mode_localmedia,
			R.drawable.mode_cloudmedia, R.drawable.mode_colorful,
			R.drawable.mode_aux2};
	int[] modeTitle = new int[] { R.string.mode_radio, R.string.mode_disc,
			R.string.mode_aux, R.string.mode_bluetooth, R.string.mode_usb,
			R.string.mode_sd, R.string.mode_tv, R.string.mode_ipod,
			R.string.mode_dab, R.string.mode_mobile_internet,
			R.string.mode_local, R.string.mode_cloud,
			R.string.mode_Colorful_lights, R.string.mode_aux2};

	/**
	 * Static, so it outlives a single instance. It is false until the device answers the
	 * handshake; until then incoming data is checked only as a handshake reply or a device
	 * identity and is not parsed as frames.
	 */
	private static boolean deviceReady = false;
	/**
	 * Counts handshake writes since the last connect. Its parity picks the command and 10 ends the
	 * retries.
	 */
	private static int pairAttempts = 0;
	/**
	 * Frame parser state, kept across calls because one BLE chunk may hold part of a frame: 0
	 * waits for 0xFF, 1 for 0xAA, 2 reads the length, 3 collects the body.
	 */
	private int state = 0;
	private byte[] buffer_header = { 0x00, 0x00, 0x00, 0x00 };
	private int buffer_cnt = 0;
	private byte[] buffer_data_receiver;
	private byte readdata;
	public int data_len = 0;

	/**
	 * Static receiver of every frame longer than 4 bytes. It is also sent a fixed frame when the
	 * connection is lost.
	 */
	public static PacketListener listener;
	/**
	 * Audio channel that frames of type 5 are written to. Another component supplies it through
	 * putAudioOut.
	 */
	public static ByteChannel audioOut;
    /**
     * Keeps audioOut.open from running again for each type 5 frame. A ZS or ZB frame in the
     * foreground closes the channel and resets this flag.
     */
    public static boolean audioOutOpened = false;
    public static boolean volumePanelVisible = false;
	public static ScanMediaReceiver scanMediaReceiver;

	/**
	 * Only onConnectStateChange does anything; connect and disconnect callbacks are empty.
	 */
	private BleConnectListener cb = new BleConnectListener() {
		@Override
		public void onBleConnect(BleDevice device) {

		}

		@Override
		public void onBleDisconnect(BleDevice device) {

		}

		@Override
		public void onConnectStateChange(BleDevice device, int status) {
			BleLog.debug("Remote onConnectStateChange:" + device.toString());
			switch (status) {
				// Resets everything tied to the session, including the parser state and data_len,
				// so a half-read frame is not continued on the next connection.
				case BleDevice.STATE_CONNECTION_LOST:
					device.disconnect();
					connectedRemote = null;
					deviceReady = false;
					PlayerState.getInstance().clearLists();
					data_len = 0;
					state = 0;
                    if (CarMediaPlayer.player.isPlaying())
                        CarMediaPlayer.pause();
					TemporarilySaveData.getInstance().setCurrentSourceMode(0);
					// The listener is notified even when this screen is paused, before the resumed
					// check below.
					if (listener != null){
						listener.onPacketReceived(new byte[]{
										3, 0x01, 0x0B, 0x00, 0x00
								},5);
					}
					// The steps above always run; the device reset, toast and picker run only
					// while the screen is resumed.
					if (!resumed) return;
					CarMediaPlayer.setDevice(null);
					showToast(R.string.Device_connection_was_lost);
					if (!locationHelper.isShowLocationView())
						openBtClient();
					break;
				case BleDevice.STATE_CONNECT_FAILED:
					if (!resumed) return;
					showToast(R.string.Unable_to_connect_device);
					openBtClient();
					break;
				// A new connection starts a fresh handshake: pairAttempts and deviceReady are
				// reset, and message 9 is posted after 1000 ms. removeMessages first stops a
				// pending retry from a previous connection from running twice.
				case BleDevice.STATE_CONNECTED:
					CarMediaPlayer.setDevice(device);
					connectedRemote = device;
					connectedRemote.setHandler(handler);
					pairAttempts = 0;
					deviceReady = false;
                    PlayerState.getInstance().clearLists();
					data_len = 0;
					state = 0;
					TemporarilySaveData.getInstance().setCurrentSourceMode(0);
					handler.removeMessages(9);
					handler.sendEmptyMessageDelayed(9, 1000);

					// With an empty name, the device is asked for its info.
					if (device.getName().equals(""))
						device.requestInfo();
					Toast.makeText(ModeActivity.this, getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                    break;
				// BTClientActivity.running keeps repeated idle events from opening the picker more
				// than once. Nothing here clears it.
				case BleDevice.STATE_IDLE:
					TemporarilySaveData.getInstance().setCurrentSourceMode(0);
					if (BTClientActivity.running) return;
					CarMediaPlayer.trackActivity(null, true);
					BTClientActivity.running = true;
					BleLog.info("show location view:" + locationHelper.isShowLocationView());
					if (!locationHelper.isShowLocationView())
						openBtClient();
					break;
			}
		}
	};

	/**
	 * Runs on the main thread. BLE data comes in as MESSAGE_DATA. Numbers 8, 9, 10 and 11 are
	 * posted only by this class: 9 is a handshake retry, 8 and 11 open the current source screen,
	 * and 10 opens the device picker.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BleDevice.MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			case BleDevice.MESSAGE_DEVICE_NAME:
                CarMediaPlayer.enqueue(CarMediaPlayer.ackFrame);
				deviceName = msg.getData().getString("device_name");
                Toast.makeText(getApplicationContext(), getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                break;
			// arg1 of -1 marks a message with no usable data, which is dropped.
			case BleDevice.MESSAGE_DATA:
				if (msg.arg1 == -1)
					return;
				byte[] rec = (byte[]) msg.obj;
                LogUtils.a(deviceReady + "    MESSAGE_DATA_READY  >>>>>  " + CarMediaPlayer.toHexString(rec, rec.length));
				// Before the handshake finishes, a chunk that names a supported remote device
				// hands control to RemoteActivity. A handshake reply marks the device ready and
				// stops the retries. Any other chunk is dropped.
				if (!deviceReady){
					if (RemoteProtocol.isSupportedDevice(new String(rec))) {
						RemoteManager.getInstance().setWaiting(false);
						BleLog.debug("is surpport device..");
						removeMessages(9);
						openRemoteActivity();
						return;
					} else if (!RemoteProtocol.isHandshakeAck(rec)) return;
					RemoteManager.getInstance().setWaiting(false);
					deviceReady = true;
					removeMessages(9);
					updateMainView();
				}
				// The chunk that carried the handshake reply is also parsed, so any frame bytes in
				// it are not lost.
				parseData(rec, rec.length);
				break;
			// The two connect commands alternate: even counts send connectCommandB and odd counts
			// send connectCommandA. The first write is at 1000 ms and then one every 2500 ms. With
			// no reply, 10 writes go out, the last at 1000 + 9 × 2500 = 23500 ms.
			case 9:
				BleLog.debug("write connect...");
				if (deviceReady) break;
              if (pairAttempts % 2 == 1){
                byte[] command = RemoteProtocol.connectCommandA;
                BleLog.debug("write connect..." + BleLog.toHexString(command));
                CarMediaPlayer.sendDirect(command);
              } else {
                byte[] command = RemoteProtocol.connectCommandB;
                BleLog.debug("write connect..." + BleLog.toHexString(command));
                CarMediaPlayer.sendDirect(command);
              }
				pairAttempts ++;
				if (pairAttempts >= 10) return;
				sendEmptyMessageDelayed(9, 2500);
				break;
			// Posted 10 s after a resume, or after a ZS or ZB frame. The current source screen
			// opens only if no tracked screen is open. Source 0 shows the default view instead.
			case 8:
			case 11:
			    LogUtils.b("TemporarilySaveData.getInstance().getCurrentSourceMode():" + TemporarilySaveData.getInstance().getCurrentSourceMode());

				if (CarMediaPlayer.activities.size() == 0)
					startModeActivity(TemporarilySaveData.getInstance().getCurrentSourceMode(), false);
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() == 0) {
				    showDefaultView();
				}
				break;
			case 10:
				openBtClient();
				break;
			}
		};
	};

	/**
	 * Takes one frame whose byte 0 is the length. Before the device is ready, a frame only counts
	 * if CarMediaPlayer.dispatchFrame accepts it; that makes the device ready and restores the
	 * slower first-open delay.
	 */
	private void handlePacket(byte[] buf) {
		if (!deviceReady) {
            if (buf != null && CarMediaPlayer.dispatchFrame(buf)) {
                modeOpenDelayMs = 1500;
                deviceReady = true;
                updateMainView();
            }
			return;
		}
		if (buf != null && buf.length > 2) {
		    // Bytes 1 and 2, read as text, are the frame code that parseDeviceCode turns into
		    // dataType. Frames of 3 bytes or fewer are ignored.
		    String bufStr = new String(buf, 1, 2);
			int dataType = ProtocolUtils.parseDeviceCode(bufStr);
			LogUtils.b("bufStr：" + bufStr + " dataType:" + dataType + " :" + CarMediaPlayer.toHexString(buf, buf.length));
            CarMediaPlayer.sendFrame(dataType, buf);
			// ZS and ZB rebuild the tiles from the newly saved flags. In the foreground they also
			// close the audio channel and schedule message 11 to open the source screen.
			if (bufStr.equals("ZS") || bufStr.equals("ZB")) {
				buildModeList();
				adapter.notifyDataSetChanged();
				if (CarMediaPlayer.enabledFlags[TemporarilySaveData.getInstance().getCurrentSourceMode()])
					CarMediaPlayer.trackActivity(null, true);
                if (isAppInForeground(this)) {
                    if (audioOut != null) {
                        audioOutOpened = false;
                        audioOut.close();
                    }
                    handler.removeMessages(11);
                    handler.sendEmptyMessageDelayed(11, modeOpenDelayMs);
                    // The first open after the device becomes ready waits 1500 ms; later ones wait
                    // 50 ms. Each ZS or ZB frame replaces a pending message 11, so only the last
                    // one in a burst opens a screen.
                    if (modeOpenDelayMs == 1500)
                    modeOpenDelayMs = 50;
                }
            } else if (dataType == 5) {
                // Audio output is opened only once per session, only in the foreground, and only
                // when the saved volume panel flag is non-zero.
                if (!audioOutOpened && isAppInForeground(this) && TemporarilySaveData.getInstance().getVolumePanelFlag() != 0) {
                    audioOutOpened = true;
                    if (audioOut != null)
                        audioOut.open();
                }
                if (audioOut != null)
                    audioOut.write(buf, dataType);
            } else if (dataType == 11) {
                TemporarilySaveData.getDeviceInfo().setPowerInfo(buf);
                updatePowerButton();
            }
            // Frames of 4 bytes or fewer are not passed on to the listener.
            if (listener != null && buf.length > 4)
                listener.onPacketReceived(buf, dataType);
		}
	}

	/**
	 * syncState runs right after the new listener is set, so the listener is brought up to date.
	 */
	public static void setListener(PacketListener packetListener) {
        listener = packetListener;
        CarMediaPlayer.syncState();
	}

    public static void putAudioOut(ByteChannel audioOut) {
        ModeActivity.audioOut = audioOut;
    }

    /**
     * Delay in ms before message 11. handlePacket switches it between 1500 and 50.
     */
    private int modeOpenDelayMs = 1500;
	/**
	 * show default view
	 */
	private void showDefaultView() {
		locationHelper.dismiss();
		updateMainView();
	}

	/**
	 * The map view (myCarLayout) replaces the grid only when the location helper wants it and
	 * there is no connection or no active source. In every other case the grid shows.
	 */
	private void updateMainView(){
        BleLog.info("show main:" + isConnected() + " locationHelper.showLocationView():" + locationHelper.isShowLocationView());

        if (!isConnected() || TemporarilySaveData.getInstance().getCurrentSourceMode() == 0) {
            if (locationHelper.isShowLocationView()){
                CarMediaPlayer.clearChat();
                gridviewMode.setVisibility(View.GONE);
                myCarLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        gridviewMode.setVisibility(View.VISIBLE);
        myCarLayout.setVisibility(View.GONE);
        // CarMediaPlayer.setRealView runs only while the app is in the foreground; otherwise
        // clearChat is called instead.
        if (isAppInForeground(this))
            CarMediaPlayer.setRealView(this);
        else CarMediaPlayer.clearChat();
    }

	/**
	 * The button follows the power info from type 11 frames.
	 */
	private void updatePowerButton() {
		LogUtils.b("===show power:" + TemporarilySaveData.getDeviceInfo().isPowerSupported());
		if (TemporarilySaveData.getDeviceInfo().isPowerSupported()) {
			LogUtils.b("====show power===");
			bt_power.setVisibility(View.VISIBLE);
		} else {
			LogUtils.b("====hide power===");
			bt_power.setVisibility(View.GONE);
		}
	}

	private void showToast(int msgID) {
		Toast.makeText(this, msgID, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开设置界面
	 */
	private void openBtClient() {
		// Cancels a pending message 10 from onCreate, so the picker does not open twice.
		handler.removeMessages(10);
		this.startActivityForResult(new Intent(this, BTClientActivity.class), 1);
	}

	/**
	 * finish removes this screen, so its onDestroy releases the device and removes the BLE
	 * listener.
	 */
	private void openRemoteActivity(){
		RemoteManager.getInstance().setRemoteOpened(true);
		startActivity(new Intent(this, RemoteActivity.class));
		finish();
	}

	/**
	 * Forwards to startModeActivity. requestSwitch decides whether the device is first asked to
	 * switch source.
	 */
	private void switchMode(final int mode, boolean requestSwitch) {
        if (!CarMediaPlayer.enabledFlags[mode])
            CarMediaPlayer.enabledFlags[mode] = false;

        startModeActivity(mode, requestSwitch);
    }

	/**
	 * Called from initLayout. A new LocationHelper is made on each call, so a configuration change
	 * replaces it too.
	 */
	private void initViews() {
		myCarLayout = (LinearLayout) findViewById(R.id.lay_mycar);
		bt_navi = (Button) findViewById(R.id.bt_navi);
		imageSetting = (ImageView) findViewById(R.id.btn_setting2);
		locationHelper = new LocationHelper(this);
		imageSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ModeActivity.this, BTClientActivity.class));
			}
		});
		bt_navi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				locationHelper.navigate();
			}
		});
	}

	/**
	 * When true, clicks open the tile's screen directly instead of asking the device to switch. It
	 * also removes the click gate in onItemClick.
	 */
	public static boolean forceSelect = false;

	/**
	 * Only this package's process is checked, and only the foreground importance counts. A null
	 * process list counts as background.
	 */
	public static boolean isAppInForeground(Context mContext) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		if (infos == null) return false;
		for (ActivityManager.RunningAppProcessInfo info : infos) {
			if (info.processName.equals(mContext.getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
		}
		return false;
	}

	/**
	 * With requestSwitch true, only asks the device to switch source: type goes into byte 2 of the
	 * shared modeFrame. The screen opens later, when the device's ZS or ZB reply triggers message 11.
	 * With requestSwitch false, opens the screen for type now.
	 */
	public void startModeActivity(int type, boolean requestSwitch) {
	    if (requestSwitch) {
            byte[] buf = CarMediaPlayer.modeFrame;
            buf[2] = (byte) (type & 0xFF);
            CarMediaPlayer.enqueue(buf);
        }
		LogUtils.a(requestSwitch + " Action_finish " + type + " " + CarMediaPlayer.enabledFlags[type]);
		// enabledFlags works as a one-shot gate per source. onResume sets every flag true, and
		// opening a screen clears it, so each source opens at most once per resume.
		if (!CarMediaPlayer.enabledFlags[type]) return;
		CarMediaPlayer.trackActivity(null, true);
        // Source 4 opens MusicActivity, so the player keeps playing. Any other source pauses it.
        if (type != 4 && CarMediaPlayer.player.isPlaying())
            CarMediaPlayer.pause();
		if (requestSwitch)
			return;
		// The flag is cleared before the switch, so a type with no case below (for example 7, 8 or
		// 10) uses its flag without opening a screen.
		CarMediaPlayer.enabledFlags[type] = false;
		Intent intent;
		LogUtils.b(" action====");
        handler.removeMessages(11);
        switch (type) {
			case 1:
				intent = new Intent(ModeActivity.this, RadioActivity.class);
				break;
			case 2:
				intent = new Intent();
				intent.putExtra("MODE", getString(R.string.mode_disc));
				intent.setClass(ModeActivity.this, USBandSDActivity.class);
				break;
			case 3:
				intent = new Intent(ModeActivity.this, AUXActivity.class);
				intent.putExtra("MODE", getString(R.string.mode_aux));
				break;
			case 4:
				intent = new Intent(ModeActivity.this, MusicActivity.class);
				break;
			case 5:
				intent = new Intent();
				intent.putExtra("MODE", getString(R.string.mode_usb));
				intent.setClass(ModeActivity.this, USBandSDActivity.class);
				break;
			case 6:
				intent = new Intent();
				intent.putExtra("MODE", getString(R.string.mode_sd));
				intent.setClass(ModeActivity.this, USBandSDActivity.class);
				break;
			case 9:
				intent = new Intent(ModeActivity.this, DabActivity.class);
				break;
			case 11:
				intent = new Intent();
				intent.putExtra("MODE", getString(R.string.mode_local));
				intent.setClass(ModeActivity.this, USBandSDActivity.class);
				break;
			case 12:
				intent = new Intent();
				intent.putExtra("MODE", getString(R.string.mode_cloud));
				intent.setClass(ModeActivity.this, USBandSDActivity.class);
				break;
			case 13:
				intent = new Intent(ModeActivity.this, AUXActivity.class);
				intent.putExtra("MODE", getString(R.string.mode_aux2));
				break;
		    default:
		        return;
		}
		// All source screens use request code 1, the same code as the device picker.
		this.startActivityForResult(intent, 1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CarMediaPlayer.clearChat(); // the new content drops it; updateMainView adds it again
		this.setContentView(R.layout.activity_main);
		// The new layout needs every view reference, adapter and listener set up again, including
		// locationHelper.
		initLayout();
        updateMainView();
        updatePowerButton();
	}

	/**
	 * Called at first boot
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BleLog.info("onCreate:");
		setContentView(R.layout.activity_main);
		CarMediaPlayer.initPreferences(this);
		initLayout();
        CarMediaPlayer.setRealView(this);
		registerScanReceiver(this);
		BleDeviceManager.initialize(this);
		BleDeviceManager.getInstance().start();
		// A MAC passed in by the launcher is saved as the last device, before the manager's
		// connect logic uses it.
		String mac = getIntent().getStringExtra("mac");
		if (mac != null)
			BleDeviceManager.getInstance().saveLastMac(mac);
		if (BleDeviceManager.getInstance().getAdapter() == null)
			Toast.makeText(this, getString(R.string.Bluetooth_is_not_available), Toast.LENGTH_LONG).show();
		BleDeviceManager.getInstance().addListener(cb);
		((MApplication) getApplication()).addActivity(this);
		resumed = true;
		// With no connected device, the picker opens after 100 ms unless the location view is up.
		if (BleDeviceManager.getInstance().getConnectedDevice() == null && !locationHelper.isShowLocationView()) {
			Toast.makeText(this, R.string.select_device, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(10, 100);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (connectedRemote != null){
			connectedRemote.release();
			connectedRemote = null;
		}
        CarMediaPlayer.clearChat();
		// The receiver field is static and registered in onCreate, so the destroyed instance
		// unregisters the one it registered.
		unregisterReceiver(scanMediaReceiver);
		// deviceReady is static, so a new instance would otherwise skip the handshake.
		deviceReady = false;
        PlayerState.getInstance().clearLists();
		BleDeviceManager.getInstance().removeListener(cb);
		((MApplication) getApplication()).removeActivity(this);
		CarMediaPlayer.setDevice(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtils.a("onItem click:" + id + " :" + TemporarilySaveData.getInstance().getCurrentSourceMode() + " :" + getString(list.get(position).getTitleResId()));
		// Clicks are accepted when a source is active, on the settings tile, when
		// TemporarilySaveData.isType56 is false, or with forceSelect. Any other click does
		// nothing.
		if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 0
				|| list.get(position).getTitleResId() == R.string.mode_settring || !TemporarilySaveData.isType56() || forceSelect) {
			Intent intent = null;
			switch (list.get(position).getTitleResId()) {
			case R.string.mode_radio: // radio
				// Each source tile works the same way. If it is not the current source, the device
				// is asked to switch and the screen opens later on ZS or ZB. If it is already
				// current, the screen opens at once.
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 1 && !forceSelect) {
                    switchMode(1, true);
				} else {
                    switchMode(1, false);
				}
				break;
			case R.string.mode_dab:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 9 && !forceSelect) {
                    switchMode(9, true);
				} else {
                    switchMode(9, false);
				}
				break;
			case R.string.mode_bluetooth:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 4 && !forceSelect) {
                    switchMode(4, true);
				} else {
                    switchMode(4, false);
				}
				break;
			case R.string.mode_ipod:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 8 && !forceSelect) {
                    switchMode(8, true);
				} else {
                    switchMode(8, false);
				}
				break;
			case R.string.mode_usb:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 5 && !forceSelect) {
                    switchMode(5, true);
				} else {
                    switchMode(5, false);
				}
				break;
			case R.string.mode_disc:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 2 && !forceSelect) {
                    switchMode(2, true);
				} else {
                    switchMode(2, false);
				}
				break;
			case R.string.mode_sd:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 6 && !forceSelect) {
                    switchMode(6, true);
				} else {
                    switchMode(6, false);
				}
				break;
			case R.string.mode_tv:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 7 && !forceSelect) {
                    switchMode(7, true);
				} else {
                    switchMode(7, false);
				}
				break;
			case R.string.mode_aux:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 3 && !forceSelect) {
                    switchMode(3, true);
				} else {
                    switchMode(3, false);
				}
				break;
            case R.string.mode_aux2:
                if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 13 && !forceSelect) {
                    switchMode(13, true);
                } else {
                    switchMode(13, false);
                }
                break;
			case R.string.mode_mobile_internet:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 10 && !forceSelect) {
                    switchMode(10, true);
				} else {
                    switchMode(10, false);
				}
				break;
			case R.string.mode_local:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 11 && !forceSelect) {
                    switchMode(11, true);
				} else {
                    switchMode(11, false);
				}
				break;
			case R.string.mode_cloud:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 12 && !forceSelect) {
                    switchMode(12, true);
				} else {
                    switchMode(12, false);
				}
				break;
			// The lights screen needs an active source or forceSelect. Otherwise the click does
			// nothing.
			case R.string.mode_Colorful_lights:
				if (TemporarilySaveData.getInstance().getCurrentSourceMode() != 0 || forceSelect) {
                    intent = new Intent(this, ColorfulLightsActivity.class);
				}
				break;
			// The EQ screen is chosen by DSP chip type. If no type matches, intent stays null and
			// nothing opens.
			case R.string.mode_eq:
			case R.string.mode_eq_eq:
				intent = null;
				LogUtils.a("chipType:" + DspDataManager.getChipType());
				if (DspDataManager.isType0() || DspDataManager.isType1() || DspDataManager.isType2()
						|| DspDataManager.isType3()) {
					intent = new Intent(this, EQ3Activity.class);
				} else if (DspDataManager.isType4()) {
					intent = new Intent(this, EQ2Activity.class);
				} else if (DspDataManager.isType5() || DspDataManager.isPowerMode() || DspDataManager.isType7Or9()) {
					intent = new Intent(this, AP3768EQActivity.class);
				} else if (DspDataManager.isType6()) {
					intent = new Intent(this, EQActivity.class);
				}
				break;
			case R.string.mode_settring:
				intent = new Intent(ModeActivity.this, BTClientActivity.class);
				break;
			default:
				intent = null;
				break;
			}
			// Only the lights, EQ and settings tiles set intent; source tiles open their screens
			// through switchMode.
			if (intent != null) {
				startActivity(intent);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on the settings tile opens the background picker. Any other long press is
		// left to the grid.
		if (list.get(position).getTitleResId() == R.string.mode_settring) {
			startActivity(new Intent(this, BackgroundActivity.class));
			return true;
		}
		return false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the home screen instead of finishing, so the BLE connection and this screen
        // stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPause() {
		super.onPause();
        resumed = false;
        // Stops the delayed source-open from firing while another screen is in front.
        handler.removeMessages(8);
	}

	@Override
	public void onResume() {
		super.onResume();
        BleLog.info("onResume");
        resumed = true;
		findViewById(R.id.img_company_icon).setVisibility(View.VISIBLE);
		locationHelper.start();
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        updateMainView();
        // Opens the one-shot gate for every source again each time this screen returns.
        for (int i = 0; i < CarMediaPlayer.enabledFlags.length; i++)
            CarMediaPlayer.enabledFlags[i] = true;

		LogUtils.a("---------- init action ---------------");
		// Only with a ready device does the current source screen open again, 10 s later, through
		// message 8.
		if (deviceReady) {
            CarMediaPlayer.trackActivity(null, true);
            handler.removeMessages(8);
            handler.sendEmptyMessageDelayed(8, 10000);
        }

		updatePowerButton();
	}

    @Override
    protected void onStart() {
        super.onStart();
        BleLog.info("onStart");
        // Brings the player state up to date each time the screen starts.
        CarMediaPlayer.syncState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Chat is stopped only when the whole app has left the foreground, not when another of its
        // own screens covers this one.
        if (!isAppInForeground(this))
            CarMediaPlayer.stopChat();
    }


	/**
	 * Reads the stream byte by byte with the state machine in state. A frame can span several
	 * chunks, and one chunk can end one frame and start the next.
	 */
	public void parseData(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            readdata = (buf[i] &= 0xFF);
            switch (state) {
            case 0:
                // States 0 and 1 look for the sync bytes 0xFF then 0xAA. A wrong byte goes back to
                // state 0 without checking that byte again as a new 0xFF.
                if (readdata == (byte) 0xFF) {
                    buffer_header[state] = readdata;
                    state++;
                } else {
                    state = 0;
                }
                break;
            case 1:
                if (readdata == (byte) 0xAA) {
                    buffer_header[state] = readdata;
                    state++;
                } else {
                    state = 0;
                }
                break;
            case 2:
                buffer_header[state] = readdata;
                state++;
                data_len = (readdata & 0xFF);
                // The length counts itself: the stored frame starts with the length byte. Example:
                // FF AA 03 41 42 hands [03, 41, 42] to handlePacket. A length of 0 or 1 (no body)
                // drops the frame and goes back to looking for 0xFF.
                if (data_len > 1) {
                    buffer_data_receiver = new byte[data_len];
                    buffer_data_receiver[0] = readdata;
                    buffer_cnt = 1;
                } else {
                    state = 0;
                }
                break;
            case 3:
                // buffer_cnt starts at 1 because the length byte is stored first. The byte at
                // index data_len - 1 completes the frame and sends it.
                if (buffer_cnt != data_len - 1) {
                    try {
                        buffer_data_receiver[buffer_cnt] = readdata;
                        buffer_cnt++;
                    } catch (Exception e) {
                        BleLog.info("readIndex:" + buffer_cnt + " len:" + buffer_data_receiver.length + " data_len:" + data_len);
                        e.printStackTrace();
                    }
                    break;
                } else {
                    buffer_data_receiver[buffer_cnt] = readdata;
                    handlePacket(buffer_data_receiver);
                    state = 0;
                    break;
                }
            default:
                break;
            }
        }
	};

	/**
	 * Build mode list
	 */
	public void buildModeList() {
		// Rebuilds the tiles from the saved flags, where a value of 1 means shown. The EQ tile and
		// then the settings tile are always added at the end, so the grid has at least two tiles.
		list.clear();
		for (int i = 0; i < modeIcon.length; i++) {
			if (TemporarilySaveData.getInstance().getEnabledFlags()[i] == 1) {
				list.add(new ModeItem(modeTitle[i], modeIcon[i], 0));
			}
		}
        // Both EQ tiles lead to the same chip-type choice in onItemClick; only the title differs.
        if (DspDataManager.isType7OrAbove()) {
            list.add(new ModeItem(R.string.mode_eq, R.drawable.mode_eq, 0));
        } else {
            list.add(new ModeItem(R.string.mode_eq_eq, R.drawable.mode_eq, 0));
        }

		list.add(new ModeItem(R.string.mode_settring, R.drawable.mode_settring, 0));
	}

    /**
     * When a media scan finishes, the song list is reloaded and the playback listener is told. A
     * scan start does nothing.
     */
    public class ScanMediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				CarMediaPlayer.loadSongs(context);
				if (CarMediaPlayer.listener != null) CarMediaPlayer.listener.onPlaybackChanged();
			}
		}
	}

    /**
     * Can run more than once, from onCreate and from each configuration change. It rebuilds the
     * list, adapter and grid for the current layout and ends with initViews.
     */
    public void initLayout() {
        bt_power = (Button) findViewById(R.id.bt_power);
        bt_power.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The power button sends source 0.
                CarMediaPlayer.sendSource(0);
            }
        });

        backgroundLayout = (LinearLayout) findViewById(R.id.mode_bcakground);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        buildModeList();

        gridviewMode = (GridView) findViewById(R.id.mode_grisview);

        adapter = new ItemAdapter(this, list, null);
        gridviewMode.setAdapter(adapter);
        gridviewMode.setOnItemClickListener(this);
        gridviewMode.setOnItemLongClickListener(this);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        // Column width is a fifth of the screen width in landscape and a third in portrait, minus
        // 5 px. For example, 1920 px in landscape gives 379 and 1080 px in portrait gives 355. Any
        // other orientation keeps the layout's width.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridviewMode.setColumnWidth(screenWidth / 5 - 5);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridviewMode.setColumnWidth(screenWidth / 3 - 5);
        }
        CarMediaPlayer.setActivity(this);
        initViews();
    }

    public boolean isConnected() {
        // A device that is still set but has dropped out of STATE_CONNECTED counts as
        // disconnected.
        return connectedRemote != null && connectedRemote.getState() == BleDevice.STATE_CONNECTED;
    }

    public void registerScanReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media scanner broadcasts carry a file URI, and Android only matches such intents to a
        // filter that declares the scheme. Without this line the receiver would get nothing.
        intentFilter.addDataScheme("file");
        scanMediaReceiver = new ScanMediaReceiver();
        context.registerReceiver(scanMediaReceiver, intentFilter);
    }

}
