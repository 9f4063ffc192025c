/*
 * Shows the phone's tracks in a list and drives CarMediaPlayer's static player from taps on rows
 * and on the play, next and play-mode buttons. onCreate registers the activity and builds the
 * volume controller. It then loads songs if audio read permission is held, or asks for it under
 * request code 4, and binds the views; a later grant loads songs and redraws. While resumed, the
 * activity is CarMediaPlayer's listener, so each playback change redraws rows and buttons through
 * refreshList. Rows come from the local tracks copy, while taps and the play button index
 * PlayerState's allTracks directly.
 */
package com.fensaro.rotate.rotate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fensaro.rotate.rotate.adapter.MusicListAdapter;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VolumeFloatController;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth music (source 4): the phone's own tracks, played through CarMediaPlayer's player.
 * The list shows a copy of PlayerState's allTracks, so a reload elsewhere never changes the rows
 * under the ListView before refreshList runs.
 */
public class MusicActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CarMediaPlayer.PlaybackListener {
    public RelativeLayout backgroundLayout;
    public ImageView playButton;
    public ImageView nextButton;
    public ImageView cycleModeButton;
    /**
     * Created in onCreate before initViews, which calls initFloatButton on it; onResume lays it
     * out again.
     */
    private VolumeFloatController volumeView;
    private MusicListAdapter adapter;
    /**
     * The adapter's backing list; refreshList refills this same instance, so an adapter rebuilt by
     * initViews after a configuration change shows the same rows.
     */
    private final List<MusicItem> tracks = new ArrayList<>();

    private String audioPermission() {
        // API 33 and later use READ_MEDIA_AUDIO, older versions READ_EXTERNAL_STORAGE; the same
        // string is both checked and requested.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(this, audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public void initViews() {
        backgroundLayout = findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        volumeView.initFloatButton();

        ListView listView = findViewById(R.id.music_list);
        adapter = new MusicListAdapter(this, tracks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);
        cycleModeButton = findViewById(R.id.music_buttom_cycle_mode);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cycleModeButton.setOnClickListener(this);
        // Reads playButton, cycleModeButton and adapter, so those must be assigned above this
        // call.
        refreshList();
    }

    /**
     * Copies allTracks into the shown rows and redraws the playing row, the play button and the
     * play mode icon.
     */
    public void refreshList() {
        tracks.clear();
        tracks.addAll(PlayerState.getInstance().allTracks);
        // An index past the copied list, e.g. 5 with three tracks, gives -1, so no row is
        // highlighted.
        adapter.setSelectedPosition(CarMediaPlayer.index < tracks.size() ? CarMediaPlayer.index : -1);
        adapter.notifyDataSetChanged();
        playButton.setImageResource(CarMediaPlayer.player.isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
        // playMode: 1 random, 2 single, 3 in order, 4 list
        switch (CarMediaPlayer.playMode) {
            case 1:
                cycleModeButton.setImageResource(R.drawable.music_random);
                break;
            case 2:
                cycleModeButton.setImageResource(R.drawable.music_cycle_single);
                break;
            case 3:
                cycleModeButton.setImageResource(R.drawable.music_cycle);
                break;
            case 4:
                cycleModeButton.setImageResource(R.drawable.music_cycle_folder);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked against allTracks, which playPath reads from, so a row position beyond its
        // current size does nothing.
        if (position >= PlayerState.getInstance().allTracks.size())
            return;
        // Cleared flags make playPath load the tapped track instead of resuming the current one.
        CarMediaPlayer.pause = 0;
        CarMediaPlayer.playing = 0;
        CarMediaPlayer.index = position;
        CarMediaPlayer.playPath(PlayerState.getInstance().allTracks.get(position).getPath());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_buttom_play:
                if (CarMediaPlayer.player.isPlaying()) {
                    // Pausing redraws at once; the play branch below leaves the redraw to
                    // onPlaybackChanged.
                    CarMediaPlayer.pause();
                    refreshList();
                } else if (CarMediaPlayer.index < PlayerState.getInstance().allTracks.size()) {
                    CarMediaPlayer.playPath(PlayerState.getInstance().allTracks.get(CarMediaPlayer.index).getPath());
                }
                break;
            case R.id.music_buttom_next:
                CarMediaPlayer.playNext();
                break;
            case R.id.music_buttom_cycle_mode:
                // Steps through the modes in turn, e.g. 3 % 4 + 1 = 4 and 4 % 4 + 1 = 1.
                CarMediaPlayer.playMode = CarMediaPlayer.playMode % 4 + 1;
                refreshList();
                break;
        }
    }

    @Override
    public void onPlaybackChanged() {
        refreshList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4 is the one onCreate requested with; a denial or an empty result leaves the list
        // as it was.
        if (requestCode == 4 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CarMediaPlayer.loadSongs(this);
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        CarMediaPlayer.trackActivity(this, false);
        volumeView = new VolumeFloatController(this);
        if (hasAudioPermission()) {
            CarMediaPlayer.loadSongs(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{audioPermission()}, 4);
        }
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so initViews rebinds the fields and listeners and
        // builds a new adapter over the same tracks list.
        setContentView(R.layout.activity_music);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        // From here onPlaybackChanged receives player updates; onDestroy clears the registration.
        CarMediaPlayer.setListener(this);
        volumeView.layoutFloatButton();
        refreshList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops only when the whole app has left the foreground, not when the user moves to
        // another of its screens.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it is still this activity, so a listener another screen has set since
        // stays in place.
        if (CarMediaPlayer.listener == this)
            CarMediaPlayer.setListener(null);
        CarMediaPlayer.enabledFlags[4] = true;
    }
}
