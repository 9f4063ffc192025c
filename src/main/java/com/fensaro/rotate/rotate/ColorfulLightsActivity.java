/*
 * Screen with four light buttons: each click puts that colour's number into the shared carLight
 * frame and queues the frame through CarMediaPlayer. On create it registers with CarMediaPlayer,
 * applies the background for the current orientation and wires the four buttons to one click
 * handler.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fensaro.rotate.rotate.rum.R;

/**
 * Colorful lights: each colour sends carLight with its number (1 blue, 2 green, 3 purple,
 * 4 yellow) in byte 3.
 */
public class ColorfulLightsActivity extends Activity implements View.OnClickListener {
    public LinearLayout backgroundLayout;

    @Override
    public void onClick(View v) {
        byte color;
        switch (v.getId()) {
            case R.id.light_blue:
                color = 1;
                break;
            case R.id.light_green:
                color = 2;
                break;
            case R.id.light_purple:
                color = 3;
                break;
            case R.id.light_yellow:
                color = 4;
                break;
            // Only the four light ids are wired, so any other view sends nothing.
            default:
                return;
        }
        // carLight is a shared array; byte 3 is written just before it is queued.
        byte[] frame = CarMediaPlayer.carLight;
        frame[3] = color;
        CarMediaPlayer.enqueue(frame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the background and the buttons are looked up.
        setContentView(R.layout.activity_colorful_lights);
        CarMediaPlayer.trackActivity(this, false);
        backgroundLayout = findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        findViewById(R.id.light_blue).setOnClickListener(this);
        findViewById(R.id.light_green).setOnClickListener(this);
        findViewById(R.id.light_purple).setOnClickListener(this);
        findViewById(R.id.light_yellow).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopChat runs only when ModeActivity reports the app as not in the foreground, so moving
        // between this app's own screens does not call it.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }
}
