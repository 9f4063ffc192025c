/*
 * Checks the single rules under the source screens one at a time: time formatting, wrapping a
 * typed track number, mapping a radio frequency to a seek-bar position and back, preset selection,
 * ID3 text decoding, row recycling and the list footer's end of page. Most tests build frames by
 * hand with band and info and feed them straight to the parse methods. Two of them connect through
 * the SourceScreensTest helpers and then read what Rig.unit recorded. Every test that needs the
 * app's singletons calls Rig.reset first, either directly or through connect.
 */
package com.fensaro.rotate.rotate;

import static com.fensaro.rotate.rotate.SourceScreensTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.fensaro.rotate.rotate.adapter.MusicListAdapter;
import com.fensaro.rotate.rotate.adapter.RadioData;
import com.fensaro.rotate.rotate.protocol2.RadioState;
import com.fensaro.rotate.rotate.rum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules the source screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SourceRulesTest {

    @Test
    public void formatTimeShowsHoursOnlyWhenAsked() {
        Rig.reset(true);
        USBandSDActivity usb = Robolectric.buildActivity(USBandSDActivity.class,
                new Intent().putExtra("MODE", "USB")).create().get();
        // 3725 seconds is 1 h 2 min 5 s. With the flag set the hours field is shown; without it
        // only minutes and seconds remain.
        assertEquals("01:02:05", usb.formatTime(3725, true));
        assertEquals("02:05", usb.formatTime(3725, false));
        // When hours are asked for, they are printed as 00 even if zero.
        assertEquals("00:00:59", usb.formatTime(59, true));
    }

    @Test
    public void goToTrackWrapsNumbersAboveTheCount() {
        ModeActivity main = connect(9);
        USBandSDActivity usb = open(main, R.string.mode_usb, USBandSDActivity.class);
        EditText number = usb.findViewById(R.id.editTextNumber);
        assertEquals(View.VISIBLE, number.getVisibility());
        type(number, "30"); // 12 tracks: 30 -> 18 -> 6
        // The command carries the wrapped number 6, not the typed 30.
        assertSent(0x5A, 0x41, 2, 0, 6);
        // The unit's index is 5 for the shown number 6 (and 11 for 12 below), so the screen counts
        // from one and the unit from zero.
        assertEquals(5, Rig.unit.trackIndex[2]);
        assertEquals("6/12", text(usb, R.id.music_track_display));
        assertEquals(usb.getString(R.string.goto_track) + 6, ShadowToast.getTextOfLatestToast());
        // The count is taken here so the next two inputs can be shown to send nothing: zero and a
        // non-number are both rejected before any command goes out.
        int sent = Rig.unit.commands.size();
        type(number, "0");
        type(number, "x");
        assertEquals(sent, Rig.unit.commands.size());
        type(number, "12"); // the count itself is no wrap
        assertEquals(11, Rig.unit.trackIndex[2]);
    }

    private static void type(EditText field, String text) {
        // Setting the text alone sends nothing; the DONE action is what runs the field's editor
        // handler, and settle lets the command go out and be answered.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Rig.settle();
    }

    @Test
    public void radioFrequencyToProgressAndBack() {
        // A fresh RadioState is FM, from 8750 in steps of 5: (10800 - 8750) / 5 = 410 for the top,
        // and progress 205 gives 8750 + 5 * 205 = 9775.
        RadioState fm = new RadioState();
        assertEquals(410, fm.getMaxProgress());
        assertEquals(410, fm.getProgressForFrequency(10800));
        assertEquals(9775, fm.getFrequencyForProgress(205));
        assertEquals(0, fm.getProgressForFrequency(8754)); // between steps: the step below
        RadioState am = new RadioState();
        am.parse(band(2, 1, 1, 0, 531, 612, 729, 999, 1215, 1602));
        // A ZD 2 frame sets the current frequency, 999, high byte first.
        am.parse(new byte[]{6, 'Z', 'D', 2, (byte) (999 >> 8), (byte) 999});
        assertFalse(am.isFm());
        // AM progress counts from one in steps of 9: progress 1 is 531, 531 + 9 * 121 = 1620 is
        // progress 122, and 999 gives (999 - 531) / 9 + 1 = 53.
        assertEquals(122, am.getMaxProgress());
        assertEquals(53, am.getProgress());
        assertEquals(531, am.getFrequencyForProgress(1));
        assertEquals(1620, am.getFrequencyForProgress(am.getMaxProgress()));
    }

    @Test
    public void onePresetSelectedAtMost() {
        RadioData data = new RadioData("FM", 1, 6);
        // Setting a status of 1 clears any other 1, so the later call on index 4 leaves only that
        // preset selected.
        data.setStatus(1, 1);
        data.setStatus(4, 1);
        assertArrayEquals(new int[]{0, 0, 0, 0, 1, 0}, data.getStatuses());
        data.setStatus(0, 2); // other values leave the rest
        assertArrayEquals(new int[]{2, 0, 0, 0, 1, 0}, data.getStatuses());
        RadioState radio = new RadioState();
        radio.parse(band(0, 0, 1, 3, 8750, 9010, 9500, 9810, 10110, 10800));
        // The frame's selected value 3 marks index 2, so in the frame presets are counted from
        // one.
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0}, radio.getChannels().get(0).getStatuses());
        radio.parse(band(0, 0, 1, 7, 8750, 9010, 9500, 9810, 10110, 10800)); // no such preset
        assertArrayEquals(new int[6], radio.getChannels().get(0).getStatuses());
    }

    /** ZD 1: band index, kind, band number, selected preset, six presets. */
    private static byte[] band(int index, int kind, int number, int selected, int... presets) {
        // The first byte is the whole frame length, 20. The six presets follow from offset 8, two
        // bytes each, high byte first.
        byte[] f = {20, 'Z', 'D', 1, (byte) index, (byte) kind, (byte) number, (byte) selected,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            f[8 + 2 * i] = (byte) (presets[i] >> 8);
            f[9 + 2 * i] = (byte) presets[i];
        }
        return f;
    }

    @Test
    public void id3TextEncodings() {
        // The encodings used here are 0 for gb2312 and 1 for UTF-16LE, and the fields are 0 song
        // name, 1 title, 2 singer and 3 album.
        PlayerState state = new PlayerState();
        state.parseInfoPacket(info(0, 0, "\u4e2d\u6587".getBytes(Charset.forName("gb2312"))));
        assertEquals("\u4e2d\u6587", state.getSongName());
        state.parseInfoPacket(info(1, 1, "Title".getBytes(StandardCharsets.UTF_16LE)));
        assertEquals("Title", state.getSongTitle());
        byte[] bom = "\uFEFFSinger".getBytes(StandardCharsets.UTF_16LE); // FF FE first
        state.parseInfoPacket(info(0, 2, bom)); // the BOM wins over the gb2312 flag
        assertEquals("Singer", state.getSinger());
        state.setAlbum("Album");
        state.setInfoReady(false);
        state.parseInfoPacket(info(0, 3, new byte[0])); // 7 bytes: clears the field
        assertEquals("", state.getAlbum());
        assertTrue(state.isInfoReady());
        state.parseInfoPacket(info(0, 9, "x".getBytes(StandardCharsets.US_ASCII))); // no such field
        state.parseInfoPacket(new byte[]{6, 'Z', 'A', 7, 0, 0});
        // Neither the unknown field nor the short frame changes the fields set earlier.
        assertEquals("Singer", state.getSinger());
        assertEquals("\u4e2d\u6587", state.getSongName());
    }

    /** ZA 7: [4] 0, [5] encoding, [6] field, [7..] text. */
    private static byte[] info(int encoding, int field, byte[] text) {
        // The text follows a 7-byte header, and byte 4 is left at 0.
        byte[] f = new byte[7 + text.length];
        f[0] = (byte) f.length;
        f[1] = 'Z';
        f[2] = 'A';
        f[3] = 7;
        f[5] = (byte) encoding;
        f[6] = (byte) field;
        System.arraycopy(text, 0, f, 7, text.length);
        return f;
    }

    @Test
    public void recycledTrackRowShowsItsSubtitleAgain() {
        MusicItem fromUnit = new MusicItem(); // subtitle hidden
        MusicItem onPhone = new MusicItem();
        onPhone.setSubtitleHidden(false);
        MusicListAdapter adapter = new MusicListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(fromUnit, onPhone));
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.albumname).getVisibility());
        // Reusing the first row for the second item must show the subtitle again, not only hide it
        // when needed.
        adapter.getView(1, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.albumname).getVisibility());
    }

    @Test
    public void listPageEndStopsLoadingAndEndsTheRequest() {
        ModeActivity main = connect(7);
        USBandSDActivity usb = open(main, R.string.mode_usb, USBandSDActivity.class);
        usb.findViewById(R.id.music_buttom_list).performClick();
        USBandSDListActivity list = Rig.follow(usb, USBandSDListActivity.class).get();
        Rig.settle();
        ListAdapter rows = list.listView.getAdapter();
        View footer = rows.getView(rows.getCount() - 1, null, list.listView);
        View progress = footer.findViewById(R.id.xlistview_footer_progressbar);
        // In trackList this 0x5A 0x41 0 0 command is sent when a page end arrives, so counting it
        // shows how many requests were ended.
        int ends = count(0x5A, 0x41, 0, 0);
        Rig.unit.send(new byte[]{'Z', 'A', 6, 1, 0, 0, 0x07, (byte) 0xD0, 'E', 'x'}); // an entry alone
        Rig.settle();
        // The first page's five entries plus this one make six rows, and the footer adds one more.
        assertEquals(6 + 1, rows.getCount());
        // A lone entry without a page end does not end the request.
        assertEquals(ends, count(0x5A, 0x41, 0, 0));
        Rig.unit.listCursor[2] = 12; // the unit has no more: it answers with the page's end only
        footer.performClick();
        // The spinner shows right on the click, before any reply.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Rig.settle();
        // The page end alone hides the spinner (INVISIBLE, not GONE) and sends exactly one more
        // end command.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(ends + 1, count(0x5A, 0x41, 0, 0));
    }
}
