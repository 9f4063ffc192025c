/*
 * Lists the programme type names from pty_names as single-choice rows, with the row at the current
 * PTY code checked. A tap stores the code in the shared RadioState and writes TA, AF and PTY into
 * bytes 3 to 5 of CarMediaPlayer's rdsFrame array. It then queues that frame and closes the list.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.RadioState;
import com.fensaro.rotate.rotate.rum.R;

/**
 * RDS programme type list, started by RadioActivity. A row's position is its PTY code; tapping
 * it sets the PTY code, sends it with TA and AF the way RadioActivity's AF and TA buttons do,
 * and closes the list.
 */
public class PtyListActivity extends Activity implements AdapterView.OnItemClickListener {
    public LinearLayout backgroundLayout;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RadioState radioState = DspDataManager.getHandler().getRadioState();
        radioState.setPtyCode(position);
        // This is the shared array itself, not a copy, so the bytes written below stay set in it
        // after this method returns.
        byte[] frame = CarMediaPlayer.rdsFrame;
        frame[3] = (byte) radioState.getTaMode();
        frame[4] = (byte) radioState.getAfMode();
        frame[5] = (byte) radioState.getPtyCode();
        CarMediaPlayer.enqueue(frame);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pty_list);
        CarMediaPlayer.trackActivity(this, false);
        backgroundLayout = findViewById(R.id.background_by);
        CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        ListView listView = findViewById(R.id.pty_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.pty_names)));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row whose index equals the stored PTY code, so the list opens with the
        // current type marked.
        listView.setItemChecked(DspDataManager.getHandler().getRadioState().getPtyCode(), true);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops only when the whole app has left the foreground, not when returning to
        // RadioActivity.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }
}
