/*
 * Shows the mode name passed in the launching intent's "MODE" extra, over a background that
 * CarMediaPlayer applies for the current orientation, with a floating VolumeFloatController
 * button. onCreate builds the VolumeFloatController before initViews runs. A configuration change
 * reloads the layout and reruns initViews so the views and background match the new orientation.
 * While resumed, this activity is the packet listener registered with ModeActivity.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bluetooth.ble.util.BleLog;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VolumeFloatController;

public class AUXActivity extends Activity implements PacketListener, View.OnClickListener{
    public RelativeLayout backgroundLayout;
    private VolumeFloatController volumeView;

    public void initViews() {
        backgroundLayout =  findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, this.getResources()
                .getConfiguration().orientation);
        // volumeView must already exist, so onCreate has to construct it before calling initViews.
        volumeView.initFloatButton();
    }
    @Override
    protected void onResume() {
        super.onResume();
        com.apkfuns.logutils.LogUtils.a("noResume:");
        CarMediaPlayer.applyBackground(backgroundLayout, this
                .getResources().getConfiguration().orientation);
        ModeActivity.setListener(this);
        // layoutFloatButton runs on every resume, after initViews has already called
        // initFloatButton.
        volumeView.layoutFloatButton();

        ((TextView) findViewById(R.id.tv_aux_mode_name)).setText(getIntent().getStringExtra("MODE"));
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Chat is stopped only when ModeActivity.isAppInForeground reports false for this context.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
        CarMediaPlayer.enabledFlags[3] = true;

        CarMediaPlayer.enabledFlags[13] = true;

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BleLog.log("onConfigurationChanged:");
        // Reloading the content replaces the views, so initViews must run again to rebind
        // backgroundLayout and reapply the background; volumeView is reused, not recreated.
        setContentView(R.layout.activity_aux);
        initViews();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aux);
        CarMediaPlayer.trackActivity(this, false);

        volumeView = new VolumeFloatController(this);
        initViews();
    }

    @Override
    public void onPacketReceived(byte[] packet, int type) {

    }
    @Override
    public void onClick(View v) {

    }
}
