/*
 * Feeds hand-built frame bodies straight into DspDataManager.dispatchData, without the link, and
 * checks that each packet type ends up in AudioState, TemporarilySaveData, DabData or RadioState;
 * it also checks frame building and the power-support check. receive builds the [L, body] form
 * with L equal to the body length plus one and takes the handler code from the two letters after
 * L. In sharedPacketsLandInTheirState the ZS frame goes first, because it sets the chip, and the
 * handler fetched after it is the one later asserts read.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.rotate.rotate.audio.AudioState;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.data.TemporarilySaveData;
import com.fensaro.rotate.rotate.protocol.ProtocolUtils;
import com.fensaro.rotate.rotate.protocol2.DabData;
import com.fensaro.rotate.rotate.protocol2.RadioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure protocol rules: framing, and each shared packet type landing in its state. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Before
    public void setUp() {
        Rig.reset(true);
    }

    /** Hands a frame body ("ZB", ...) to the handler as ModeActivity does: [L, body...]. */
    private static void receive(int... body) {
        byte[] frame = new byte[body.length + 1];
        frame[0] = (byte) frame.length;
        for (int i = 0; i < body.length; i++) frame[i + 1] = (byte) body[i];
        // The two letters at offsets 1 and 2 ("ZB", "AS", ...) choose the device code the frame is
        // dispatched under.
        DspDataManager.getInstance().dispatchData(ProtocolUtils.parseDeviceCode(new String(frame, 1, 2)), frame);
    }

    @Test
    public void commandFramesAndPowerSupport() {
        // buildFrame puts 0xFF 0xAA in front, followed by the payload length (3 here) and the
        // payload.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAA, 3, 0x5A, 0x42, 1}, ProtocolUtils.buildFrame(new byte[]{0x5A, 0x42, 1}));
        TemporarilySaveData.DeviceInfo info = TemporarilySaveData.getDeviceInfo();
        // The last byte decides support: 8 is supported, while 7 and 0x88 (a negative value as a
        // signed byte) are not.
        info.setPowerInfo(new byte[]{7, 'A', 'S', 'O', 'K', 1, 8});
        assertTrue(info.isPowerSupported());
        info.setPowerInfo(new byte[]{7, 'A', 'S', 'O', 'K', 1, 7});
        assertFalse(info.isPowerSupported());
        info.setPowerInfo(new byte[]{7, 'A', 'S', 'O', 'K', 1, (byte) 0x88});
        assertFalse(info.isPowerSupported());
    }

    @Test
    public void sharedPacketsLandInTheirState() {
        receive('Z', 'S', 1, 0, 0, 9); // ZS: display mode, chip 9
        assertEquals(9, DspDataManager.getChipType());
        assertEquals(1, AudioState.displayMode);
        AudioState state = DspDataManager.getHandler();

        // Byte 2 is the source (5), and the 14 bytes after byte 3 become the enabled flags, with
        // flags 4 and 13 set here.
        receive('Z', 'B', 5, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        assertEquals(5, TemporarilySaveData.getInstance().getCurrentSourceMode());
        assertEquals(5, state.getCurrentSource());
        assertArrayEquals(new int[]{1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1}, TemporarilySaveData.getInstance().getEnabledFlags());

        // The last two bytes, 0x07 0xD0 read big-endian, give playing id 2000.
        receive('Z', 'A', 2, 0, 3, 0, 9, 0, 12, 0, 200, 1, 4, 0, 0, 7, 0xD0);
        DabData player = state.getDabData();
        assertEquals(2, player.getMsgType());
        assertEquals(3, player.getTrack()); // track number
        assertEquals(9, player.getElapsed()); // elapsed
        assertEquals(12, player.getTrackCount()); // track count
        assertEquals(200, player.getDuration());
        assertEquals(1, player.getPlayStatus());
        assertEquals(4, player.getMode());
        assertEquals(2000, player.getPlayingId());
        // An elapsed byte of 0xFF makes the whole frame ignored, so the track stays at 3.
        receive('Z', 'A', 2, 0, 4, 0xFF, 0, 0, 12, 0, 200, 1, 4); // elapsed FF: ignored
        assertEquals(3, player.getTrack());

        // Subtype 1 carries the frequency list, where the pair 0x02 0xD9 at index 2 gives 729;
        // subtype 2 sets the current frequency to 0x03E7 = 999, and subtype 3 sets TA and PTY.
        receive('Z', 'D', 1, 2, 1, 1, 3, 0x02, 0x13, 0x02, 0x64, 0x02, 0xD9, 0x03, 0xE7, 0x04, 0xBF, 0x06, 0x42);
        receive('Z', 'D', 2, 0x03, 0xE7);
        receive('Z', 'D', 3, 1, 0, 5);
        RadioState radio = state.getRadioState();
        assertEquals(2, radio.getCurrentIndex());
        assertFalse(radio.isFm());
        assertEquals(729, radio.getValueAt(2));
        assertEquals(999, radio.getCurrentFrequency());
        assertEquals(1, radio.getTaMode());
        assertEquals(5, radio.getPtyCode());

        // This frame is ten bytes after 'Z','E'; the same frame one byte shorter is dropped, so
        // the volume stays at 30.
        receive('Z', 'E', 30, 5, 9, 1, 40, 14, 14, 0, 1);
        assertEquals(30, state.getVolume());
        assertEquals(9, state.getHighVolume());
        assertEquals(1, state.getMode());
        assertEquals(0, state.getStereoscopicState());
        assertEquals(1, TemporarilySaveData.getInstance().getVolumePanelFlag());
        receive('Z', 'E', 31, 5, 9, 1, 40, 14, 14, 0); // one byte short: ignored
        assertEquals(30, state.getVolume());

        receive('Z', 'T', 1, 'B', ' ', 'B', 'C', 0);
        // Subtype 3 sets the progress (60) without clearing the title set by subtype 1.
        receive('Z', 'T', 3, 60);
        assertEquals("BBC", state.getDabData().getTitle());
        assertEquals(60, state.getDabData().getProgress());

        // Platform type 3 comes from byte 4, and byte 5 (0x0D) yields the three mode and feature
        // results asserted below.
        receive('A', 'S', 'O', 'K', 3, 0x0D);
        assertEquals(3, AudioState.platformType);
        assertFalse(DspDataManager.getInstance().isUserMode());
        assertEquals(1, DspDataManager.getInstance().getSubMode());
        assertTrue(DspDataManager.getInstance().hasFeatureFlag());
    }
}
