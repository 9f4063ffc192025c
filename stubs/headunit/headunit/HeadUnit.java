package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.bluetooth.ble.BleDevice;
import com.sz.fensaro.ewaylink.RemoteProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the car audio head unit, a device that is not rebuilt here. It sits on the other
 * end of Robolectric's Bluetooth shadows (a GATT peer in BLE mode, the RFCOMM socket in classic
 * mode), answers the app's handshake and command frames from the state it holds, and plays the
 * part of the Bluetooth system broadcasts the shadows leave out. Frame layouts: README, "Head unit
 * frames". Everything runs on the caller's thread in {@link #pump()}.
 */
public class HeadUnit {
    public static final int[] MEDIA_SOURCES = {6, 5, 2, 11, 12}; // msg types 1 sd, 2 usb, 3 disc, 4 local, 5 cloud

    public final BluetoothDevice device;
    private final boolean ble;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<byte[]> incoming = new ArrayList<>();
    /** Command payloads received, in order (handshake commands included, unframed). */
    public final List<byte[]> commands = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic data;
    private int lastAdapterState;
    private int lastBondState;
    private boolean lastDiscovering;
    private long discoveryStart, clock = SystemClock.uptimeMillis();
    /** Classic: the socket the app connected on; once the app closes it, the next connection gets a fresh one. */
    private BluetoothSocket linked;

    // head unit state
    /** BLE: connect attempts fail (status 133); the unit offers no data service (another UUID). */
    public boolean refuse, unsupported;
    public int chip = 7;
    public int platformType = 1;
    public int platformFlags = 0x08; // > 7: power button and link feature
    public int displayMode = 1;
    /** Answer to a connect command: null the platform reply and state (a head unit), "" none, else this text. */
    public String handshake;
    public int source = 0;
    public int[] modes = {1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1};
    public int volume = 12, low = 7, high = 7, volumeMode = 0, stereoscopic = 1, panel = 1;
    public int band = 0, frequency = 8750, preset = 0, ta, af, pty, stereoMode = 1;
    public int[][] presets = {{8750, 9010, 9500, 9810, 10110, 10800}, {8810, 8990, 9300, 9650, 10020, 10550},
            {531, 612, 729, 999, 1215, 1602}};
    public String dabTitle = "Radio One";
    public int dabHighlight = 2, dabProgress = 40;
    public int lights;
    public final Map<Integer, List<String>> tracks = new HashMap<>();
    public final int[] trackIndex = new int[6], listCursor = new int[6];
    public int elapsed = 5, playing = 1, cycle = 0;
    /** Last EQ frame per chip and key (sub-command, or sub-command and speaker). */
    public final Map<Integer, Map<Integer, byte[]>> eq = new HashMap<>();

    private HeadUnit(String address, String name, boolean ble) {
        this.ble = ble;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        lastAdapterState = adapter.getState();
        lastBondState = device.getBondState();
        for (int i = 1; i <= 5; i++) {
            List<String> list = new ArrayList<>();
            for (int t = 1; t <= 12; t++) list.add("Song " + i + "-" + t);
            tracks.put(i, list);
        }
        if (ble) {
            BluetoothGattService service = new BluetoothGattService(BleDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data = new BluetoothGattCharacteristic(BleDevice.DATA_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            data.addDescriptor(new BluetoothGattDescriptor(BleDevice.CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(data);
            BluetoothGattService other = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Runs inside the app's connectGatt call, so the connection result or refusal reaches
            // the app's callback at once, not later from the Bluetooth stack as on a device.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                ShadowBluetoothGatt sg = shadowOf(g);
                sg.addDiscoverableService(unsupported ? other : service);
                gatt = g;
                appCallback = sg.getGattCallback();
                sg.setGattCallback(new Recorder(appCallback));
                if (refuse) appCallback.onConnectionStateChange(g, 133, BluetoothGatt.STATE_DISCONNECTED);
                else sg.notifyConnection(device.getAddress());
            });
        } else {
            shadowOf(device).setCreatedBond(true); // accepts pairing (createBond bonds, removeBond unbonds)
        }
    }

    /** A head unit reached over BLE (GATT). */
    public static HeadUnit ble(String address, String name) {
        return new HeadUnit(address, name, true);
    }

    /** A head unit reached over classic Bluetooth (SPP socket); bonded() makes it paired already. */
    public static HeadUnit classic(String address, String name) {
        ShadowBluetoothDevice.reset();
        return new HeadUnit(address, name, false);
    }

    /** Classic: paired with the phone already (in the adapter's bonded list). */
    public HeadUnit bonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        lastBondState = BluetoothDevice.BOND_BONDED;
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        return this;
    }

    /** Shows up in a running scan: the LE scan callback in BLE mode, ACTION_FOUND in classic mode. */
    public void advertise(int rssi) {
        if (ble) {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                cb.onLeScan(device, rssi, new byte[0]);
        } else {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** The link drops (out of range). */
    public void dropLink() {
        if (ble) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        } else {
            ShadowBluetoothSocket socket = socket(); // the app's socket; reset() hands out a fresh one for its reconnect
            ShadowBluetoothDevice.reset();
            try {
                socket.getInputStreamFeeder().close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Does what the system and the unit would do since the last call (on Robolectric's clock):
     * announces adapter and bond state changes, ends a classic discovery after 12 s, reports the
     * status each second while a media source plays, reads what the app wrote and answers it.
     */
    public synchronized void pump() {
        if (adapter.getState() != lastAdapterState) {
            lastAdapterState = adapter.getState();
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, lastAdapterState));
        }
        if (!ble && device.getBondState() != lastBondState) {
            lastBondState = device.getBondState();
            shadowOf(adapter).setBondedDevices(lastBondState == BluetoothDevice.BOND_BONDED
                    ? new HashSet<>(Arrays.asList(device)) : new HashSet<BluetoothDevice>());
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, lastBondState));
        }
        // Robolectric's adapter stays discovering until cancelled, unlike Android, which ends a
        // discovery by itself, so the stub cancels it once 12 s of Robolectric's clock have
        // passed.
        if (!ble && lastDiscovering && SystemClock.uptimeMillis() - discoveryStart >= 12000) adapter.cancelDiscovery();
        if (!ble && adapter.isDiscovering() != lastDiscovering) {
            lastDiscovering = adapter.isDiscovering();
            discoveryStart = SystemClock.uptimeMillis();
            if (!lastDiscovering) broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        if (!ble) {
            BluetoothSocket s = rfcomm();
            if (s.isConnected()) linked = s;
            else if (s == linked) ShadowBluetoothDevice.reset(); // closed by the app
            try {
                PipedInputStream sink = socket().getOutputStreamSink();
                byte[] buf = new byte[256];
                while (sink.available() > 0) {
                    int n = sink.read(buf);
                    incoming.add(Arrays.copyOf(buf, n));
                }
            } catch (IOException e) {
                // nothing written yet
            }
        }
        List<byte[]> chunks;
        synchronized (incoming) {
            chunks = new ArrayList<>(incoming);
            incoming.clear();
        }
        for (byte[] chunk : chunks) receive(chunk);
        long seconds = (SystemClock.uptimeMillis() - clock) / 1000;
        clock += seconds * 1000;
        if (seconds > 0 && playing == 1 && mediaType() > 0
                && (ble ? gatt != null && shadowOf(gatt).isConnected() : rfcomm().isConnected())) {
            elapsed += seconds;
            sendStatus();
        }
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private ShadowBluetoothSocket socket() {
        return Shadow.extract(rfcomm());
    }

    private BluetoothSocket rfcomm() {
        try {
            return device.createRfcommSocketToServiceRecord(BleDevice.SPP_UUID);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void receive(byte[] chunk) {
        for (byte[] connect : new byte[][]{RemoteProtocol.connectCommandA, RemoteProtocol.connectCommandB}) {
            if (chunk.length >= connect.length && Arrays.equals(Arrays.copyOf(chunk, connect.length), connect)) {
                commands.add(connect);
                if (handshake != null) {
                    if (!handshake.isEmpty()) sendRaw(handshake.getBytes(StandardCharsets.US_ASCII));
                } else {
                    send(new byte[]{'A', 'S', 'O', 'K', (byte) platformType, (byte) platformFlags});
                    sendState();
                }
                chunk = Arrays.copyOfRange(chunk, connect.length, chunk.length);
            }
        }
        pending.write(chunk, 0, chunk.length);
        byte[] buf = pending.toByteArray();
        int i = 0;
        while (buf.length - i >= 3 && buf.length - i >= 3 + (buf[i + 2] & 0xFF)) {
            if ((buf[i] & 0xFF) != 0xFF || (buf[i + 1] & 0xFF) != 0xAA) {
                i++;
                continue;
            }
            byte[] payload = Arrays.copyOfRange(buf, i + 3, i + 3 + (buf[i + 2] & 0xFF));
            i += 3 + payload.length;
            commands.add(payload);
            if (payload.length > 2) command(payload);
        }
        pending.reset();
        pending.write(buf, i, buf.length - i);
    }

    /** The unit's report after the handshake: chip, sources, volume, and the EQ it holds. */
    private void sendState() {
        send(new byte[]{'Z', 'S', (byte) displayMode, 0, 0, (byte) chip});
        sendSource();
        sendVolume();
        for (byte[] frame : eqOf(chip).values()) send(frame);
    }

    private void command(byte[] p) {
        int code = p[2] & 0xFF;
        switch (p[1]) {
            case 'B': // modeFrame: switch source
                source = code;
                sendSource();
                sendSourceState();
                break;
            case 'I': // cmdSource: key codes
                key(code);
                break;
            case 'E': // volume, or chip 9's volume with low and high
                volume = code;
                if (p.length >= 6) {
                    low = p[3];
                    high = p[4];
                    volumeMode = p[5];
                } else if (p.length >= 4) {
                    volumeMode = p[3];
                }
                sendVolume();
                break;
            case 'D': // radio tune (02) and AF/TA/PTY (03)
                if (code == 2 && p.length >= 5) {
                    frequency = ((p[3] & 0xFF) << 8) + (p[4] & 0xFF);
                    preset = 0;
                    sendRadio();
                } else if (code == 3 && p.length >= 6) {
                    ta = p[3];
                    af = p[4];
                    pty = p[5];
                    send(new byte[]{'Z', 'D', 3, (byte) ta, (byte) af, (byte) pty});
                }
                break;
            case 'A': // track list request (00), play by id (01), go to track number (02)
                media(code, p);
                break;
            case 'F': // EQ: kept per chip and echoed in the handlers' layout, chip type at [3]
                if (code == 5 && p.length >= 4) {
                    lights = p[3];
                    break;
                }
                byte[] frame = new byte[p.length + 1];
                frame[0] = 'Z';
                frame[1] = 'F';
                frame[2] = (byte) chip;
                System.arraycopy(p, 2, frame, 3, p.length - 2);
                if (code == 6 && p.length == 5) { // type 40's enhance alone: kept in, and told back as, the surround frame
                    frame = eqOf(chip).containsKey(4) ? eqOf(chip).get(4) : new byte[]{'Z', 'F', (byte) chip, 4, 0, 0, 14, 0};
                    frame[5] = p[3];
                    code = 4;
                }
                eqOf(chip).put(code == 7 && p.length > 4 ? 700 + (p[3] & 0xFF) * 3 + (p.length == 12 ? p[4] : 0) : code, frame);
                send(frame);
                break;
            case 'T': // time sync: a newly shown screen gets the current state
                sendSourceState();
                for (byte[] held : eqOf(chip).values()) send(held);
                break;
        }
    }

    private Map<Integer, byte[]> eqOf(int chip) {
        Map<Integer, byte[]> m = eq.get(chip);
        if (m == null) eq.put(chip, m = new LinkedHashMap<>());
        return m;
    }

    private void key(int code) {
        int media = mediaType();
        if (code == 0) {
            source = 0;
            sendSource();
        } else if (code == 2) {
            stereoscopic = stereoscopic == 0 ? 1 : 0;
            sendVolume();
        } else if (source == 1) {
            radioKey(code);
        } else if (media > 0) {
            List<String> list = tracks.get(media);
            if (code == 8) trackIndex[media] = (trackIndex[media] + list.size() - 1) % list.size();
            else if (code == 10) trackIndex[media] = (trackIndex[media] + 1) % list.size();
            else if (code == 9) playing = playing == 1 ? 0 : 1;
            else if (code == 24) cycle = (cycle + 1) % 5;
            if (code == 8 || code == 10) elapsed = 0;
            sendStatus();
        }
    }

    private void radioKey(int code) {
        boolean fm = band < 2;
        int step = fm ? 5 : 9, min = fm ? 8750 : 522, max = fm ? 10800 : 1620;
        if (code == 27 || code == 12) frequency = Math.min(max, frequency + step);
        else if (code == 28) frequency = Math.max(min, frequency - step);
        else if (code == 11) {
            band = (band + 1) % 3;
            frequency = presets[band][0];
        } else if (code == 13) stereoMode = stereoMode == 0 ? 1 : 0;
        else if (code == 8 || code == 10) preset = (Math.max(preset, 1) + (code == 8 ? 4 : 0)) % 6 + 1;
        else if (code >= 15 && code <= 20) preset = code - 14;
        else if (code >= 30 && code <= 35) {
            presets[band][code - 30] = frequency;
            preset = code - 29;
        } else if (code == 37) {
            for (int i = 0; i < 6; i++) presets[band][i] = min + (max - min) / 5 / step * step * i;
        }
        if (code == 8 || code == 10 || (code >= 15 && code <= 20)) frequency = presets[band][preset - 1];
        else if (code != 13 && !(code >= 30 && code <= 35)) preset = 0;
        sendRadio();
        if (code == 13) send(new byte[]{'Z', 'D', 4, (byte) stereoMode});
    }

    private void media(int code, byte[] p) {
        int media = mediaType();
        if (media == 0) return;
        List<String> list = tracks.get(media);
        if (code == 0 && p.length >= 4 && p[3] == 1) { // next page of the list
            for (int n = 0; n < 5 && listCursor[media] < list.size(); n++, listCursor[media]++) {
                byte[] name = list.get(listCursor[media]).getBytes(StandardCharsets.UTF_8);
                byte[] entry = new byte[8 + name.length];
                entry[0] = 'Z';
                entry[1] = 'A';
                entry[2] = 6;
                entry[3] = 1;
                putInt(entry, 4, 4, idOf(media, listCursor[media]));
                System.arraycopy(name, 0, entry, 8, name.length);
                send(entry);
            }
            send(new byte[]{'Z', 'A', 6, 0});
        } else if (code == 1 && p.length >= 7) {
            long id = ((long) (p[3] & 0xFF) << 24) + ((p[4] & 0xFF) << 16) + ((p[5] & 0xFF) << 8) + (p[6] & 0xFF);
            trackIndex[media] = (int) (id % 1000);
            elapsed = 0;
            playing = 1;
            sendStatus();
        } else if (code == 2 && p.length >= 5) {
            trackIndex[media] = (((p[3] & 0xFF) << 8) + (p[4] & 0xFF) - 1) % list.size();
            elapsed = 0;
            sendStatus();
        }
    }

    private static int idOf(int media, int index) {
        return media * 1000 + index;
    }

    /** The DabData message type (1 sd, 2 usb, 3 disc, 4 local, 5 cloud) of the source, or 0. */
    private int mediaType() {
        for (int i = 0; i < MEDIA_SOURCES.length; i++)
            if (MEDIA_SOURCES[i] == source) return i + 1;
        return 0;
    }

    private void sendSource() {
        byte[] f = new byte[17];
        f[0] = 'Z';
        f[1] = 'B';
        f[2] = (byte) source;
        for (int i = 0; i < modes.length; i++) f[3 + i] = (byte) modes[i];
        send(f);
    }

    private void sendSourceState() {
        if (source == 1) {
            sendRadio();
            send(new byte[]{'Z', 'D', 3, (byte) ta, (byte) af, (byte) pty});
            send(new byte[]{'Z', 'D', 4, (byte) stereoMode});
        } else if (source == 9) {
            byte[] title = dabTitle.getBytes(StandardCharsets.US_ASCII);
            byte[] f = Arrays.copyOf(new byte[]{'Z', 'T', 1}, 4 + title.length);
            System.arraycopy(title, 0, f, 3, title.length);
            send(f);
            send(new byte[]{'Z', 'T', 2, (byte) dabHighlight});
            send(new byte[]{'Z', 'T', 3, (byte) dabProgress});
        } else if (mediaType() > 0) {
            sendStatus();
        }
        sendVolume();
    }

    private void sendRadio() {
        byte[] f = new byte[19];
        f[0] = 'Z';
        f[1] = 'D';
        f[2] = 1;
        f[3] = (byte) band;
        f[4] = (byte) (band < 2 ? 0 : 1);
        f[5] = (byte) (band < 2 ? band + 1 : band - 1);
        f[6] = (byte) preset;
        for (int i = 0; i < 6; i++) putInt(f, 7 + 2 * i, 2, presets[band][i]);
        send(f);
        send(new byte[]{'Z', 'D', 2, (byte) (frequency >> 8), (byte) frequency});
    }

    private void sendStatus() {
        int media = mediaType();
        List<String> list = tracks.get(media);
        int index = trackIndex[media];
        byte[] f = new byte[17];
        f[0] = 'Z';
        f[1] = 'A';
        f[2] = (byte) media;
        putInt(f, 3, 2, index + 1);
        putInt(f, 5, 2, elapsed);
        putInt(f, 7, 2, list.size());
        putInt(f, 9, 2, 180 + 10 * index);
        f[11] = (byte) playing;
        f[12] = (byte) cycle;
        putInt(f, 13, 4, idOf(media, index));
        send(f);
        if (chip == 0x08 || chip == 0x18 || chip == 0x28 || chip == 0x38) { // ID3 rows: song name, title
            for (int field = 0; field < 2; field++) {
                byte[] text = list.get(index).getBytes(StandardCharsets.UTF_16LE);
                byte[] id3 = Arrays.copyOf(new byte[]{'Z', 'A', 7, 0, 1, (byte) field}, 6 + text.length);
                System.arraycopy(text, 0, id3, 6, text.length);
                send(id3);
            }
        }
    }

    private void sendVolume() {
        send(new byte[]{'Z', 'E', (byte) volume, (byte) low, (byte) high, (byte) volumeMode, 40, 14, 14,
                (byte) stereoscopic, (byte) panel});
    }

    private static void putInt(byte[] f, int at, int size, int value) {
        for (int i = 0; i < size; i++) f[at + i] = (byte) (value >> (8 * (size - 1 - i)));
    }

    /** Sends one frame body ("ZS...") as FF AA L body, L counting itself; BLE in 20-byte notifications. */
    public void send(byte[] body) {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) (body.length + 1);
        System.arraycopy(body, 0, frame, 3, body.length);
        sendRaw(frame);
    }

    /** Sends bytes as they are. */
    public void sendRaw(byte[] bytes) {
        if (ble) {
            for (int i = 0; i < bytes.length; i += 20) {
                byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                // The app's callback is called directly on the thread that is sending, instead of
                // arriving from the Bluetooth stack as a real notification would.
                appCallback.onCharacteristicChanged(gatt, data, chunk);
            }
        } else {
            try {
                socket().getInputStreamFeeder().write(bytes);
                socket().getInputStreamFeeder().flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Hands the app's GATT events on and keeps what it writes. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Writes are only queued here and are parsed on the next pump(), whereas a real peer
            // would handle them as they arrive.
            synchronized (incoming) {
                incoming.add(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
