/*
 * Shows playback for one source (SD, USB, disc, local or cloud) named by the "MODE" intent extra,
 * and sends transport commands for it. onCreate inflates the layout, takes the shared DabData and
 * wires the views. onResume reads the mode, hands this screen to ModeActivity.setListener and
 * redraws when the device's current source matches. Type 1 frames whose source code matches the
 * mode trigger refreshDisplay, which copies track, times, play state, cycle mode and, when
 * flagged, the PlayerState song texts onto the views. Buttons send fixed codes through
 * CarMediaPlayer, and the list button opens USBandSDListActivity for the same mode.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.AudioState;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.DabData;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VolumeFloatController;

public class USBandSDActivity extends Activity implements PacketListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so every instance shares it. It is set from the MODE extra in onResume and compared
     * with the localized mode strings in isModeActive and onPacketReceived.
     */
    public static String currentMode = "";
    public ImageView cycleModeButton;
    public ImageView prevButton;
    public ImageView playButton;
    public ImageView nextButton;
    public ImageView listButton;
    public TextView currentTimeText;
    public TextView totalTimeText;
    public TextView trackDisplayText;
    public TextView singerText;
    public TextView albumText;
    public TextView songNameText;
    public TextView songTitleText;
    private EditText trackNumberInput;
    public SeekBar progressSeekBar;
    public TextView modeFileText;

    public RelativeLayout backgroundLayout;
    public TextView progressShieldView;
    private VolumeFloatController viewHelper;
    private LinearLayout id3Layout;

    /**
     * Shared device state from DspDataManager. It is taken in onCreate, before onResume and any
     * frame handling read it.
     */
    private DabData playerInfo;

    /**
     * Static buffer shared by every call. The first three bytes are never changed, and bytes 3 and
     * 4 are overwritten with the track number right before each send.
     */
    private static byte[] gotoPacket = {0x5A, 0x41, 0x02, 0x00, 0x00};

    /**
     * getTrackCount() is the track count. Empty input or a count of 0 sends nothing, and so
     * does non-numeric input because the exception is swallowed.
     */
    private void gotoTrack(String trackInput) {
        if (trackInput.length() > 0 && playerInfo.getTrackCount() > 0) {
            try {
                int trackNumber = Integer.valueOf(trackInput);
                // Numbers above the count wrap around: with 12 tracks, input 30 becomes 18 and
                // then 6.
                while (trackNumber > playerInfo.getTrackCount())
                    trackNumber -= playerInfo.getTrackCount();

                // Input 0 or a negative number never enters the loop and stays at or below 0, so
                // nothing is sent.
                if (trackNumber > 0) {
                    // Big-endian, high byte first: track 300 is stored as 0x01 in byte 3 and 0x2C
                    // in byte 4.
                    gotoPacket[3] = (byte) ((trackNumber >> 8) & 0xff);
                    gotoPacket[4] = (byte) (trackNumber & 0xff);

                    Toast.makeText(this, getString(R.string.goto_track) + trackNumber, Toast.LENGTH_SHORT).show();
                    CarMediaPlayer.enqueue(gotoPacket);
                }
            } catch (Exception e) {
            }
        }
    }

    public void refreshDisplay() {
        // Starts from currentMode, so a message type outside 1 to 5 keeps the text from the intent
        // extra.
        String modeName = currentMode;

        switch (playerInfo.getMsgType()) {
            case 1:
                modeName = getString(R.string.mode_sd);
                break;
            case 2:
                modeName = getString(R.string.mode_usb);
                break;
            case 3:
                modeName = getString(R.string.mode_disc);
                break;
            case 4:
                modeName = getString(R.string.mode_local);
                break;
            case 5:
                modeName = getString(R.string.mode_cloud);
                break;
        }

        // Shown as "track/trackCount", for example "3/12".
        trackDisplayText.setText(playerInfo.getTrack() + "/" + playerInfo.getTrackCount());
        modeFileText.setText(modeName + "");

        int totalTime = playerInfo.getDuration();
        // The seek bar's range is the duration in the same units that formatTime reads as seconds.
        progressSeekBar.setMax(totalTime);

        // Both labels switch to the hour format when the total exceeds 3600, so they always match.
        // With a total of 3725 and 65 elapsed, they read "00:01:05" and "01:02:05".
        currentTimeText.setText("" + formatTime(playerInfo.getElapsed(), totalTime > 3600));
        totalTimeText.setText("" + formatTime(playerInfo.getDuration(), totalTime > 3600));
        progressSeekBar.setProgress(playerInfo.getElapsed());

        LogUtils.a("setPlay status:" + playerInfo.getPlayStatus());
        // Status 1 shows the pause icon, and any other value shows the play icon.
        if (playerInfo.getPlayStatus() == 1)
            playButton.setImageResource(R.drawable.music_pause);
        else
            playButton.setImageResource(R.drawable.music_play);

        setCycleModeIcon(playerInfo.getMode());

        // ID3 text is copied only in power mode, once info is ready and elapsed is above 1.
        if (DspDataManager.isPowerMode() && PlayerState.getInstance().isInfoReady() && playerInfo.getElapsed() > 1) {
            songNameText.setText(PlayerState.getInstance().getSongName());
            songTitleText.setText(PlayerState.getInstance().getSongTitle());
            albumText.setText(PlayerState.getInstance().getAlbum());
            singerText.setText(PlayerState.getInstance().getSinger());
            // Lowering the flag means the texts are copied once per ready signal. parseInfoPacket,
            // onResume and onConfigurationChanged raise it again.
            PlayerState.getInstance().setInfoReady(false);
        }
    }

    public boolean isModeActive() {
        // Maps the mode string to a source code: SD 6, USB 5, cloud 12, local 11, disc 2, and 0
        // for anything else. These are the same indexes that onDestroy sets in
        // CarMediaPlayer.enabledFlags.
        int modeCode = currentMode.equals(getString(R.string.mode_sd)) ? 6 : currentMode.equals(getString(R.string.mode_usb)) ? 5 :
                currentMode.equals(getString(R.string.mode_cloud)) ? 12 : currentMode.equals(getString(R.string.mode_local)) ? 11 :
                        currentMode.equals(getString(R.string.mode_disc)) ? 2 : 0;
        return modeCode == DspDataManager.getHandler().getCurrentSource();
    }

    @Override
    public void onPacketReceived(byte[] data, int type) {
        // Byte 3 of a type 1 frame is a source code that uses the same numbering as
        // refreshDisplay. The screen redraws only when that code matches currentMode and the
        // device's current source matches as well.
        if (type == 1) {
            if ((CarMediaPlayer.unsignedByte(data[3]) == 1 && currentMode.equals(getString(R.string.mode_sd)))
                    || (CarMediaPlayer.unsignedByte(data[3]) == 2 && currentMode.equals(getString(R.string.mode_usb)))
                    || (CarMediaPlayer.unsignedByte(data[3]) == 5 && currentMode.equals(getString(R.string.mode_cloud)))
                    || (CarMediaPlayer.unsignedByte(data[3]) == 4 && currentMode.equals(getString(R.string.mode_local)))
                    || (CarMediaPlayer.unsignedByte(data[3]) == 3 && currentMode.equals(getString(R.string.mode_disc)))) {
                if (isModeActive())
                    refreshDisplay();
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up every view in the current layout.
     * onCreate and onConfigurationChanged both call it after inflating.
     */
    public void bindViews() {
        viewHelper.initFloatButton();
        progressShieldView = findViewById(R.id.Progress_shield);
        progressShieldView.setOnClickListener(this);

        backgroundLayout = findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);

        progressSeekBar = findViewById(R.id.music_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(this);

        currentTimeText = findViewById(R.id.music_current_time);
        totalTimeText = findViewById(R.id.music_total_time);
        trackDisplayText = findViewById(R.id.music_track_display);
        singerText = findViewById(R.id.music_singer);
        albumText = findViewById(R.id.music_album);
        songNameText = findViewById(R.id.music_song_name);
        songTitleText = findViewById(R.id.music_song_title);
        cycleModeButton = findViewById(R.id.music_buttom_cycle_mode);
        prevButton = findViewById(R.id.music_buttom_per);
        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);

        trackNumberInput = findViewById(R.id.editTextNumber);

        listButton = findViewById(R.id.music_buttom_list);

        ImageView usbNextBtn = findViewById(R.id.usb_buttom_next);
        ImageView usbPrevBtn = findViewById(R.id.usb_buttom_pre);

        id3Layout = findViewById(R.id.layout_id3);

        // Only type 9 devices show the track number box. Its Done action goes to gotoTrack, and
        // returning false leaves the keyboard's default handling in place.
        if (DspDataManager.isType9()) {
            trackNumberInput.setVisibility(View.VISIBLE);
            trackNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    LogUtils.a(actionId + " done:" + v.getText());
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        gotoTrack(v.getText().toString());
                        return false;
                    }

                    return false;
                }
            });
        }

        // Power mode swaps the list button for the ID3 text area; otherwise the list button shows
        // and the ID3 area is hidden.
        if (DspDataManager.isPowerMode()) {
            listButton.setVisibility(View.INVISIBLE);
            id3Layout.setVisibility(View.VISIBLE);
        } else {
            listButton.setVisibility(View.VISIBLE);
            id3Layout.setVisibility(View.INVISIBLE);
        }

        cycleModeButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        modeFileText = findViewById(R.id.music_mode_file);
        // Any displayMode other than 1 removes the list button entirely, overriding the visibility
        // set above.
        if (AudioState.displayMode != 1)
            listButton.setVisibility(View.GONE);
    }

    /**
     * Mode codes 0 to 4 each pick an icon. Any other value keeps whatever icon is already shown.
     */
    public void setCycleModeIcon(int mode) {
        switch (mode) {
            case 0:
                cycleModeButton.setImageResource(R.drawable.music_cycle);
                break;
            case 1:
                cycleModeButton.setImageResource(R.drawable.music_cycle_single);
                break;
            case 2:
                cycleModeButton.setImageResource(R.drawable.music_cycle_folder);
                break;
            case 3:
                cycleModeButton.setImageResource(R.drawable.music_notrandom);
                break;
            case 4:
                cycleModeButton.setImageResource(R.drawable.music_random);
                break;
        }
    }

    /**
     * Example: 3725 s gives "01:02:05" with withHours. Without it the result is "02:05", because
     * the hours are dropped.
     */
    public String formatTime(int timeSeconds, boolean withHours) {

        // Hours are not wrapped at 24: 90000 s gives "25:00:00".
        int minutes = timeSeconds / 60;
        int hours = minutes / 60;

        int seconds = timeSeconds % 60;
        minutes = minutes % 60;

        String timeStr;
        if (withHours)
            timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        else
            timeStr = String.format("%02d:%02d", minutes, seconds);

        return timeStr;

    }

    @Override
    public void onClick(View v) {
        LogUtils.a("onClick:" + v);
        // Each transport button sends one fixed code through CarMediaPlayer.sendSource. The views
        // here are updated later, from matching frames through onPacketReceived.
        switch (v.getId()) {
            case R.id.music_buttom_cycle_mode:
                CarMediaPlayer.sendSource(24);
                break;
            case R.id.music_buttom_per:
                CarMediaPlayer.sendSource(8);
                break;
            case R.id.music_buttom_play:
                CarMediaPlayer.sendSource(9);
                break;
            case R.id.music_buttom_next:
                CarMediaPlayer.sendSource(10);
                break;
            case R.id.music_buttom_list:
                Intent intent = new Intent();
                // Passes the same MODE string on, so the list opens for the source shown here.
                intent.putExtra("MODE", currentMode);
                intent.setClass(this, USBandSDListActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again here, so every view field must be found again through
        // bindViews. If a song name is already stored, raising infoReady makes the next
        // refreshDisplay fill the new ID3 views.
        setContentView(R.layout.activity_usbandsd);
        if (PlayerState.getInstance().getSongName().length() > 0)
            PlayerState.getInstance().setInfoReady(true);
        LogUtils.c("==onConfigurationChanged:" + PlayerState.getInstance().getSongName());

        bindViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbandsd);
        CarMediaPlayer.trackActivity(this, false);
        LogUtils.a("onCreate..");
        viewHelper = new VolumeFloatController(this);
        // Must be set before onResume, which calls isModeActive and refreshDisplay, and before any
        // frame arrives.
        playerInfo = DspDataManager.getHandler().getDabData();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the flags at 5, 6, 12, 2 and 11, the same codes isModeActive uses for the five
        // sources.
        CarMediaPlayer.enabledFlags[5] = true;
        CarMediaPlayer.enabledFlags[6] = true;
        CarMediaPlayer.enabledFlags[12] = true;
        CarMediaPlayer.enabledFlags[2] = true;
        CarMediaPlayer.enabledFlags[11] = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.a("onResume..:" + PlayerState.getInstance().getSongName());

        // backgroundLayout was found in bindViews during onCreate or onConfigurationChanged, so it
        // is set by the time this runs.
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);

        ModeActivity.setListener(this);
        // The mode is read on every resume, not just in onCreate, so the static currentMode
        // matches this screen whenever it comes to the front.
        currentMode = getIntent().getStringExtra("MODE");
        modeFileText.setText(currentMode);
        if (isModeActive()) {
            // Raising infoReady when a song name is already stored lets refreshDisplay show the
            // ID3 texts straight away after returning to this screen.
            if (PlayerState.getInstance().getSongName().length() > 0) {
                LogUtils.a("onResume.. set title ready");
                PlayerState.getInstance().setInfoReady(true);
            }
            refreshDisplay();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // CarMediaPlayer.stopChat is called only when ModeActivity reports the app is no longer in
        // the foreground, not when switching between its own screens.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
