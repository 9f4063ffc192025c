/*
 * Runs the picker checks that take a classic-mode path, using the helpers and controllers in
 * BluetoothTest. Devices reach the picker in three ways: the bonded list, ACTION_FOUND broadcasts,
 * or Rig.unit. Connections come up on socket threads, so each test polls with waitConnected before
 * reading the connected device. The tests check three things: bonding on tap, the Connect and
 * Disconnect button on a bonded row, reconnecting after a failure, and that a destroyed manager
 * lets go of its broadcast receiver.
 */
package com.fensaro.rotate.rotate;

import static com.fensaro.rotate.rotate.BluetoothTest.click;
import static com.fensaro.rotate.rotate.BluetoothTest.connected;
import static com.fensaro.rotate.rotate.BluetoothTest.idle;
import static com.fensaro.rotate.rotate.BluetoothTest.list;
import static com.fensaro.rotate.rotate.BluetoothTest.names;
import static com.fensaro.rotate.rotate.BluetoothTest.reopen;
import static com.fensaro.rotate.rotate.BluetoothTest.row;
import static com.fensaro.rotate.rotate.BluetoothTest.scanning;
import static com.fensaro.rotate.rotate.BluetoothTest.start;
import static com.fensaro.rotate.rotate.BluetoothTest.tap;
import static com.fensaro.rotate.rotate.BluetoothTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import com.fensaro.rotate.rotate.rum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleDeviceManager;
import app.bluetooth.ble.util.SpStore;

/** The picker jobs where classic mode (bonding, RFCOMM socket, discovery broadcasts) takes its own path. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
    @Before
    public void setUp() {
        // BluetoothTest passes true here, so false selects the classic runs.
        Rig.reset(false);
    }

    /** Lets the socket threads run until the app is connected (or 3 s pass). */
    static void waitConnected() {
        // Polls at most 30 rounds of 100 ms each. On a timeout it returns without failing, so the
        // assertion that follows in the caller reports the failure.
        for (int i = 0; i < 30 && connected() == null; i++) Rig.run(100);
    }

    @Test
    public void switchOffEmptiesListsOnReadsBondedDevicesAgain() {
        Rig.unit.bonded();
        BTClientActivity picker = start();
        foundNameless();
        // getChildCount counts the rows attached on screen, which is what the switch must empty,
        // whereas the adapter's count would still hold any rows it was not told to drop.
        assertEquals(1, list(picker, true).getChildCount()); // rows on screen
        assertEquals(1, list(picker, false).getChildCount());
        click(picker, R.id.btn_blue_enable_state);
        assertEquals(0, list(picker, true).getChildCount());
        assertEquals(0, list(picker, false).getChildCount());
        click(picker, R.id.btn_blue_enable_state);
        // Turning Bluetooth back on fills the paired list from the bonded devices again and
        // restarts discovery.
        assertEquals("[HeadUnit]", names(list(picker, true)).toString()); // bonded list read again
        assertTrue(scanning(picker));
    }

    @Test
    public void discoveryListsFoundDevicesNamelessByAddress() {
        BTClientActivity picker = start();
        assertTrue(scanning(picker));
        Rig.unit.advertise(-50);
        foundNameless();
        // HeadUnit, which advertises at -50, comes first. The nameless device shows its address in
        // the name column, and its row's address field stays empty.
        assertEquals("[HeadUnit, 00:AA:00:00:00:09]", names(list(picker, false)).toString());
        assertEquals("", text(row(list(picker, false), 1), R.id.txt_mac));
        click(picker, R.id.btn_scan); // the system then reports the discovery finished
        assertFalse(scanning(picker));
        click(picker, R.id.btn_scan);
        assertTrue(scanning(picker));
        // Twelve seconds on the main looper is enough for discovery to end without a tap, and the
        // spinner, button text and manager must all follow.
        idle(12); // the adapter ends discovery by itself
        assertFalse(scanning(picker));
    }

    static void foundNameless() {
        // No name is set on this device, so the picker has only its address to show.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:00:00:00:09");
        // Sends the same broadcast the system sends when classic discovery finds a device, with no
        // signal strength extra.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        Rig.run(100);
    }

    @Test
    public void tapBondsThenConnects() {
        BTClientActivity picker = start();
        Rig.unit.advertise(-50);
        Rig.run(100);
        // The device is not bonded yet, so one tap has to end in BOND_BONDED and a connection,
        // which then finishes the picker.
        tap(list(picker, false), 0); // bonds, then connects the new bond
        waitConnected();
        assertEquals(BluetoothDevice.BOND_BONDED, Rig.unit.device.getBondState());
        assertEquals("HeadUnit", connected().getName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pairedRowConnectsDisconnectsAndUnpairs() {
        Rig.unit.bonded();
        BTClientActivity picker = start();
        View row = row(list(picker, true), 0);
        // On a bonded classic row that is not connected, this button reads Connect.
        assertEquals("Connect", text(row, R.id.btn_disconnect));
        row.findViewById(R.id.btn_disconnect).performClick();
        waitConnected();
        assertEquals("HeadUnit", connected().getName());
        picker = reopen();
        row = row(list(picker, true), 0);
        assertEquals("Connected", text(row, R.id.tv_state));
        row.findViewById(R.id.btn_disconnect).performClick();
        // Disconnecting goes through the socket threads, so it is given 300 ms before the check.
        Rig.run(300);
        assertNull(connected());
        // row builds a fresh view, so the row is fetched again to see the new state.
        row = row(list(picker, true), 0);
        // Unlike BLE mode, the disconnected device stays in the paired list and offers Connect
        // again.
        assertEquals("Connect", text(row, R.id.btn_disconnect));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_disconnect).getVisibility());
        row.findViewById(R.id.btn_disconnect).performClick(); // and Connect again
        waitConnected();
        assertEquals("HeadUnit", connected().getName());
        picker = reopen();

        list(picker, true).getOnItemLongClickListener().onItemLongClick(list(picker, true), row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.run(100);
        // Confirming the dialog removes the bond, and the device moves from the paired list to the
        // found list.
        assertEquals(BluetoothDevice.BOND_NONE, Rig.unit.device.getBondState());
        assertEquals(0, list(picker, true).getAdapter().getCount());
        assertEquals("[HeadUnit]", names(list(picker, false)).toString());
    }

    @Test
    public void reconnectsOnStartAfterLossOrFailureAndWhenBluetoothComesOn() throws Exception {
        Rig.unit.bonded();
        // With an address saved before start, the picker connects on its own with no tap.
        new SpStore(RuntimeEnvironment.getApplication()).save("00:11:22:33:44:77");
        start();
        waitConnected();
        assertEquals("HeadUnit", connected().getName());

        // After a dropped link the app reconnects without a scan or a broadcast.
        Rig.unit.dropLink();
        Rig.run(100);
        waitConnected();
        assertEquals("HeadUnit", connected().getName());

        Rig.unit.dropLink(); // lost, and the first attempt fails (4): the unit closes it unanswered
        BluetoothSocket next = Rig.unit.device.createRfcommSocketToServiceRecord(BleDevice.SPP_UUID);
        // blockConnect holds this socket's connect call open. Closing it after 300 ms ends the
        // attempt unanswered, which shows the failure toast, and the following wait checks that a
        // later attempt still connects.
        shadowOf(next).blockConnect();
        Rig.run(300);
        next.close();
        Rig.run(100);
        assertTrue(ShadowToast.showedToast("Unable to connect device"));
        waitConnected();
        assertEquals("HeadUnit", connected().getName());

        // Turning the adapter off outside the app drops the connection. Turning it on again
        // reconnects with no discovery step, whereas the BLE test has to advertise again first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // from the system settings
        Rig.run(100);
        assertNull(connected());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        waitConnected();
        assertEquals("HeadUnit", connected().getName());
    }

    @Test
    public void destroyLetsGoOfTheDeviceReceiver() {
        Rig.launch(); // start registers the state and device receivers
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // Before onDestroy at least one receiver matches ACTION_FOUND, and after it none does,
        // which shows that the manager unregistered its receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());
        BleDeviceManager.getInstance().onDestroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());
    }
}
