/*
 * Lists the bonded and scanned Bluetooth devices held by the BleDeviceManager singleton and lets
 * the user connect, pair, unpair and scan, and switch Bluetooth or a LinkManager link on and off.
 * Manager callbacks reach bluetoothListener, which posts message 1 (scanned list) or 0 (bonded
 * list) to handler so that the matching adapter is refilled from the manager's current list on the
 * main thread. connectionListener refreshes both lists on each connection state change and closes
 * the screen with RESULT_OK once a device connects; otherwise the result stays RESULT_CANCELED.
 * onCreate registers both listeners and starts discovery when Bluetooth is ready, onResume runs
 * the location-permission path that can also start discovery, and onDestroy unregisters the
 * listeners.
 */
package com.fensaro.rotate.rotate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bluetooth.ble.BleConnectListener;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleDeviceManager;
import app.bluetooth.ble.BleManagerListener;
import app.bluetooth.ble.util.BleLog;
import com.fensaro.rotate.rotate.adapter.DeviceListAdapter;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.BTListView;
import com.sz.fensaro.ewaylink.LinkManager;

import java.util.ArrayList;
import java.util.List;

public class BTClientActivity extends Activity {
    TextView scanButton;

    /**
     * Static flag, true from onCreate to onDestroy of an instance; being static, it is shared by
     * every instance.
     */
    public static boolean running;
    private DeviceListAdapter pairedDevicesAdapter;
    private DeviceListAdapter newDevicesAdapter;
    private ProgressBar scanProgress;
    private BTListView pairedDevicesList;
    private BTListView newDevicesList;
    private ImageView enableStateIcon;
    private ImageView deviceStateIcon;

    private ImageView returnButton;
    private LinearLayout linkLayout;

    private AdapterView.OnItemClickListener pairedClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BleDeviceManager.getInstance().stopDiscovery();
            // The position is checked against the manager's live bonded list, not the adapter.
            // Adapters are refilled later through handler, so a tap can land on a row past the end
            // of a list that has since shrunk, and such a tap is ignored.
            if (position >= BleDeviceManager.getInstance().getBoundDevices().size()) {
                return;
            }
            String address = BleDeviceManager.getInstance().getBoundDevices().get(position).getAddress();
            BleDeviceManager.getInstance().connect(address);
        }
    };
    /**
     * Returning false for a stale position leaves the long press unconsumed; returning true after
     * showing the unpair dialog keeps the ordinary item click from also firing.
     */
    private AdapterView.OnItemLongClickListener pairedLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view,
                                       int position, long id) {
            if (position >= BleDeviceManager.getInstance().getBoundDevices().size()) {
                return false;
            }
            // Captured as final so that the dialog's positive-button callback can use it after
            // this method returns.
            final String address = BleDeviceManager.getInstance().getBoundDevices().get(position).getAddress();

            new AlertDialog.Builder(BTClientActivity.this)
                    .setMessage(R.string.unpair_title)
                    .setPositiveButton(R.string.button_positive_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The manual-stop flag is set before the bond is removed, the
                                    // same order adapterListener.onDisconnect uses before
                                    // disconnecting.
                                    BleDeviceManager.getInstance().setManualStop(true);
                                    BleDeviceManager.getInstance().removeBond(address);
                                }
                            })
                    .setNegativeButton(R.string.button_negative_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    return;
                                }
                            }).show();
            return true;

        };
    } ;

    /**
     * Click listener for newly discovered devices
     */
    private AdapterView.OnItemClickListener newClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same staleness guard as for bonded rows, here checked against the scanned list.
            if (position >= BleDeviceManager.getInstance().getScannedDevices().size()) {
                return ;
            }
            String address = BleDeviceManager.getInstance().getScannedDevices().get(position).getAddress();
            // A false result from pair is reported only with a busy toast.
            if (!BleDeviceManager.getInstance().pair(address)) {
                Toast.makeText(BTClientActivity.this, R.string.toast_info_busy,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Created during activity construction on the main thread, so the no-argument Handler binds to
     * that looper and setItems runs on the UI thread whichever thread posts. Message what 1
     * refills newDevicesAdapter from getScannedDevices; any other value, such as 0 from the bonded
     * callbacks, refills pairedDevicesAdapter from getBoundDevices.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceListAdapter adapter = pairedDevicesAdapter;
            ArrayList<BleDevice> array;
            if (msg.what == 1) {
                adapter = newDevicesAdapter;
                array = BleDeviceManager.getInstance().getScannedDevices();
            } else {
                array = BleDeviceManager.getInstance().getBoundDevices();
            }
            adapter.setItems(array);

        };
    } ;
    /**
     * List changes go through handler, but the Bluetooth on/off and discovery start/finish
     * callbacks update views directly, on whatever thread the manager calls them.
     */
    private BleManagerListener bluetoothListener
            = new BleManagerListener() {
        @Override
        public void onScannedDeviceAdded(BleDevice device) {
            BleLog.log("onBluetoothNewDeviceAdd");
            // Any scanned-list change, added or taken, posts 1, and the whole list is reloaded
            // rather than patched.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onScannedDeviceTaken(BleDevice device) {
            BleLog.log("onBluetoothNewDeviceRemove");
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onBoundDeviceAdded(BleDevice device) {
            BleLog.log("onBluetoothPairDeviceAdd");
            // Bonded-list changes post 0, which the handler maps to the paired adapter.
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onBoundDeviceRemoved(BleDevice device) {
            BleLog.log("onBluetoothPairDeviceRemove");
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onBonded(String address) {

        }

        @Override
        public void onBluetoothOn() {
            updateBluetoothSwitch();
        }

        @Override
        public void onBluetoothOff() {
            updateBluetoothSwitch();
        }

        @Override
        public void onDiscoveryStarted() {
            setScanning(true);
        }

        @Override
        public void onDiscoveryFinished() {
            setScanning(false);
        }

        @Override
        public void onScanModeChanged() {

        }
    };

    private BleConnectListener connectionListener = new BleConnectListener() {
        public void onBleConnect(BleDevice device) {
        }
        public void onBleDisconnect(BleDevice device) {

        }
        // Both adapters are refreshed first, so row state matches the new connection state before
        // any toast or finish.
        public void onConnectStateChange(BleDevice device, int connectState) {
            pairedDevicesAdapter.notifyDataSetChanged();
            newDevicesAdapter.notifyDataSetChanged();

            switch (connectState) {
                case BleDevice.STATE_CONNECTED:
                    // The caller sees RESULT_OK only on this path; onCreate set RESULT_CANCELED as
                    // the default.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case BleDevice.STATE_CONNECT_FAILED:
                    showToast(R.string.Unable_to_connect_device);
                    break;
                case BleDevice.STATE_CONNECTION_LOST:
                    showToast(R.string.Device_connection_was_lost);
                    break;
                case BleDevice.STATE_UNSUPPORTED:
                    showToast(R.string.toast_device_unsupport);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Installed only on pairedDevicesAdapter in onCreate, so these callbacks come from bonded rows
     * only.
     */
    private DeviceListAdapter.DeviceListener adapterListener = new DeviceListAdapter.DeviceListener() {

        @Override
        public void onDisconnect(BleDevice device) {
            // Marked as a manual stop before disconnecting, matching the unpair dialog.
            BleDeviceManager.getInstance().setManualStop(true);
            device.disconnect();

        }

        @Override
        public void onConnect(BleDevice device) {
            BleDeviceManager.getInstance().connect(device.getAddress());

        }
    };

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when an adapter exists and Bluetooth is on. With Bluetooth off it launches
     * the system enable request (code 0) and still returns false, so onCreate finishes this
     * screen; onActivityResult acts only on code 1.
     */
    private boolean ensureBluetoothReady() {
        if(!BleDeviceManager.getInstance().hasAdapter()) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.Bluetooth_is_not_available),Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!BleDeviceManager.getInstance().isBluetoothEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableIntent, 0);
            return false;
        }
        return true;

    }

    /**
     * From KitKat on, any LOCATION_MODE other than OFF counts as enabled. An OFF mode, a missing
     * setting or an older release falls through to LocationManager, which counts location as on if
     * either the GPS or the network provider is enabled; a null service yields false. Example:
     * LOCATION_MODE OFF on KitKat or later still returns true if the network provider reports
     * enabled.
     */
    private boolean isLocationEnabled() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(
                        getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager==null) {
            return false;
        }

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Runs on every onResume when BLE is supported. An already granted permission goes straight to
     * handlePermissionGranted; missing ones are requested together with code 2 and answered in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> requestList = new ArrayList<>();
        for(String permission: permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                this.handlePermissionGranted(permission);
            } else {
                requestList.add(permission);
            }
        }

        if(!requestList.isEmpty()) {
            ActivityCompat.requestPermissions(this, requestList.toArray(new String[requestList.size()]), 2);
        }
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 is handled. Each granted entry is forwarded, while denied entries
        // and an empty result array are ignored.
        if (requestCode == 2 && grantResults.length > 0) {
            for(int index=0; index < grantResults.length; index++) {
                if(grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    this.handlePermissionGranted(permissions[index]);
                }
            }
        }
    }
    /**
     * From M on, if location services are off, a non-cancelable dialog offers the location
     * settings (request code 1) and returns early. onActivityResult then starts discovery only if
     * location is on. Otherwise discovery starts here unless it is already running.
     */
    private void handlePermissionGranted(String permission) {

        // Only ACCESS_FINE_LOCATION has a case; any other permission falls through with no effect.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if(!isLocationEnabled()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notifyTitle)
                                .setMessage(R.string.gpsNotifyMsg)
                                .setNegativeButton(R.string.button_negative_text,
                                        new DialogInterface.OnClickListener() {
                                            // The negative button does nothing beyond closing the
                                            // dialog, so discovery is not started on that path.
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setPositiveButton(R.string.setting,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivityForResult(intent, 1);
                                            }
                                        }).setCancelable(false).show();

                        return;
                    }
                }
                // The isDiscovering check keeps a repeat resume from calling startDiscovery again
                // while a scan is under way.
                if (!BleDeviceManager.getInstance().isDiscovering())
                    BleDeviceManager.getInstance().startDiscovery();
                break;
        }
    }

    /**
     * Fills both adapters directly from the manager; it is used during initViews rather than
     * through handler.
     */
    private void refreshDeviceLists() {
        this.newDevicesAdapter.setItems(BleDeviceManager.getInstance().getScannedDevices());
        this.pairedDevicesAdapter.setItems(BleDeviceManager.getInstance().getBoundDevices());
    }

    /**
     * Besides setting the label, this sets the progress bar's visibility, which the scan button
     * reads to choose between stop and start, so this method must track actual discovery.
     */
    private void setScanning(boolean isScanning) {
        if (isScanning) {
            scanButton.setText(R.string.button_stopscan_text);
            scanProgress.setVisibility(View.VISIBLE);
        } else {
            scanButton.setText(R.string.button_scan_text);
            scanProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateBluetoothSwitch() {
        if (BleDeviceManager.getInstance().isBluetoothEnabled()) {
            enableStateIcon.setImageResource(R.mipmap.switch_on);
        } else {
            enableStateIcon.setImageResource(R.mipmap.switch_off);
            // Turning Bluetooth off empties both visible lists; they are refilled only by later
            // handler messages or by refreshDeviceLists.
            pairedDevicesAdapter.clear();
            newDevicesAdapter.clear();
        }
    }
    private void updateDeviceStateIcon() {
        if(LinkManager.getInstance().isLinkEnabled()) {
            deviceStateIcon.setImageResource(R.mipmap.switch_on);
        } else {
            deviceStateIcon.setImageResource(R.mipmap.switch_off);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (CarMediaPlayer.chatView != null) {
            // Unlike the other screens, rotation does not reload the layout here; only the shared
            // chatView, when it exists, is told whether the new orientation is portrait.
            CarMediaPlayer.chatView.setPortrait(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.blue_setting_scan);
        CarMediaPlayer.trackActivity(this, false);
        setResult(Activity.RESULT_CANCELED);
        running = true;

        scanButton = (TextView) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress-bar visibility, kept by setScanning, decides whether the tap stops or
                // starts discovery.
                if (scanProgress.getVisibility() == View.VISIBLE) {
                    BleDeviceManager.getInstance().stopDiscovery();
                } else {
                    BleDeviceManager.getInstance().startDiscovery();
                }
            }
        });
        newDevicesAdapter = new DeviceListAdapter(this);
        pairedDevicesAdapter = new DeviceListAdapter(this);
        pairedDevicesAdapter.setListener(adapterListener);
        pairedDevicesAdapter.enableClick();

        newDevicesList = (BTListView) findViewById(R.id.new_devices);
        newDevicesList.setAdapter(newDevicesAdapter);
        TextView emptyText = new TextView(this);
        emptyText.setText(R.string.none_found);
        newDevicesList.setEmptyView(emptyText);
        newDevicesList.setOnItemClickListener(newClickListener);

        pairedDevicesList = (BTListView) findViewById(R.id.paired_devices);
        pairedDevicesList.setAdapter(pairedDevicesAdapter);
        pairedDevicesList.setOnItemClickListener(pairedClickListener);
        pairedDevicesList.setOnItemLongClickListener(pairedLongClickListener);
        pairedDevicesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pairedDevicesList.setItemsCanFocus(false);
        // initViews must follow adapter creation, because its updateBluetoothSwitch and
        // refreshDeviceLists calls use both adapters.
        initViews();
        // bluetoothListener is installed with setListener and cleared with setListener(null) in
        // onDestroy; connectionListener is added here and removed there.
        BleDeviceManager.getInstance().setListener(bluetoothListener);
        BleDeviceManager.getInstance().addListener(connectionListener);
        ((MApplication) this.getApplication()).addActivity(this);

        // If Bluetooth is unavailable or off, the screen closes at once, leaving RESULT_CANCELED;
        // otherwise discovery starts unless it is already running.
        if(!ensureBluetoothReady()) {
            finish();
        } else if(!BleDeviceManager.getInstance().isDiscovering()) {
            BleDeviceManager.getInstance().startDiscovery();
        }
    }

    void initViews() {
        scanProgress = (ProgressBar) findViewById(R.id.progressBar1);

        deviceStateIcon = (ImageView) findViewById(R.id.btn_device_state);
        linkLayout = (LinearLayout) findViewById(R.id.rela3);
        updateDeviceStateIcon();

        // The link row is shown only when LinkManager reports a link as available.
        if(LinkManager.getInstance().isLinkAvailable()){
            linkLayout.setVisibility(View.VISIBLE);
        } else {
            linkLayout.setVisibility(View.GONE);
        }

        deviceStateIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // The icon is re-read from LinkManager after toggling, so it shows the resulting
               // state rather than assuming a flip.
               LinkManager.getInstance().toggleLink();
               updateDeviceStateIcon();
            }
        });
        returnButton = (ImageView) findViewById(R.id.blue_return_btn);
        CarMediaPlayer.initPreferences(this);
        CarMediaPlayer.applyBackground(findViewById(R.id.lay_back), this.getResources().getConfiguration().orientation);

        enableStateIcon = (ImageView) findViewById(R.id.btn_blue_enable_state);
        enableStateIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The switch icon is not changed here; onBluetoothOn or onBluetoothOff updates it
                // when the state actually changes.
                if (BleDeviceManager.getInstance().isBluetoothEnabled()) {

                    BleDeviceManager.getInstance().turnOff();
                } else {

                    BleDeviceManager.getInstance().turnOn();
                }

            }
        });
        TextView tipText = (TextView) findViewById(R.id.discoverable_text);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Brings the switch and both lists in line with the manager's current state before any
        // callback arrives.
        updateBluetoothSwitch();
        refreshDeviceLists();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes back from the location settings screen opened by handlePermissionGranted;
        // discovery starts only if location is now on.
        if(requestCode == 1) {
            if(isLocationEnabled()) {
                BleDeviceManager.getInstance().startDiscovery();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CarMediaPlayer.chatView != null) {
            CarMediaPlayer.chatView.setPortrait(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        // Discovery may have started or stopped while the screen was paused, so the scan controls
        // are resynced with the manager here.
        setScanning(BleDeviceManager.getInstance().isDiscovering());
        // The permission path, which can start discovery, runs on every resume, but only where BLE
        // is supported.
        if(BleDeviceManager.getInstance().isBleSupported()) {
            this.requestLocationPermission();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        if (this.scanButton != null) {
            // Each start drops the scanned rows from the adapter; the manager's scanned list is
            // untouched and comes back with the next message 1.
            newDevicesAdapter.clear();
        }
        CarMediaPlayer.onActivityStart();

    }
    @Override
    protected void onStop() {
        // Chat is stopped only when ModeActivity.isAppInForeground reports false.
        super.onStop();if (!ModeActivity.isAppInForeground(this)) {
        CarMediaPlayer.stopChat();
    }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's registrations so the manager no longer calls into this finished
        // activity.
        running = false;
        BleDeviceManager.getInstance().setListener(null);
        BleDeviceManager.getInstance().removeListener(this.connectionListener);
        ((MApplication) this.getApplication()).removeActivity(this);
    }
}
