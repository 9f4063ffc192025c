/*
 * Drives the EQ screens through the main grid against Rig.unit, a scripted head unit, and checks
 * both what the screens show and what frames they send back. connect resets Rig, seeds the unit's
 * held EQ frames, chip and source, and resets EQActivity's statics before connecting. tapEq and
 * openEq work on the ModeActivity that connect returns, so they must come after it. report changes
 * the chip in the middle of a test with a ZS frame, and the next openEq then starts the screen for
 * the new chip. held reads back the frames the unit stores per chip and key, which is how each
 * send is checked.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensaro.rotate.rotate.protocol2.SoundEffectPanel;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.HLPView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;


/** The EQ screen opened from the main grid, with the head-unit stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class EqTest {
    /** A head unit with this chip (holding these EQ frames, if any) on source AUX, connected as a user does it. */
    private static ModeActivity connect(int chip, Map<Integer, byte[]> held) {
        // The reset runs first, so the eq map, chip and source written below are not overwritten
        // before connecting.
        Rig.reset(true);
        if (held != null) Rig.unit.eq.put(chip, held);
        Rig.unit.chip = chip;
        Rig.unit.source = 3;
        // Static fields outlive an activity and stay set between tests in one JVM, so a previous
        // test's panel or preset mode would otherwise leak into this one.
        try { // the EQ screen's statics, as in a fresh process
            Rig.set(EQActivity.class, "effects", new SoundEffectPanel());
            Rig.set(EQActivity.class, "presetMode", 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The chip and held frames are already on the unit here, so the first frames after
        // connecting carry them.
        ModeActivity main = Rig.connect().get();
        return main;
    }

    /** Taps the EQ tile (last but one) and returns the screen it starts. */
    private static Intent tapEq(ModeActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        GridView grid = main.findViewById(R.id.mode_grisview);
        // With the default 13 tiles this is index 11, one before the last tile.
        int eq = grid.getAdapter().getCount() - 2;
        // A fresh item view is built for the click, and the position is passed both as position
        // and as id.
        grid.performItemClick(grid.getAdapter().getView(eq, null, grid), eq, eq);
        return shadowOf(main).getNextStartedActivity();
    }

    private static EQActivity openEq(ModeActivity main) {
        Intent intent = tapEq(main);
        // The activity class comes from the intent, so the subclass picked for the chip
        // (EQ3Activity, AP3768EQActivity, ...) is what gets built; setup takes it through create,
        // start and resume.
        EQActivity eq = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        Rig.settle();
        return eq;
    }

    @SuppressWarnings("unchecked")
    private static Class<EQActivity> classOf(Intent intent) {
        try {
            // The unchecked cast only sets the static type, and Class.forName loads whatever class
            // the intent names.
            return (Class<EQActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The chip the unit reports now (a new ZS frame). */
    private static void report(int chip) {
        Rig.unit.chip = chip;
        // ProtocolTest shows the layout: byte 2 is the display mode and the last byte is the chip,
        // so 'Z','S',1,0,0,9 sets chip 9.
        Rig.unit.send(new byte[]{'Z', 'S', 1, 0, 0, (byte) chip});
        // The frame is only sent, so the 300 ms lets it be handled before the next tap reads the
        // chip.
        Rig.run(300);
    }

    private static String text(EQActivity eq, int id) {
        return ((TextView) eq.findViewById(id)).getText().toString();
    }

    private static void click(EQActivity eq, int id, int times) {
        for (int i = 0; i < times; i++) eq.findViewById(id).performClick();
    }

    private static int image(EQActivity eq, int id) {
        // Compares by the resource id the drawable was built from, which the tests match against
        // R.mipmap ids.
        return shadowOf(((ImageView) eq.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Map<Integer, byte[]> held(int chip) {
        return Rig.unit.eq.get(chip);
    }

    /** Gives the crossover chart a surface of its own (Robolectric's has no canvas) and lays it out. */
    private static Bitmap chart(EQActivity eq) throws Exception {
        HLPView view = eq.findViewById(R.id.eq_hlp_view);
        Bitmap bitmap = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
        // The proxy returns a Canvas over the 900×400 bitmap for lockCanvas and null for every
        // other SurfaceHolder method, so each frame the view draws lands in the returned bitmap.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(EqTest.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
        // HLPView keeps its own holder in a private field, so that field is replaced rather than
        // only passing the proxy to surfaceChanged.
        Field f = HLPView.class.getDeclaredField("holder");
        f.setAccessible(true);
        f.set(view, holder);
        // The width and height match the bitmap, so the chart is laid out to cover it.
        view.surfaceChanged(holder, 0, 900, 400);
        return bitmap;
    }

    @Test
    public void eqTileOpensTheChipsScreen() {
        ModeActivity main = connect(7, null);
        // chips and screens pair up by index: chips 0 to 3 open EQ3Activity, 4 opens EQ2Activity,
        // 6 opens EQActivity itself, and 5 and 7 up to 0x38 open AP3768EQActivity.
        int[] chips = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x18, 0x28, 0x38};
        Class<?>[] screens = {EQ3Activity.class, EQ3Activity.class, EQ3Activity.class, EQ3Activity.class,
                EQ2Activity.class, AP3768EQActivity.class, EQActivity.class, AP3768EQActivity.class,
                AP3768EQActivity.class, AP3768EQActivity.class, AP3768EQActivity.class, AP3768EQActivity.class,
                AP3768EQActivity.class};
        for (int i = 0; i < chips.length; i++) {
            report(chips[i]);
            Intent started = tapEq(main);
            assertEquals("chip " + chips[i], screens[i].getName(), started.getComponent().getClassName());
            EQActivity eq = Robolectric.buildActivity(classOf(started), started).setup().get();
            // Every screen, whatever the chip, starts on speaker 1.
            assertEquals("1", text(eq, R.id.eq_speaker));
        }
    }

    @Test
    public void heldEqStateShowsOnTheScreen() {
        Map<Integer, byte[]> held = new java.util.LinkedHashMap<>();
        // Key 0 holds the preset frame, and its byte 4 (3 here) becomes the spinner position
        // asserted below.
        held.put(0, new byte[]{'Z', 'F', 0x38, 0, 3, 0});
        held.put(4, new byte[]{'Z', 'F', 0x38, 4, 1, 1, 9, 0});
        held.put(6, new byte[]{'Z', 'F', 0x38, 6, 1, 20, 0, 4, 0});
        // Bytes 6 and 7 read big-endian give 0x0BB8 = 3000, shown as "3000Hz", and byte 10 (100)
        // is the high-pass value shown as "100Hz".
        held.put(704, new byte[]{'Z', 'F', 0x38, 7, 1, 1, 0x0B, (byte) 0xB8, 2, 0, 100, 1, 0});
        ModeActivity main = connect(0x38, held);
        EQActivity eq = openEq(main);
        assertEquals(3, ((Spinner) eq.findViewById(R.id.eq_preset)).getSelectedItemPosition());
        assertEquals("-5(dB)", text(eq, R.id.eq_attenuation));
        assertEquals(R.mipmap.switch_on, image(eq, R.id.eq_surround_switch));
        assertEquals("8(dB)", text(eq, R.id.eq_sub1_text));
        assertEquals("-8(dB)", text(eq, R.id.eq_sub2_text));
        assertEquals("5", text(eq, R.id.eq_speaker));
        assertEquals("3000Hz", text(eq, R.id.eq_hz));
        assertEquals("100Hz", text(eq, R.id.eq_hz_high));
        // and while it is shown
        Rig.unit.send(new byte[]{'Z', 'F', 0x38, 0, 5, 0});
        // Here bytes 6 and 7 are 0x0258 = 600, hence "600Hz".
        Rig.unit.send(new byte[]{'Z', 'F', 0x38, 7, 2, 2, 0x02, 0x58, 0, 0, 63, 0, 0});
        Rig.run(300);
        assertEquals(5, ((Spinner) eq.findViewById(R.id.eq_preset)).getSelectedItemPosition());
        assertEquals("9", text(eq, R.id.eq_speaker));
        assertEquals("600Hz", text(eq, R.id.eq_hz));
        // the user's preset goes out
        ((Spinner) eq.findViewById(R.id.eq_preset)).setSelection(2);
        Rig.settle();
        assertArrayEquals(new byte[]{'Z', 'F', 0x38, 0, 2, 0}, held(0x38).get(0));
        // a power-mode unit's crossover: speaker 2 at 1000 Hz, 12 dB
        Rig.unit.eq.put(0x08, new java.util.HashMap<>(Map.of(703, new byte[]{'Z', 'F', 0x08, 7, 1, 0x03, (byte) 0xE8, 2, 0})));
        report(0x08);
        eq = openEq(main);
        assertEquals("2", text(eq, R.id.eq_speaker));
        assertEquals("1K", text(eq, R.id.eq_hz));
        assertEquals("12 dB", text(eq, R.id.eq_slope));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void crossoverStepsDrawsAndSends() throws Exception {
        ModeActivity main = connect(0x38, null);
        EQActivity eq = openEq(main);
        Bitmap chart = chart(eq);
        // Eight clicks on next step the speaker from 1 to 9, and each step is checked after
        // settling.
        for (int s = 2; s <= 9; s++) {
            click(eq, R.id.eq_speaker_next, 1);
            Rig.settle();
            assertEquals(String.valueOf(s), text(eq, R.id.eq_speaker));
        }
        // An immutable copy is kept because the chart bitmap itself is drawn over by the next
        // changes.
        Bitmap before = chart.copy(Bitmap.Config.ARGB_8888, false);
        click(eq, R.id.eq_hz_prev, 1);
        click(eq, R.id.eq_slope_next, 1);
        Rig.settle();
        assertEquals("629Hz", text(eq, R.id.eq_hz));
        assertEquals("24 dB", text(eq, R.id.eq_slope));
        assertFalse(before.sameAs(chart));
        // The sent frame carries the new frequency as 0x0275 = 629, matching "629Hz", and byte 8
        // changes along with the slope step.
        assertArrayEquals(new byte[]{'Z', 'F', 0x38, 7, 2, 2, 0x02, 0x75, 3, 0, 63, 2, 0}, held(0x38).get(708));
        // a type 40 unit: HlpDataFy, six speakers, 4 and 5 without the high-pass row
        report(0x28);
        eq = openEq(main);
        // Four clicks reach speaker 5, which has no high-pass row on this chip.
        click(eq, R.id.eq_speaker_next, 4);
        click(eq, R.id.eq_hz_prev, 1);
        Rig.settle();
        assertEquals("5", text(eq, R.id.eq_speaker));
        assertEquals(View.GONE, eq.findViewById(R.id.eq_high_row).getVisibility());
        assertEquals("200Hz", text(eq, R.id.eq_hz));
        // Bytes 6 and 7 (0, 200) carry the 200 Hz shown after one step down.
        assertArrayEquals(new byte[]{'Z', 'F', 0x28, 7, 4, 0, (byte) 200, 0, 0x4E, 0x20, 0, 0}, held(0x28).get(712));
    }

    @Test
    public void soundEffectsShowSendAndFollowTheUnit() {
        ModeActivity main = connect(7, null);
        EQActivity eq = openEq(main);
        // Each change is made through the UI, and the sends are checked only after the settle
        // below.
        click(eq, R.id.eq_surround_switch, 1);
        click(eq, R.id.eq_attenuation_plus, 2);
        click(eq, R.id.eq_sub1_switch, 1);
        View bar = eq.findViewById(R.id.eq_sub1_bar);
        long t = SystemClock.uptimeMillis();
        // The press and release land at a quarter of the bar's height, which the screen turns into
        // 6 dB for sub 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 4f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() / 4f, 0));
        Rig.settle();
        assertEquals(R.mipmap.switch_on, image(eq, R.id.eq_surround_switch));
        assertEquals("-2(dB)", text(eq, R.id.eq_attenuation));
        assertEquals("6(dB)", text(eq, R.id.eq_sub1_text));
        // Key 4 holds the surround and attenuation frame and key 6 the sub frame; both must hold
        // the values just set.
        assertArrayEquals(new byte[]{'Z', 'F', 7, 4, 1, 0, 12, 0}, held(7).get(4));
        assertArrayEquals(new byte[]{'Z', 'F', 7, 6, 1, 18, 0, 0, 0}, held(7).get(6));
        // The unit then reports other values, and the screen must follow them: surround off,
        // enhance on, -4 dB, sub 2 at 8 dB.
        Rig.unit.send(new byte[]{'Z', 'F', 7, 4, 0, 1, 10, 0});
        Rig.unit.send(new byte[]{'Z', 'F', 7, 6, 0, 3, 1, 20, 0});
        Rig.run(300);
        assertEquals(R.mipmap.switch_off, image(eq, R.id.eq_surround_switch));
        assertEquals(R.mipmap.switch_on, image(eq, R.id.eq_enhance_switch));
        assertEquals("-4(dB)", text(eq, R.id.eq_attenuation));
        assertEquals("8(dB)", text(eq, R.id.eq_sub2_text));
        // a type 40 unit takes enhance alone and tells it back as its surround frame
        report(0x28);
        eq = openEq(main);
        // On chip 0x28 the surround row is hidden and only enhance is left.
        assertEquals(View.GONE, eq.findViewById(R.id.eq_surround_row).getVisibility());
        click(eq, R.id.eq_enhance_switch, 1);
        Rig.settle();
        assertEquals(R.mipmap.switch_off, image(eq, R.id.eq_enhance_switch));
        // Byte 5 of the stored key-4 frame is the enhance bit that was just cleared.
        assertEquals(0, held(0x28).get(4)[5]);
        // The unit answers with a key-4 frame whose byte 5 is 1, and the enhance switch must turn
        // back on.
        Rig.unit.send(new byte[]{'Z', 'F', 0x28, 4, 0, 1, 14, 0});
        Rig.run(300);
        assertEquals(R.mipmap.switch_on, image(eq, R.id.eq_enhance_switch));
    }
}
