/*
 * Runs ModeActivity against Rig.unit from launch and connect, through the handshake, the tile
 * grid, source switching, the background picker, navigation from the last known location and the
 * volume view, and then checks the framing and handshake rules these rest on. Each test starts
 * from Rig.reset(true), and fields on the unit (chip, modes, handshake, volumeMode) are set before
 * connect, so the first frames already carry them. ctl and main hold the launched main screen.
 * open and back stop and restart it around a child screen as Android would. started drains the
 * started intents, so each check sees only what was started since the one before.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fensaro.rotate.rotate.audio.AudioState;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.audio.HiResEqualizer;
import com.fensaro.rotate.rotate.data.TemporarilySaveData;
import com.fensaro.rotate.rotate.rum.R;
import com.sz.fensaro.ewaylink.LinkManager;
import com.sz.fensaro.ewaylink.RemoteActivity;
import com.sz.fensaro.ewaylink.RemoteProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The main screen against the head-unit stand-in: its jobs, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by connect or by Rig.launch; open and back need it, so they may only be called after one
     * of them.
     */
    private ActivityController<ModeActivity> ctl;
    private ModeActivity main;

    @Before
    public void setUp() {
        Rig.reset(true);
    }

    /** Launches the app and connects to the head unit through the device picker. */
    private void connect() {
        ctl = Rig.connect();
        main = ctl.get();
    }

    private GridView grid() {
        return main.findViewById(R.id.mode_grisview);
    }

    private List<String> tiles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++)
            titles.add(((TextView) grid().getAdapter().getView(i, null, grid()).findViewById(R.id.gridview_item_text)).getText().toString());
        return titles;
    }

    private void tap(int title) {
        // indexOf gives -1 when the title is not a shown tile, so only titles present in tiles()
        // can be tapped.
        shadowOf(grid()).performItemClick(tiles().indexOf(main.getString(title)));
    }

    /** The last app screen started since the last call, or null. */
    private String started() {
        String last = null;
        // The whole queue is drained and only the last intent with a component is kept; implicit
        // intents such as the geo view are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) last = i.getComponent().getClassName();
        return last;
    }

    /** Opens the screen the main screen started, as Android would, with the main screen stopped. */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> type) {
        // The child screen is created before the main screen is paused and stopped, the order
        // Android uses when one screen starts another.
        ActivityController<T> screen = Rig.follow(main, type);
        ctl.pause().stop();
        return screen;
    }

    /** Leaves a screen with Back: it is destroyed and the main screen comes back. */
    private void back(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        // The main screen goes through restart, start and resume, so code tied to coming back to
        // it runs.
        ctl.restart().start().resume();
    }

    private byte[] lastCommand() {
        // Throws if nothing has been sent yet.
        return Rig.unit.commands.get(Rig.unit.commands.size() - 1);
    }

    @Test
    public void handshakeMakesTheDeviceReady() {
        connect();
        assertArrayEquals(RemoteProtocol.connectCommandB, Rig.unit.commands.get(0));
        // Six seconds is long enough for more than one retry at the 2.5 s interval, so a single
        // 'C' command below shows that the acknowledgement stopped the retries.
        Rig.run(6000);
        int connects = 0;
        for (byte[] c : Rig.unit.commands) if (c[0] == 'C') connects++;
        assertEquals(1, connects);
        // With the default modes the grid has 13 tiles, the layout EqTest relies on when it picks
        // the last but one.
        assertEquals(13, tiles().size());
        Rig.unit.dropLink(); // on the main screen, after the picker was used once
        Rig.run(100);
        // The toast and the return to the device picker follow only from the dropped link, because
        // the picker was already used once to connect.
        assertTrue(ShadowToast.showedToast("Device connection was lost"));
        assertEquals(BTClientActivity.class.getName(), started());
    }

    @Test
    public void framesReachTheChipHandler() {
        Rig.unit.chip = 9;
        Rig.unit.platformType = 2;
        Rig.unit.volume = 21;
        connect();
        assertTrue(DspDataManager.getHandler() instanceof HiResEqualizer);
        assertEquals(2, AudioState.platformType);
        assertTrue(LinkManager.getInstance().isLinkAvailable());
        assertEquals(21, DspDataManager.getHandler().getVolume());
    }

    @Test
    public void gridFollowsTheDeviceAndPowerSendsSourceZero() {
        // Flags at indexes 0, 2 and 4 turn on Radio, AUX and USB; EQ and Settings appear even with
        // every flag off, as the later tests show.
        Rig.unit.modes = new int[]{1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        connect();
        assertEquals(List.of("Radio", "AUX", "USB", "EQ", "Settings"), tiles());
        View power = main.findViewById(R.id.bt_power);
        assertTrue(power.isShown());
        power.performClick();
        Rig.settle();
        // 0x5A 0x49 is 'Z','I', and the trailing 0 is source zero.
        assertArrayEquals(new byte[]{0x5A, 0x49, 0}, lastCommand());
    }

    @Test
    public void tilesOpenSourceScreensAndSourceZeroShowsTheMainView() {
        connect();
        tap(R.string.mode_radio);
        Rig.settle();
        back(open(RadioActivity.class));
        tap(R.string.mode_usb);
        Rig.settle();
        ActivityController<USBandSDActivity> usb = open(USBandSDActivity.class);
        assertEquals(main.getString(R.string.mode_usb), usb.get().getIntent().getStringExtra("MODE"));
        back(usb);
        tap(R.string.mode_aux);
        Rig.settle();
        back(open(AUXActivity.class));
        assertEquals(3, TemporarilySaveData.getInstance().getCurrentSourceMode());

        main.findViewById(R.id.bt_power).performClick();
        // Eleven seconds passes the 10 s after which the AUX screen would reopen if source 0 never
        // arrived.
        Rig.run(11000);
        assertEquals(0, TemporarilySaveData.getInstance().getCurrentSourceMode());
        assertNull(started()); // without source 0 the AUX screen reopens 10 s after coming back
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void commandsGoOutFramedInOrder() {
        connect();
        int before = Rig.unit.commands.size();
        tap(R.string.mode_aux);
        main.findViewById(R.id.bt_power).performClick();
        Rig.settle();
        // 'Z','B',3 selects AUX (source 3) and must leave before the power command, in the order
        // the taps were made.
        assertArrayEquals(new byte[]{0x5A, 0x42, 3}, Rig.unit.commands.get(before));
        assertArrayEquals(new byte[]{0x5A, 0x49, 0}, Rig.unit.commands.get(before + 1));
    }

    @Test
    public void backgroundChoiceIsKeptAndShown() {
        Rig.unit.modes = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // Settings on screen
        connect();
        // getChildAt works with the tile index because the grid has only three tiles here and all
        // of them are laid out.
        View tile = grid().getChildAt(tiles().indexOf(main.getString(R.string.mode_settring)));
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        SourceScreensTest.touch(grid(), MotionEvent.ACTION_DOWN, x, y); // a long press on Settings
        // Holding for 1000 ms is longer than Android's default long-press timeout, so the release
        // that follows is not taken as a tap.
        Rig.run(1000);
        SourceScreensTest.touch(grid(), MotionEvent.ACTION_UP, x, y);
        Rig.run(100); // the release is no tap: the background picker is the last screen started
        assertEquals(BackgroundActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        ActivityController<BackgroundActivity> picker = open(BackgroundActivity.class);
        shadowOf(picker.get().gridView).performItemClick(5);
        // Position 5 is stored under "background_select2" and mapped through
        // DspDataManager.modeImages both on the picker and, after Back, on the main screen.
        assertEquals(5, CarMediaPlayer.preferences.getInt("background_select2", -1));
        assertEquals(DspDataManager.modeImages[5], resId(picker.get().findViewById(R.id.bcakground)));
        back(picker);
        assertEquals(DspDataManager.modeImages[5], resId(main.backgroundLayout));
    }

    private static int resId(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void myCarViewWhenNotConnectedNavigates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(48.5);
        at.setLongitude(9.25);
        at.setTime(1000);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        // Launched without connecting, so the main screen shows the My Car view instead of the
        // grid.
        ctl = Rig.launch();
        main = ctl.get();
        Rig.run(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lay_mycar).getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
        assertNull(started()); // no device picker over it
        main.findViewById(R.id.bt_navi).performClick();
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The latitude and longitude appear twice, as the point and as the query.
        assertEquals("geo:48.5,9.25?q=48.5,9.25", geo.getDataString());
    }

    @Test
    public void volumeViewFollowsTheVolumeMode() {
        Rig.unit.volumeMode = 1;
        connect();
        assertTrue(CarMediaPlayer.chatView.isShown());
        assertEquals(R.drawable.mode_volume_d, shadowOf(CarMediaPlayer.chatView.getDrawable()).getCreatedFromResId());
        // The new volume mode is set while the AUX screen is in front, so the main screen must
        // pick it up when it comes back.
        Rig.unit.volumeMode = 0;
        tap(R.string.mode_aux);
        Rig.settle();
        ActivityController<AUXActivity> aux = open(AUXActivity.class);
        Rig.settle();
        back(aux);
        assertEquals(R.drawable.mode_volume_n, shadowOf(CarMediaPlayer.chatView.getDrawable()).getCreatedFromResId());
        // A configuration change recreates the activity, and the static chatView must still be
        // shown afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        assertTrue(CarMediaPlayer.chatView.isShown());
    }

    // ---- rules ----

    @Test
    public void framesSplitAcrossChunksAndZeroLength() {
        connect();
        // zb is a whole raw frame: bytes 0xFF 0xAA, a length byte, then the ZB body from zb[3].
        byte[] zb = new byte[20];
        zb[0] = (byte) 0xFF;
        zb[1] = (byte) 0xAA;
        zb[2] = 18;
        zb[3] = 'Z';
        zb[4] = 'B';
        // Flags start at body offset 3, so zb[6 + 4] is flag 4, the USB flag in the same order as
        // Rig.unit.modes.
        zb[6 + 4] = 1; // USB only
        // A zero-length frame comes first and must be skipped without losing place in the stream.
        Rig.unit.sendRaw(new byte[]{(byte) 0xFF, (byte) 0xAA, 0});
        // The split falls after the 'Z' of the body, so the reader has to keep the partial frame
        // until the rest arrives.
        Rig.unit.sendRaw(Arrays.copyOfRange(zb, 0, 4));
        Rig.unit.sendRaw(Arrays.copyOfRange(zb, 4, 20));
        Rig.run(300);
        assertEquals(List.of("USB", "EQ", "Settings"), tiles());
    }

    @Test
    public void handshakeAlternatesEveryTwoAndAHalfSecondsAtMostTenTimes() {
        // An empty handshake string leaves the unit never acknowledging, so the app keeps
        // retrying.
        Rig.unit.handshake = "";
        connect();
        List<byte[]> sent = Rig.unit.commands;
        int n = sent.size();
        while (sent.size() == n) Rig.run(50);
        // No send within 2400 ms and one more by 2600 ms means the retry interval is 2.5 s.
        Rig.run(2400);
        assertEquals(n + 1, sent.size());
        Rig.run(200);
        assertEquals(n + 2, sent.size());
        Rig.run(30000);
        // After thirty more seconds the retries have stopped at ten commands in all.
        assertEquals(10, sent.size());
        for (int i = 0; i < sent.size(); i++)
            assertArrayEquals(i % 2 == 0 ? RemoteProtocol.connectCommandB : RemoteProtocol.connectCommandA, sent.get(i));
        // frames before the ack are dropped; the ack makes the device ready
        Rig.unit.send(new byte[]{'Z', 'B', 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Rig.run(200);
        assertEquals(2, tiles().size());
        // The ASOK frame is the acknowledgement, and after it the same ZB adds the Radio tile.
        Rig.unit.send(new byte[]{'A', 'S', 'O', 'K', 1, 8});
        Rig.unit.send(new byte[]{'Z', 'B', 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Rig.run(200);
        assertEquals(List.of("Radio", "EQ", "Settings"), tiles());
    }

    @Test
    public void remoteDeviceHandsOverToRemoteActivity() {
        // A handshake string of this form sends the app to RemoteActivity and finishes the main
        // screen.
        Rig.unit.handshake = "REMOTE-LINK v1";
        connect();
        assertEquals(RemoteActivity.class.getName(), started());
        assertTrue(main.isFinishing());
    }

    @Test
    public void modeSwitchSendsFirstAndOpensOnReplyOrDirectlyWhenCurrent() {
        connect();
        started();
        // AUX is not the current source yet, so the tap only sends the switch, and the screen
        // opens after the unit's reply.
        tap(R.string.mode_aux);
        assertNull(started());
        Rig.settle();
        ActivityController<AUXActivity> aux = Rig.follow(main, AUXActivity.class);
        aux.pause().stop().destroy();
        int sent = Rig.unit.commands.size();
        // AUX is now current, so the tap opens the screen at once and sends no 0x42 ('B') switch
        // command.
        tap(R.string.mode_aux);
        assertEquals(AUXActivity.class.getName(), started());
        Rig.settle();
        for (byte[] c : Rig.unit.commands.subList(sent, Rig.unit.commands.size()))
            assertFalse(c[1] == 0x42);
    }
}
