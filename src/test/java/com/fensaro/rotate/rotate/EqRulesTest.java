/*
 * Covers the audio rules below the EQ screens: how the crossover slots step and clamp, the frames
 * they build and read back, how each reported chip picks its AudioState handler in DspDataManager,
 * and how that handler stores the ZC and ZF frames. frame and echo build device frames in the form
 * the app stores, with a leading length byte. report selects a chip through a ZS frame and returns
 * the handler, which the tests then feed through dispatch. DspDataManager is shared static state:
 * each check depends on the chip reported or set just before it.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fensaro.rotate.rotate.audio.AudioState;
import com.fensaro.rotate.rotate.audio.BandEqualizer;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.audio.FullDspHandler;
import com.fensaro.rotate.rotate.audio.HiResEqualizer;
import com.fensaro.rotate.rotate.audio.LegacyEqualizer;
import com.fensaro.rotate.rotate.audio.PartialDspHandler;
import com.fensaro.rotate.rotate.audio.PassThroughDspHandler;
import com.fensaro.rotate.rotate.audio.PowerModeHandler;
import com.fensaro.rotate.rotate.audio.SettingsHandler;
import com.fensaro.rotate.rotate.audio.StubChannelHandler;
import com.fensaro.rotate.rotate.audio.StubDeviceHandler;
import com.fensaro.rotate.rotate.audio.Type40Handler;
import com.fensaro.rotate.rotate.audio.Type5Handler;
import com.fensaro.rotate.rotate.protocol2.HlpData;
import com.fensaro.rotate.rotate.protocol2.HlpDataFy;
import com.fensaro.rotate.rotate.protocol2.HlpDataFy2;
import com.fensaro.rotate.rotate.protocol2.SoundEffectPanel;
import com.fensaro.rotate.rotate.view.MySpinner;

import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the EQ jobs rest on: crossover stepping and frames, the chip handlers, the effects panel. */
@RunWith(RobolectricTestRunner.class)
public class EqRulesTest {
    private static void repeat(int n, Runnable step) {
        for (int i = 0; i < n; i++) step.run();
    }

    /** A device frame as the app stores it: [L, body...]. */
    private static byte[] frame(int... body) {
        byte[] f = new byte[body.length + 1];
        // The length byte counts itself too. For example, frame('Z','S',1,0,0,5) is 7 bytes long
        // and starts with 7.
        f[0] = (byte) f.length;
        for (int i = 0; i < body.length; i++) f[i + 1] = (byte) body[i];
        return f;
    }

    /** The stand-in's echo of an EQ command {5A,46,sub,...}: ZF with the chip at [3]. */
    private static byte[] echo(int chip, byte[] command) {
        byte[] f = new byte[command.length + 2];
        // The two command header bytes are replaced by 'Z', 'F' and the chip, so the result is two
        // bytes longer than the command. A 5-byte command {5A,46,0,4,0} becomes
        // {7,'Z','F',chip,0,4,0}, and command byte k lands at index k+2.
        f[0] = (byte) f.length;
        f[1] = 'Z';
        f[2] = 'F';
        f[3] = (byte) chip;
        System.arraycopy(command, 2, f, 4, command.length - 2);
        return f;
    }

    private static AudioState report(int chip) {
        // The chip sits at index 6 of this type-0 ZS frame, and the handler is read back from
        // DspDataManager.
        DspDataManager.getInstance().dispatchData(0, frame('Z', 'S', 1, 0, 0, chip));
        return DspDataManager.getHandler();
    }

    private static void dispatch(int type, byte[] frame) {
        DspDataManager.getInstance().dispatchData(type, frame);
    }

    @Test
    public void crossoverStepsClampAtTheirEnds() {
        HlpData plain = new HlpData();
        // At 20 Hz, prevHz stays at 20, and 30 steps up stop at 20000.
        plain.prevHz();
        assertEquals(20, plain.getHz());
        repeat(30, plain::nextHz);
        assertEquals(20000, plain.getHz());
        repeat(9, plain::nextHlpType);
        assertEquals(3, plain.getHlpType());
        repeat(9, plain::prevHlpType);
        assertEquals(0, plain.getHlpType());
        plain.setHz(20);
        plain.setHz(1234); // not in the table: the next step goes from 20's place
        assertEquals(50, plain.nextHz());

        HlpDataFy fy = new HlpDataFy();
        fy.setSpeakType(1);
        assertEquals(20000, fy.nextHz());
        assertEquals(18000, fy.prevHz());
        repeat(9, fy::nextHlpTypeHigh);
        assertEquals(4, fy.getHlpTypeHigh());
        assertTrue(fy.hasHlp());
        fy.setSpeakType(4); // tables swapped
        assertEquals(250, fy.nextHz());
        assertEquals(20000, fy.nextHzHigh());
        assertEquals(18000, fy.prevHzHigh());
        assertFalse(fy.hasHlp());
        fy.setSpeakType(1); // the tables swap back
        assertEquals(18000, fy.prevHz());
        assertEquals(25, fy.nextHzHigh());

        HlpDataFy2 fy2 = new HlpDataFy2();
        fy2.setSpeakType(7); // 630..6300 Hz, slope 2
        // Under speak type 7, 6300 is the top of the low-pass range, so nextHz stays there.
        assertEquals(6300, fy2.nextHz());
        fy2.setHz(700);
        repeat(200, fy2::nextHzHigh);
        assertEquals(700, fy2.getHzHigh()); // never above the low-pass frequency
        // The high-pass now sits at 700, so the low-pass cannot step down past it and stays at
        // 700.
        assertEquals(700, fy2.prevHz());
        repeat(200, fy2::prevHzHigh);
        assertEquals(630, fy2.getHzHigh());
        repeat(9, fy2::nextHlpType);
        assertEquals(5, fy2.getHlpType());
    }

    @Test
    public void crossoverFramesAndTheirEcho() {
        HlpData plain = new HlpData();
        plain.setSpeakType(2);
        repeat(19, plain::nextHz);
        plain.nextHlpType();
        assertArrayEquals(new byte[]{0x5A, 0x46, 7, 2, 0x4E, 0x20, 1, 0}, plain.toBytes());

        HlpDataFy fy = new HlpDataFy();
        fy.setSpeakType(1);
        fy.nextHzHigh();
        fy.nextHlpTypeHigh();
        assertArrayEquals(new byte[]{0x5A, 0x46, 7, 1, 0x4E, 0x20, 0, 0, 25, 1, 0}, fy.toBytes());

        HlpDataFy2 fy2 = new HlpDataFy2();
        fy2.setSpeakType(7);
        assertArrayEquals(new byte[]{0x5A, 0x46, 7, 2, 1, 0x18, (byte) 0x9C, 2, 0x02, 0x76, 2, 0}, fy2.toBytes());
        // the unit's echo reads back into a fresh slot; a slope out of range is refused whole
        HlpDataFy2 back = new HlpDataFy2();
        // Moves the low-pass from 6300 to 6299, so a read of 6299 can only have come from the
        // echo.
        fy2.prevHz();
        back.parse(echo(0x38, fy2.toBytes()));
        assertEquals(6299, back.getHz());
        assertEquals(630, back.getHzHigh());
        assertEquals(2, back.getHlpTypeHigh());
        byte[] bad = echo(0x38, fy2.toBytes());
        // Through echo's shift of two, these writes change command bytes 7 and 5. After the
        // refused parse, back still holds 6299 from the first echo, so no field was changed.
        bad[9] = 6;
        bad[7] = 0;
        back.parse(bad);
        assertEquals(6299, back.getHz());
    }

    @Test
    public void everyChipsPacketsLandInItsHandler() {
        Object[][] chips = {{1, PartialDspHandler.class}, {0, StubChannelHandler.class}, {2, FullDspHandler.class},
                {3, StubDeviceHandler.class}, {4, PassThroughDspHandler.class}, {5, Type5Handler.class},
                {6, SettingsHandler.class}, {7, LegacyEqualizer.class}, {9, HiResEqualizer.class},
                {8, PowerModeHandler.class}, {0x18, PowerModeHandler.class}, {0x28, Type40Handler.class},
                {0x38, BandEqualizer.class}};
        // Each chip is reported in turn, and the handler class must match the one listed with it.
        // Both 8 and 0x18 select PowerModeHandler.
        for (Object[] c : chips) assertSame("chip " + c[0], c[1], report((Integer) c[0]).getClass());
        AudioState h = report(0x38);
        assertSame(h, report(0x38)); // the same chip again keeps its state
        // Chip 0x10 is not in the table, so the handler from 0x38 stays in place.
        assertSame(h, report(0x10)); // an unknown chip keeps the handler

        // sound field (ZC): chips 0, 1 gains 1..3 at [8..10]; chips 2, 3 gains 0..3 at [9..12]
        h = report(0);
        // On chips 0 and 1, gain 0 is not taken from the frame and stays 0, while 11, 12 and 13
        // fill gains 1 to 3.
        dispatch(3, frame('Z', 'C', 0, 0, 7, 7, 1, 11, 12, 13, 2));
        assertArrayEquals(new int[]{0, 11, 12, 13}, h.getGains());
        h = report(1);
        dispatch(3, frame('Z', 'C', 0, 1, 7, 7, 1, 21, 22, 23, 2));
        assertArrayEquals(new int[]{0, 21, 22, 23}, h.getGains());
        h = report(2);
        dispatch(3, frame('Z', 'C', 0, 0, 7, 7, 1, 0, 30, 31, 32, 33, 2));
        assertArrayEquals(new int[]{30, 31, 32, 33}, h.getGains());
        h = report(3);
        dispatch(3, frame('Z', 'C', 0, 1, 7, 7, 1, 0, 40, 41, 42, 43, 2));
        assertArrayEquals(new int[]{40, 41, 42, 43}, h.getGains());
        h = report(4);
        // Chip 4's handler does not take the ZC frame, so its gains stay all zero.
        dispatch(3, frame('Z', 'C', 0, 0, 7, 7, 1, 0, 30, 31, 32, 33, 2));
        assertArrayEquals(new int[4], h.getGains());

        // EQ (ZF), chip at [3]: legacy banks and band gains, the preset picks the bank
        for (int chip : new int[]{5, 7, 9}) {
            h = report(chip);
            // Sub 8 fills bank 2 from the values that follow, so 21, the second value, is band 1's
            // gain. The sub-1 frame below sets band 3 of bank 0 to 5.
            dispatch(6, frame('Z', 'F', chip, 8, 2, 20, 21, 22));
            assertTrue(h.getEqualizer(2).getBands()[1].toString().contains("gain=21"));
            dispatch(6, frame('Z', 'F', chip, 1, 3, 0, 100, 5));
            assertTrue(h.getEqualizer(0).getBands()[3].toString().contains("gain=5"));
            // The echoed preset 4 makes bank 4 the constants the handler uses.
            dispatch(6, echo(chip, new byte[]{0x5A, 0x46, 0, 4, 0}));
            assertSame(h.getEqualizer(4), h.getEqConstants());
            dispatch(6, echo(chip, new HlpData() {{ setSpeakType(2); }}.toBytes())); // not power mode: no crossover
            assertEquals(0, h.getCurrentHlpData().getSpeakType());
        }
        h = report(6);
        dispatch(6, frame('Z', 'F', 6, 2, 1, 2, 3, 4, 5));
        // The fifth value, 5, is not kept among the four coefficients.
        assertArrayEquals(new int[]{1, 2, 3, 4}, h.getCoefficients());
        dispatch(6, frame('Z', 'F', 6, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertArrayEquals(new int[]{10, 11, 12}, h.getBandGains()[3]);
        // power mode: balance rows and the crossover slot the echo names
        int[] power = {8, 0x18, 0x28};
        for (int i = 0; i < power.length; i++) {
            h = report(power[i]);
            // Each power chip reads the echoed speak type into its current crossover slot, giving
            // speak types 1, 2 and 3 for the three chips in turn.
            dispatch(6, echo(power[i], h.getHlpData(i + 1).toBytes()));
            assertEquals(i + 1, h.getCurrentHlpData().getSpeakType());
        }
        // The last chip handled in the loop, 0x28, uses the HlpDataFy form of crossover slot.
        assertTrue(h.getCurrentHlpData() instanceof HlpDataFy);
        h = report(8);
        dispatch(6, frame('Z', 'F', 8, 2, 1, 40, 50));
        assertArrayEquals(new int[]{1, 40, 50}, h.getBandGains()[1]);
        // band chip: crossover slot by channel and type, band frequency, Q and gain
        h = report(0x38);
        HlpDataFy2 sent = new HlpDataFy2();
        sent.setSpeakType(5);
        // This step takes the high-pass slope from 2 to 3, which the handler must then report.
        sent.nextHlpTypeHigh();
        dispatch(6, echo(0x38, sent.toBytes()));
        assertEquals(5, h.getCurrentHlpData().getSpeakType());
        assertEquals(3, h.getCurrentHlpData().getHlpTypeHigh());
        // A frame for channel 3 changes nothing, so the slot from the echo stays current.
        dispatch(6, frame('Z', 'F', 0x38, 7, 3, 1, 0, 0, 0)); // channel 3 has no slot
        assertEquals(5, h.getCurrentHlpData().getSpeakType());
        dispatch(6, frame('Z', 'F', 0x38, 1, 9, 4, 0x03, (byte) 0xE8, 7, 8));
        // The frame sets band 4 of bank 9, with the frequency from the two bytes after the band
        // index, then Q 7 and gain 8.
        assertTrue(h.getEqualizer(9).getBands()[4].toString().contains("1000Hz, q=7, gain=8"));
    }

    @Test
    public void presetSpinnerReselectsWithoutAListener() {
        MySpinner presets = new MySpinner(RuntimeEnvironment.getApplication());
        presets.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new String[]{"Pop", "Rock"}));
        // No OnItemSelectedListener is set, and selecting the same position again, with and
        // without animation, must not throw and must keep position 0.
        presets.setSelection(0);
        presets.setSelection(0, false);
        assertEquals(0, presets.getSelectedItemPosition());
    }

    @Test
    public void effectsPanelRoundTripsThroughTheUnitsEcho() {
        // The frames depend on the current chip, so the chip is set before any frame is built.
        // With 0x28 set, the full frame becomes the 5-byte enhance frame.
        DspDataManager.getInstance().setAudioChip(7);
        SoundEffectPanel app = new SoundEffectPanel();
        app.setSurround(true);
        app.setAttenuation(14);
        app.setSub1On(true);
        app.setSub1Level(24);
        app.setSub2Level(3);
        SoundEffectPanel shown = new SoundEffectPanel();
        // Each frame is echoed under chip 7 and parsed into a new panel. The values must come
        // back, and the frames the panel builds from them must match the sent frames byte for
        // byte.
        shown.parseSurround(echo(7, app.getFullFrame()));
        shown.parseSub(echo(7, app.getSubFrame()));
        assertEquals(14, shown.getAttenuation());
        assertEquals(24, shown.getSub1Level());
        assertEquals(3, shown.getSub2Level());
        assertArrayEquals(app.getFullFrame(), shown.getFullFrame());
        assertArrayEquals(app.getSubFrame(), shown.getSubFrame());
        assertArrayEquals(new byte[]{0x5A, 0x46, 4, 1, 0, 0, 0}, app.getFullFrame());
        // short frames change nothing; type 40 sends enhance alone
        shown.parseSurround(frame('Z', 'F', 7, 4, 0, 0));
        shown.parseSub(frame('Z', 'F', 7, 6, 0, 0, 0));
        assertEquals(14, shown.getAttenuation());
        assertEquals(24, shown.getSub1Level());
        DspDataManager.getInstance().setAudioChip(0x28);
        app.setEnhance(true);
        assertArrayEquals(new byte[]{0x5A, 0x46, 6, 1, 0}, app.getFullFrame());
    }
}
