/*
 * Fills the screen with one centred text saying a remote device is connected, and clears the
 * remote-opened flag in the shared RemoteManager when the screen is destroyed.
 */
package com.sz.fensaro.ewaylink;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.fensaro.rotate.rotate.rum.R;

/**
 * The screen ModeActivity hands over to when a supported remote device answers the handshake.
 */
public class RemoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.remote_device_connected);
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the screen is gone, the shared manager stops reporting it as open.
        RemoteManager.getInstance().setRemoteOpened(false);
    }
}
