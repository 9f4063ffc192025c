/*
 * Drives the whole app under Robolectric, from ModeActivity's controller through the
 * BTClientActivity picker it opens, in BLE mode. mainC and pickerC are static and shared with
 * BluetoothClassicTest through static imports. start sets both of them, picker replaces pickerC,
 * and reopen needs the previous picker to have finished, so the calls must come in that order. The
 * helpers read state only through views, adapters and the BleDeviceManager singleton, and they
 * advance time through Rig.run or the main looper so that posted work and timeouts fire. The tests
 * cover switching Bluetooth, scanning, the order and filtering of found devices, tap and
 * paired-row actions, reconnect rules, the link switch and connect-failure messages.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensaro.rotate.rotate.rum.R;
import com.sz.fensaro.ewaylink.LinkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleDeviceManager;
import app.bluetooth.ble.util.SpStore;

/** The device picker and connection in BLE mode, and the rules they rest on. Classic mode: BluetoothClassicTest. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    static ActivityController<ModeActivity> mainC;
    static ActivityController<BTClientActivity> pickerC;

    @Before
    public void setUp() throws Exception {
        // BluetoothClassicTest passes false here.
        Rig.reset(true);
    }

    /** Launches the app and takes the picker it opens, as the user sees it. */
    static BTClientActivity start() {
        mainC = Rig.launch();
        // Gives the main screen 200 ms to start the picker before picker() looks for it.
        Rig.run(200);
        return picker();
    }

    /** The picker the main screen started last comes to the front (the main screen pauses). */
    static BTClientActivity picker() {
        // Pausing the main screen first matches the lifecycle Android runs when the picker comes
        // to the front.
        mainC.pause();
        pickerC = Rig.follow(mainC.get(), BTClientActivity.class);
        return pickerC.get();
    }

    /** The finished picker goes away; the user opens it again from the main screen. */
    static BTClientActivity reopen() {
        // Fails at once unless the current picker has already finished, for example after a
        // connect, so reopen is only valid after such a step.
        assertTrue(pickerC.get().isFinishing());
        // Destroys the old picker before a new one starts, so that only one picker is alive and
        // pickerC points at the new one.
        pickerC.pause().stop().destroy();
        mainC.resume();
        mainC.get().findViewById(R.id.btn_setting2).performClick();
        return picker();
    }

    static ListView list(Activity a, boolean paired) {
        // Passing true gives the paired list and false gives the found list.
        return a.findViewById(paired ? R.id.paired_devices : R.id.new_devices);
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Builds every row through the adapter, so the names include rows that are not attached on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(row(list, i), R.id.txt_name));
        return names;
    }

    static View row(ListView list, int i) {
        // Passing a null convertView makes getView build a new view each time, so a row taken
        // earlier does not follow later changes and must be fetched again.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(ListView list, int i) {
        list.performItemClick(row(list, i), i, 0);
        // Gives the connect callbacks 100 ms to run before the caller checks the result.
        Rig.run(100);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Rig.run(100);
    }

    static int icon(Activity a, int id) {
        // Returns the resource the icon's drawable was created from, so it can be compared with
        // R.mipmap.switch_on or switch_off.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean scanning(Activity a) {
        boolean spinner = a.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
        // Each call also asserts that the button text and the manager's discovery flag agree with
        // the spinner. A mismatch fails the test here rather than only returning false.
        assertEquals(spinner ? "Stop scan" : "Scan", ((TextView) a.findViewById(R.id.btn_scan)).getText().toString());
        assertEquals(spinner, BleDeviceManager.getInstance().isDiscovering());
        return spinner;
    }

    static BleDevice connected() {
        return BleDeviceManager.getInstance().getConnectedDevice();
    }

    /** Another device shows up in the running LE scan. */
    static void nearby(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        // Iterates over a copy, so a callback that stops or restarts the scan while it runs does
        // not change the list being looped over. If no LE scan is running, no callback exists and
        // nothing is found.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            cb.onLeScan(d, rssi, new byte[0]);
        Rig.run(50);
    }

    static void idle(int seconds) {
        // Moves the main looper's clock forward, which fires delayed posts such as the scan
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Rig.run(50);
    }

    @Test
    public void startSaysSelectDeviceOpensPickerBackGoesHome() {
        BTClientActivity picker = start();
        assertTrue(ShadowToast.showedToast("Select a device"));
        assertEquals(View.VISIBLE, mainC.get().findViewById(R.id.mode_grisview).getVisibility());
        click(picker, R.id.blue_return_btn);
        assertTrue(picker.isFinishing());
        pickerC.pause().stop().destroy();
        mainC.resume();
        // Both the down and the up key event are sent, because Back is acted on as a full press.
        mainC.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mainC.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(mainC.get()).getNextStartedActivity();
        // Back on the main screen sends the user to the home screen and does not finish the main
        // screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(mainC.get().isFinishing());
    }

    @Test
    public void switchTurnsBluetoothOffAndOnOffEmptiesBothLists() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        // The first tap connects the unit, which gives the reopened picker one paired row. nearby
        // then adds one found row.
        tap(list(picker, false), 0);
        picker = reopen();
        nearby("00:AA:00:00:00:01", "Other", -60);
        assertEquals(1, list(picker, true).getAdapter().getCount());
        assertEquals(1, list(picker, false).getAdapter().getCount());
        assertEquals(R.mipmap.switch_on, icon(picker, R.id.btn_blue_enable_state));

        click(picker, R.id.btn_blue_enable_state);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.mipmap.switch_off, icon(picker, R.id.btn_blue_enable_state));
        assertEquals(0, list(picker, true).getAdapter().getCount());
        assertEquals(0, list(picker, false).getAdapter().getCount());
        // Switching Bluetooth off also drops the connection.
        assertNull(connected());

        click(picker, R.id.btn_blue_enable_state);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.mipmap.switch_on, icon(picker, R.id.btn_blue_enable_state));
        assertTrue(scanning(picker));
        Rig.unit.advertise(-50); // the switch cleared the saved address: found, not reconnected
        Rig.run(100);
        assertEquals("[HeadUnit]", names(list(picker, false)).toString());
        assertNull(connected());
    }

    @Test
    public void scanFindsDevicesAndTheButtonStopsAndStartsIt() {
        BTClientActivity picker = start();
        assertTrue(scanning(picker));
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertEquals("[HeadUnit]", names(list(picker, false)).toString());
        assertEquals("00:11:22:33:44:55", text(row(list(picker, false), 0), R.id.txt_mac));
        click(picker, R.id.btn_scan);
        assertFalse(scanning(picker));
        // Stopping the scan must unregister every LE callback, not only hide the spinner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        click(picker, R.id.btn_scan);
        assertTrue(scanning(picker));
    }

    @Test
    public void tapConnectsAFoundDeviceAndABusyPairingSaysSo() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        // At -40 Silent outranks HeadUnit at -50, so Silent is row 0 and HeadUnit is row 1.
        nearby("00:AA:00:00:00:01", "Silent", -40); // never answers: stays connecting
        tap(list(picker, false), 0);
        // Silent's attempt is still pending, so the tap on HeadUnit is refused with the busy
        // toast.
        tap(list(picker, false), 1);
        assertEquals("Busy pairing, please try again", ShadowToast.getTextOfLatestToast());
        assertNull(connected());

        BluetoothGatt silent = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:00:00:00:01"))
                .getBluetoothGatts().get(0);
        // Status 133 with new state 0 ends Silent's attempt, which frees the app to try HeadUnit.
        shadowOf(silent).getGattCallback().onConnectionStateChange(silent, 133, 0); // gives up
        Rig.run(100);
        tap(list(picker, false), 1);
        assertEquals("HeadUnit", connected().getName());
        assertTrue(picker.isFinishing());
        // A successful connect finishes the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void pairedRowConnectsDisconnectsAndUnpairs() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        tap(list(picker, false), 0);
        picker = reopen();
        View row = row(list(picker, true), 0);
        assertEquals("HeadUnit", text(row, R.id.txt_name));
        assertEquals("Connected", text(row, R.id.tv_state));
        assertEquals("Disconnect", text(row, R.id.btn_disconnect));
        row.findViewById(R.id.btn_disconnect).performClick();
        Rig.run(100);
        assertNull(connected());
        // In BLE mode the disconnected device leaves the paired list and comes back as found.
        assertEquals(0, list(picker, true).getAdapter().getCount());
        assertEquals("[HeadUnit]", names(list(picker, false)).toString());

        tap(list(picker, false), 0);
        picker = reopen();
        list(picker, true).getOnItemLongClickListener().onItemLongClick(list(picker, true), row(list(picker, true), 0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.run(100);
        assertNull(connected());
        assertEquals(0, list(picker, true).getAdapter().getCount());
        // Sixteen seconds pass before the unit advertises again, and it is still not connected.
        idle(16); // unpairing is the user stopping it: no reconnect when the unit shows up again
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertNull(connected());
    }

    @Test
    public void reconnectsOnStartAfterLossAndWhenBluetoothComesOn() {
        new SpStore(RuntimeEnvironment.getApplication()).save("00:11:22:33:44:55");
        BTClientActivity picker = start();
        // The saved address matches the unit, so the first time the scan sees the unit it
        // connects.
        Rig.unit.advertise(-50); // seen by the picker's scan: connects without a tap
        Rig.run(100);
        assertEquals("HeadUnit", connected().getName());
        assertTrue(picker.isFinishing());

        Rig.unit.dropLink();
        Rig.run(100);
        assertNull(connected());
        // Losing the link restarts scanning so that the device can be found again.
        assertTrue(BleDeviceManager.getInstance().isDiscovering());
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertEquals("HeadUnit", connected().getName());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // from the system settings
        Rig.run(100);
        assertNull(connected());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Turning the adapter back on does not connect by itself; the unit has to be seen by the
        // scan again.
        Rig.run(100);
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertEquals("HeadUnit", connected().getName());
    }

    @Test
    public void linkSwitchShowsWhenTheDeviceOffersTheLink() {
        BTClientActivity picker = start();
        assertEquals(View.GONE, picker.findViewById(R.id.rela3).getVisibility());
        Rig.unit.advertise(-50);
        tap(list(picker, false), 0);
        // run(1500) covers the 1 s delay before the handshake plus time for the reply. settle then
        // lets the reply's flags reach the picker.
        Rig.run(1500); // the handshake starts 1 s after connecting; the platform reply carries the flags
        Rig.settle();
        picker = reopen();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.rela3).getVisibility());
        assertEquals(R.mipmap.switch_off, icon(picker, R.id.btn_device_state));
        // Each click flips LinkManager's link flag and the icon together.
        click(picker, R.id.btn_device_state);
        assertTrue(LinkManager.getInstance().isLinkEnabled());
        assertEquals(R.mipmap.switch_on, icon(picker, R.id.btn_device_state));
        click(picker, R.id.btn_device_state);
        assertFalse(LinkManager.getInstance().isLinkEnabled());
        assertEquals(R.mipmap.switch_off, icon(picker, R.id.btn_device_state));
    }

    @Test
    public void foundListIsStrongestFirstWithoutNamelessOrRepeatedDevices() {
        BTClientActivity picker = start();
        nearby("00:AA:00:00:00:01", "A", -70);
        nearby("00:AA:00:00:00:02", "B", -40);
        nearby("00:AA:00:00:00:03", null, -30);
        nearby("00:AA:00:00:00:04", "C", -90);
        nearby("00:AA:00:00:00:05", "D", -40);
        // A's second report at -20 does not move A or add a second row, so A keeps its place from
        // -70. The nameless 03 is left out, and B stays ahead of D even though both are at -40.
        // Traced, this gives B, D, A, C.
        nearby("00:AA:00:00:00:01", "A", -20);
        assertEquals("[B, D, A, C]", names(list(picker, false)).toString());
    }

    @Test
    public void reconnectsAfterLossAndFailedConnectButNotAfterManualStop() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        tap(list(picker, false), 0);
        Rig.unit.dropLink();
        Rig.run(100);
        // While refuse is set, every attempt fails.
        Rig.unit.refuse = true;
        Rig.unit.advertise(-50); // the rescan finds it; the attempt fails (4) and scanning resumes
        Rig.run(100);
        assertNull(connected());
        assertTrue(BleDeviceManager.getInstance().isDiscovering());
        Rig.unit.refuse = false;
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertEquals("HeadUnit", connected().getName());

        picker = reopen();
        row(list(picker, true), 0).findViewById(R.id.btn_disconnect).performClick();
        Rig.run(100);
        // Thirty-one seconds is past the 30 s scan limit. After a manual Disconnect the unit
        // advertising again brings no reconnect and no new scan.
        idle(31);
        Rig.unit.advertise(-50);
        Rig.run(100);
        assertNull(connected());
        assertFalse(BleDeviceManager.getInstance().isDiscovering());
    }

    @Test
    public void scanStopsItself30sAfterTheLatestStart() {
        BTClientActivity picker = start();
        idle(20);
        // Stopping at 20 s and starting again restarts the 30 s limit. At 40 s, 20 s after the
        // restart, the scan still runs, and at 51 s it has stopped. The first start's limit would
        // have ended it at 30 s.
        click(picker, R.id.btn_scan);
        click(picker, R.id.btn_scan);
        idle(20);
        assertTrue(scanning(picker));
        idle(11);
        assertFalse(scanning(picker));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void clicksPastTheListsAreIgnored() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        Rig.run(100);
        click(picker, R.id.btn_scan);
        click(picker, R.id.btn_scan); // the new scan empties the manager's list; the row is still shown
        // The new scan empties the manager's list while the adapter still shows the old row. The
        // tap on row 0 therefore points past the list it indexes.
        assertEquals(0, BleDeviceManager.getInstance().getScannedDevices().size());
        tap(list(picker, false), 0);
        // Position 2 is past the end of the paired list, so the click and the long click are both
        // ignored.
        list(picker, true).performItemClick(null, 2, 0);
        assertFalse(list(picker, true).getOnItemLongClickListener().onItemLongClick(list(picker, true), null, 2, 0));
        Rig.run(100);
        // No GATT was opened, no dialog was shown and no busy toast appeared, so the out-of-range
        // clicks did nothing.
        assertTrue(shadowOf(Rig.unit.device).getBluetoothGatts().isEmpty());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(ShadowToast.showedToast("Busy pairing, please try again"));
    }

    @Test
    public void connectStates457ShowTheirMessageInThePicker() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        Rig.unit.refuse = true;
        tap(list(picker, false), 0);
        // A refused attempt, state 4, shows this message in the picker.
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        Rig.unit.refuse = false;
        Rig.unit.unsupported = true;
        tap(list(picker, false), 0);
        assertEquals("This device is not supported", ShadowToast.getTextOfLatestToast());
        Rig.unit.unsupported = false;
        // With both flags cleared the tap connects, so a dropped link can then show the loss
        // message.
        tap(list(picker, false), 0);
        picker = reopen();
        Rig.unit.dropLink();
        Rig.run(100);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
    }
}
