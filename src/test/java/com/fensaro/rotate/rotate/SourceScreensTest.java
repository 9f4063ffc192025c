/*
 * Drives each source screen end to end: connect to the simulated head unit through Rig, tap the
 * source's tile in the main screen's grid, follow the activity it starts, then press controls and
 * check both the screen and what the unit recorded in its fields and commands. The static helpers
 * are shared with SourceRulesTest through a static import. Each helper that causes traffic ends
 * with Rig.settle, so queued commands go out and the replies are handled before anything is
 * asserted. Library serves a fixed music table under the MediaStore authority for the Bluetooth
 * music test.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import headunit.HeadUnit;

/** Each source screen opened from its tile on the connected main screen. */
@RunWith(RobolectricTestRunner.class)
public class SourceScreensTest {

    /** Connects to the head unit as StartApp does. */
    static ModeActivity connect(int chip) {
        // This form uses platform flags 0x08. radioScreen passes 0x09 to add bit 0.
        return connect(chip, 0x08);
    }

    static ModeActivity connect(int chip, int platformFlags) {
        // reset makes a new Rig.unit, so the chip and flags must be set after it and before
        // connecting.
        Rig.reset(true);
        Rig.unit.chip = chip;
        Rig.unit.platformFlags = platformFlags;
        ModeActivity main = Rig.connect().get();
        return main;
    }

    /** Taps a tile; the unit's ZB reply makes the main screen start the source's screen. */
    static <T extends Activity> T open(ModeActivity main, int title, Class<T> type) {
        // Every tile is scanned and the one whose label equals the title is clicked. If none
        // matches, nothing is clicked and follow throws "not started".
        GridView grid = main.findViewById(R.id.mode_grisview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView text = grid.getAdapter().getView(i, null, grid).findViewById(R.id.gridview_item_text);
            if (text.getText().toString().equals(main.getString(title))) grid.performItemClick(null, i, i);
        }
        // settle drains the tap's commands; further app time then passes before follow looks for
        // the intent the main screen started.
        Rig.settle();
        Rig.run(1600);
        T screen = Rig.follow(main, type).get();
        // A second settle handles the new screen's own start-up traffic.
        Rig.settle();
        return screen;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Rig.settle();
    }

    static void touch(View v, int action, float x, float y) {
        // The down time and event time are the same, and metaState is 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static int res(Drawable d) {
        // Robolectric's shadow keeps the resource id a drawable was made from, so icons are
        // compared by id.
        return shadowOf(d).getCreatedFromResId();
    }

    static TextView row(USBandSDListActivity list, int i) {
        // Builds a fresh view for position i instead of reading the on-screen one.
        return list.listView.getAdapter().getView(i, null, list.listView).findViewById(R.id.filename);
    }

    /**
     * A command counts only if it equals the bytes exactly, so count(0x5A, 0x41, 0, 0) misses
     * longer commands that start the same way. The ints are cast to bytes so values such as 0xAA
     * fit.
     */
    static int count(int... bytes) {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) want[i] = (byte) bytes[i];
        int n = 0;
        for (byte[] c : Rig.unit.commands) if (Arrays.equals(c, want)) n++;
        return n;
    }

    static void assertSent(int... bytes) {
        assertTrue("not sent: " + Arrays.toString(bytes), count(bytes) > 0);
    }

    @Test
    public void radioScreen() {
        ModeActivity main = connect(7, 0x09); // flags bit 0: the unit has RDS
        HeadUnit unit = Rig.unit;
        RadioActivity radio = open(main, R.string.mode_radio, RadioActivity.class);
        assertEquals("FM-1", text(radio, R.id.radio_current_band));
        assertEquals("87.50", text(radio, R.id.radio_current_frequency));
        assertEquals(View.VISIBLE, radio.rdsLayout.getVisibility());
        // Each pair is a button id and the third byte it sends after 0x5A 0x49.
        int[][] keys = {{R.id.radio_center_pre, 8}, {R.id.radio_center_next, 10}, {R.id.radio_buttom_pre, 28},
                {R.id.radio_buttom_search, 12}, {R.id.radio_buttom_next, 27}};
        for (int[] key : keys) {
            tap(radio, key[0]);
            assertSent(0x5A, 0x49, key[1]);
        }
        // Together the five keys leave the unit at 87.60, one step of 0.10 above the start.
        assertEquals("87.60", text(radio, R.id.radio_current_frequency));
        // Tapping preset 3 selects it on the unit, tunes to its stored 95.00 and gives it the
        // selected background.
        tap(radio, R.id.radio_frequency_bottom_3);
        assertEquals(3, unit.preset);
        assertEquals("95.00", text(radio, R.id.radio_current_frequency));
        assertEquals(R.mipmap.radio_select_pre, res(radio.frequencyBottom3Layout.getBackground()));
        radio.onStopTrackingTouch(radio.seekBar); // a touch on the bar without a drag keeps the station
        Rig.settle();
        assertEquals(9500, unit.frequency);
        radio.findViewById(R.id.radio_frequency_bottom_2).performLongClick(); // store
        Rig.settle();
        // The long press stores the current 9500 into the second slot of band 0, since the unit's
        // slots count from zero.
        assertEquals(9500, unit.presets[0][1]);
        assertEquals("95.00", text(radio, R.id.radio_frequency_show_2));
        // Storing into slot 2 takes the selected background off preset 3.
        assertEquals(R.drawable.radio_frequency_bottom, res(radio.frequencyBottom3Layout.getBackground()));
        tap(radio, R.id.radio_buttom_st);
        assertTrue(radio.stButton.isSelected());
        // A long press on the stereo button sets the unit's stereoscopic value to 0 and shows the
        // mute icon.
        radio.stereoButton.performLongClick();
        Rig.settle();
        assertEquals(0, unit.stereoscopic);
        assertEquals(R.drawable.radio_bottom_stereoscopic_mute, res(radio.stereoButton.getDrawable()));
        // The band key steps FM-1 to FM-2.
        tap(radio, R.id.radio_buttom_frequency);
        assertEquals("FM-2", text(radio, R.id.radio_current_band));
        SeekBar bar = radio.findViewById(R.id.radio_seekbar); // drag to the middle and release
        touch(bar, MotionEvent.ACTION_DOWN, 10, 5);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, 5);
        Rig.settle();
        assertTrue(bar.getProgress() > 150);
        // The released position maps through 8750 + 5 * progress, the FM rule from
        // radioFrequencyToProgressAndBack.
        assertEquals(8750 + 5 * bar.getProgress(), unit.frequency);
        assertEquals(CarMediaPlayer.formatValue(unit.frequency, true), text(radio, R.id.radio_current_frequency));
        tap(radio, R.id.radio_rds_af);
        assertEquals(1, unit.af);
        tap(radio, R.id.radio_rds_ta);
        assertEquals(1, unit.ta);
        assertEquals(R.mipmap.radio_rds_ic_bj_pre, res(radio.taText.getBackground()));
        tap(radio, R.id.radio_rds_pty);
        PtyListActivity pty = Rig.follow(radio, PtyListActivity.class).get();
        ((ListView) pty.findViewById(R.id.pty_list)).performItemClick(null, 5, 5);
        Rig.settle();
        assertEquals(5, unit.pty);
        assertTrue(pty.isFinishing());
        // The next band tap gives AM-1 at 531 kHz, which is shown without decimals, and hides the
        // RDS row.
        tap(radio, R.id.radio_buttom_frequency);
        assertEquals("AM-1", text(radio, R.id.radio_current_band));
        assertEquals("531", text(radio, R.id.radio_current_frequency));
        assertEquals(View.INVISIBLE, radio.rdsLayout.getVisibility());
    }

    @Test
    public void playerScreen() {
        ModeActivity main = connect(0x08); // power mode: ID3 rows
        HeadUnit unit = Rig.unit;
        USBandSDActivity usb = open(main, R.string.mode_usb, USBandSDActivity.class);
        assertEquals(main.getString(R.string.mode_usb), text(usb, R.id.music_mode_file));
        assertEquals("1/12", text(usb, R.id.music_track_display));
        // The start value is read first; after 2000 ms it is two higher. The 00:%02d pattern holds
        // only while the result stays under 60.
        int elapsed = unit.elapsed;
        Rig.run(2000); // the unit reports each second while it plays
        assertEquals(String.format("00:%02d", elapsed + 2), text(usb, R.id.music_current_time));
        assertEquals("03:00", text(usb, R.id.music_total_time));
        assertEquals("Song 2-1", text(usb, R.id.music_song_name));
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.music_pause, res(usb.playButton.getDrawable()));
        tap(usb, R.id.music_buttom_next);
        assertEquals("2/12", text(usb, R.id.music_track_display));
        // After the next-track tap, the new song's name appears once more time has passed.
        Rig.run(2000);
        assertEquals("Song 2-2", text(usb, R.id.music_song_name));
        tap(usb, R.id.music_buttom_per);
        assertEquals("1/12", text(usb, R.id.music_track_display));
        // The play button toggles: the unit stops, with playing set to 0, and the icon turns back
        // to play.
        tap(usb, R.id.music_buttom_play);
        assertEquals(0, unit.playing);
        assertEquals(R.drawable.music_play, res(usb.playButton.getDrawable()));
        tap(usb, R.id.music_buttom_cycle_mode);
        // One cycle tap sets the unit's cycle to 1 and shows the single-track icon.
        assertEquals(1, unit.cycle);
        assertEquals(R.drawable.music_cycle_single, res(usb.cycleModeButton.getDrawable()));
    }

    @Test
    public void trackList() {
        ModeActivity main = connect(7);
        USBandSDActivity usb = open(main, R.string.mode_usb, USBandSDActivity.class);
        // With chip 7 the list button is visible.
        assertEquals(View.VISIBLE, usb.listButton.getVisibility());
        tap(usb, R.id.music_buttom_list);
        ActivityController<USBandSDListActivity> c = Rig.follow(usb, USBandSDListActivity.class);
        USBandSDListActivity list = c.get();
        Rig.settle();
        ListAdapter rows = list.listView.getAdapter();
        assertEquals(5 + 1, rows.getCount()); // five entries and the footer
        assertEquals("Song 2-1", row(list, 0).getText().toString());
        assertTrue(row(list, 0).isSelected()); // the playing one
        assertSent(0x5A, 0x41, 0, 0); // the page's end ends the request
        // The footer is the last row, and clicking it asks for the next page of five.
        rows.getView(rows.getCount() - 1, null, list.listView).performClick(); // load more
        Rig.settle();
        assertEquals(10 + 1, rows.getCount());
        list.listView.performItemClick(null, 7, 7); // the unit plays and reports each second
        Rig.settle();
        // Here the list position 7 equals the unit's zero-based track index.
        assertEquals(7, Rig.unit.trackIndex[2]);
        // Selection follows the playing track, so the row picked before loses it.
        assertTrue(row(list, 7).isSelected());
        assertFalse(row(list, 0).isSelected());
        list.listView.performItemClick(null, 9, 9);
        Rig.settle();
        assertTrue(row(list, 9).isSelected());
        assertFalse(row(list, 7).isSelected());
        int ends = count(0x5A, 0x41, 0, 0);
        // Closing the list screen sends one more end command, even after the page end already sent
        // one.
        c.pause().stop().destroy();
        Rig.settle();
        assertEquals(ends + 1, count(0x5A, 0x41, 0, 0));
    }

    @Test
    public void auxScreen() {
        ModeActivity main = connect(7);
        // One class serves both AUX tiles and takes its title from the tile that opened it.
        AUXActivity aux = open(main, R.string.mode_aux, AUXActivity.class);
        assertEquals(main.getString(R.string.mode_aux), text(aux, R.id.tv_aux_mode_name));
        // The first screen is finished before the second tile is tapped, and follow reads the next
        // started intent.
        aux.finish();
        AUXActivity aux2 = open(main, R.string.mode_aux2, AUXActivity.class);
        assertEquals(main.getString(R.string.mode_aux2), text(aux2, R.id.tv_aux_mode_name));
    }

    @Test
    public void dabScreen() {
        ModeActivity main = connect(7);
        DabActivity dab = open(main, R.string.mode_dab, DabActivity.class);
        // These title, highlight and progress values come from the unit's answers while the screen
        // opens.
        assertEquals("RadioOne", text(dab, R.id.dab_title));
        assertEquals("2", text(dab, R.id.dab_highlight));
        assertEquals(40, dab.progressBar.getProgress());
        Rig.unit.sendRaw(new byte[]{(byte) 0xFF, (byte) 0xAA, 1}); // no body: dropped, the next frame is read
        Rig.unit.send(new byte[]{'Z', 'T', 3, 75});
        Rig.unit.send(new byte[]{'Z', 'T', 2, 4});
        Rig.settle();
        // Both frames after the dropped one are still read: ZT 3 sets the progress and ZT 2 the
        // highlighted number.
        assertEquals(75, dab.progressBar.getProgress());
        assertEquals("4", text(dab, R.id.dab_highlight));
    }

    @Test
    public void colorfulLightsScreen() {
        ModeActivity main = connect(7);
        open(main, R.string.mode_radio, RadioActivity.class).finish(); // lights open while a source plays
        ColorfulLightsActivity lights = open(main, R.string.mode_Colorful_lights, ColorfulLightsActivity.class);
        // Green sets the unit's lights to 2 and yellow to 4.
        tap(lights, R.id.light_green);
        assertEquals(2, Rig.unit.lights);
        tap(lights, R.id.light_yellow);
        assertEquals(4, Rig.unit.lights);
    }

    @Test
    public void volume() {
        ModeActivity main = connect(7);
        HeadUnit unit = Rig.unit;
        AUXActivity aux = open(main, R.string.mode_aux, AUXActivity.class);
        Rig.run(1000);
        View button = aux.findViewById(R.id.fb_vol);
        View panel = aux.findViewById(R.id.lay_vol);
        assertEquals(View.VISIBLE, button.getVisibility());
        int top = button.getTop();
        touch(button, MotionEvent.ACTION_DOWN, 20, 20); // drag: snaps left, no panel
        touch(button, MotionEvent.ACTION_MOVE, 120, 80);
        touch(button, MotionEvent.ACTION_UP, 120, 80);
        Rig.run(100);
        // After a drag of (+100, +60) the button snaps to the left edge but keeps the 60 vertical
        // move.
        assertEquals(0, button.getLeft());
        assertEquals(top + 60, button.getTop());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        touch(button, MotionEvent.ACTION_DOWN, 20, 35); // drag up and right as far: no panel either
        touch(button, MotionEvent.ACTION_MOVE, 35, 20);
        touch(button, MotionEvent.ACTION_UP, 35, 20);
        Rig.run(100);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Only a press without movement opens the panel.
        touch(button, MotionEvent.ACTION_DOWN, 20, 20); // tap
        touch(button, MotionEvent.ACTION_UP, 20, 20);
        Rig.run(100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        VerticalSeekBar bar = aux.findViewById(R.id.volume_progressbar);
        // The bar fills from the bottom, so a touch 70% down is (1 - 0.7) * 40 = 12. The unit ends
        // at 12, the value the bar already showed.
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.7f); // a touch on the shown 12 of 40
        touch(bar, MotionEvent.ACTION_UP, 5, bar.getHeight() * 0.7f);
        Rig.settle();
        assertEquals(12, unit.volume);
        // A drag from halfway to a quarter down ends at 0.75 * 40 = 30.
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2);
        touch(bar, MotionEvent.ACTION_MOVE, 5, bar.getHeight() / 4);
        touch(bar, MotionEvent.ACTION_UP, 5, bar.getHeight() / 4);
        Rig.settle();
        assertEquals(30, unit.volume);
        assertSent(0x5A, 0x45, 30, 0);
        // Holding the button 900 ms counts as a long press: it sends 0x5A 0x49 2 and sets the
        // unit's stereoscopic value to 0.
        touch(button, MotionEvent.ACTION_DOWN, 20, 20); // long press
        Rig.run(900);
        touch(button, MotionEvent.ACTION_UP, 20, 20);
        Rig.settle();
        assertSent(0x5A, 0x49, 2);
        assertEquals(0, unit.stereoscopic);
        unit.send(new byte[]{'Z', 'E', 25, 7, 7, 1, 40, 14, 14, 1, 1}); // the knob on the unit
        Rig.settle();
        // The first value of the unit's ZE frame, 25, drives the bar and its label.
        assertEquals(25, bar.getProgress());
        assertEquals("25", text(aux, R.id.volume_show));
        // With no touch for over five seconds, the panel hides again.
        Rig.run(5200);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void volumeChip9LowHigh() {
        ModeActivity main = connect(9);
        HeadUnit unit = Rig.unit;
        AUXActivity aux = open(main, R.string.mode_aux, AUXActivity.class);
        // Chip 9 shows the separate low and high bars instead of the single volume bar.
        aux.findViewById(R.id.fb_vol).performClick();
        assertEquals(View.VISIBLE, aux.findViewById(R.id.lay_vol_l).getVisibility());
        VerticalSeekBar low = aux.findViewById(R.id.volume_progressbar_l);
        touch(low, MotionEvent.ACTION_DOWN, 5, 0); // to the top: max 14
        touch(low, MotionEvent.ACTION_UP, 5, 0);
        Rig.settle();
        // The low value 14 goes out as the fourth byte. Its label shows 14 - 7 = 7.
        assertSent(0x5A, 0x45, 12, 14, 7, 0);
        assertEquals("7", text(aux, R.id.volume_show_l));
        unit.send(new byte[]{'Z', 'E', 12, 3, 10, 0, 40, 14, 14, 1, 1});
        Rig.settle();
        assertEquals(3, low.getProgress());
        // The same offset of 7 holds for values from the unit: low 3 shows -4 and high 10 shows 3.
        assertEquals("-4", text(aux, R.id.volume_show_l));
        assertEquals("3", text(aux, R.id.volume_show_h));
        VerticalSeekBar high = aux.findViewById(R.id.volume_progressbar_h);
        // 4/14 of the way down a 14-step bar is 14 - 4 = 10.
        touch(high, MotionEvent.ACTION_DOWN, 5, high.getHeight() * 4 / 14f); // a touch on the shown 10 of 14
        touch(high, MotionEvent.ACTION_UP, 5, high.getHeight() * 4 / 14f);
        Rig.settle();
        assertEquals(10, unit.high);
    }

    /** The phone's music library as MediaStore serves it. */
    public static class Library extends ContentProvider {
        /**
         * The columns match the MediaStore audio fields the app reads.
         */
        static final String[] COLUMNS = {Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID,
                Media.DATA, Media.DURATION};
        /**
         * The rows are static and shared by every instance and test, so bluetoothMusic clears them
         * first.
         */
        static final List<Object[]> rows = new ArrayList<>();

        static void add(int id, String title, int ms) {
            rows.add(new Object[]{id, title, "Artist " + id, "Album", 1, "/music/" + id + ".mp3", ms});
            // Each path's duration is also registered with ShadowMediaPlayer so the app's player
            // can load that path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(ms, 0));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: every row is returned in the order it
            // was added.
            MatrixCursor c = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) c.addRow(row);
            return c;
        }

        // read only
        public String getType(Uri uri) { return null; }
        /**
         * insert, delete and update change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void bluetoothMusic() {
        Library.rows.clear();
        CarMediaPlayer.playMode = 3; // as in a fresh process
        Library.add(1, "Alpha", 200000);
        Library.add(2, "Short", 30000); // a minute or less: left out
        Library.add(3, "Gamma", 180000);
        // Registering under MediaStore.AUTHORITY sends the app's media queries to this provider.
        Robolectric.buildContentProvider(Library.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ModeActivity main = connect(7);
        MusicActivity music = open(main, R.string.mode_bluetooth, MusicActivity.class);
        ListView list = music.findViewById(R.id.music_list);
        // Of the three tracks, Short at 30000 ms is left out, so only two rows remain.
        assertEquals(2, list.getAdapter().getCount());
        MediaPlayer player = CarMediaPlayer.player;
        // Row 1 is Gamma, because Short was dropped, so 3.mp3 plays.
        list.performItemClick(null, 1, 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("/music/3.mp3"), shadowOf(player).getDataSource());
        AudioManager audio = music.getSystemService(AudioManager.class);
        // The listener is the one from the app's last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call: the request is kept
        assertFalse(player.isPlaying());
        // After a transient loss the request is not abandoned, so a later gain resumes play.
        assertNotSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        // The listener is read again because the gain above may have made a new request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        tap(music, R.id.music_buttom_play); // resumes
        assertTrue(player.isPlaying());
        tap(music, R.id.music_buttom_play); // pauses
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.music_play, res(music.playButton.getDrawable()));
        tap(music, R.id.music_buttom_next); // in order, past the last: the first
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("/music/1.mp3"), shadowOf(player).getDataSource());
        tap(music, R.id.music_buttom_cycle_mode);
        // Mode 3 steps to 4 and shows the folder icon.
        assertEquals(4, CarMediaPlayer.playMode);
        assertEquals(R.drawable.music_cycle_folder, res(music.cycleModeButton.getDrawable()));
        Library.add(4, "Delta", 90000);
        // The scanner-finished broadcast makes the screen query the library again. Delta, at 90000
        // ms, is over a minute, so the list grows to three.
        music.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        Rig.run(100);
        assertEquals(3, list.getAdapter().getCount());
    }
}
