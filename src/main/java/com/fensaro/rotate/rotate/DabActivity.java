/*
 * Shows the DAB title, highlight number and progress held in the DabData of DspDataManager's
 * handler. The display is redrawn on create, on resume and for each type 9 packet that reaches
 * this screen through the listener onResume registers with ModeActivity. A configuration change
 * inflates the layout again and rebinds every view. onDestroy sets entry 9 of
 * CarMediaPlayer.enabledFlags.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.DabData;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VolumeFloatController;

/**
 * DAB screen (source 9): the title, highlight and progress that DabData.parse keeps from the
 * device's type 9 (ZT) packets.
 */
public class DabActivity extends Activity implements PacketListener {
    public RelativeLayout backgroundLayout;
    public TextView titleText;
    public TextView highlightText;
    public ProgressBar progressBar;
    /**
     * Created in onCreate before initViews, which calls initFloatButton on it; the same controller
     * is kept across configuration changes.
     */
    private VolumeFloatController volumeView;

    /**
     * Finds every view again, so it must run after each setContentView; it ends with
     * refreshDisplay so a fresh layout shows the current data at once.
     */
    public void initViews() {
        backgroundLayout = findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        volumeView.initFloatButton();
        titleText = findViewById(R.id.dab_title);
        highlightText = findViewById(R.id.dab_highlight);
        progressBar = findViewById(R.id.dab_progress);
        refreshDisplay();
    }

    /**
     * A highlight or progress of -1 has not been sent yet, so its view is hidden.
     */
    public void refreshDisplay() {
        // Reads the values DabData already holds; nothing is parsed here.
        DabData dabData = DspDataManager.getHandler().getDabData();
        titleText.setText(dabData.getTitle());
        if (dabData.getHighlight() < 0) {
            highlightText.setVisibility(View.INVISIBLE);
        } else {
            highlightText.setVisibility(View.VISIBLE);
            // The number is made into a String first, because TextView.setText with an int looks
            // up a string resource of that id.
            highlightText.setText("" + dabData.getHighlight());
        }
        if (dabData.getProgress() < 0) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(dabData.getProgress());
        }
    }

    @Override
    public void onPacketReceived(byte[] packet, int type) {
        // Packets of every other type leave the screen as it is.
        if (type == 9) {
            refreshDisplay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dab);
        CarMediaPlayer.trackActivity(this, false);
        // Must exist before initViews, which uses it.
        volumeView = new VolumeFloatController(this);
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration, so the old view references are
        // replaced by initViews.
        setContentView(R.layout.activity_dab);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        // Registering on each resume makes this screen the one that receives packets while it is
        // in front.
        ModeActivity.setListener(this);
        volumeView.layoutFloatButton();
        refreshDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Index 9 is the DAB source number of this screen.
        CarMediaPlayer.enabledFlags[9] = true;
    }
}
