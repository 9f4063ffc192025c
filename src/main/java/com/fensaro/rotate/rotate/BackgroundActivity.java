/*
 * Background picker that shows a grid of images, a landscape or portrait set chosen by
 * orientation, and highlights the saved choice. On tap it stores the position and reapplies the
 * background through CarMediaPlayer. The selection lives in selectedIndex and in shared
 * preferences under "background_select2", defaulting to 11 when nothing has been stored. A
 * configuration change reloads the layout and rebuilds the adapter for the new orientation through
 * initViews.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.rum.R;

public class BackgroundActivity extends Activity implements
        AdapterView.OnItemClickListener {
    public GridView gridView;
    private ConstraintLayout rootLayout;
    private ItemAdapter gridAdapter;
    private int selectedIndex;
    public void initViews() {
        // Read from preferences on every initViews, so a rotation picks up the last committed
        // choice.
        selectedIndex = CarMediaPlayer.preferences.getInt("background_select2", 11);

        rootLayout = findViewById(R.id.bcakground);
        gridView = findViewById(R.id.background_grisview);
        int orientation = this.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridAdapter = new ItemAdapter(this, null, DspDataManager.modeImagesLend);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridAdapter = new ItemAdapter(this, null, DspDataManager.modeImages);
        }
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        // The saved position is marked in the new adapter, since each initViews creates a fresh
        // one.
        gridAdapter.setSelectedPosition(selectedIndex);
        gridAdapter.notifyDataSetChanged();
        CarMediaPlayer.applyBackground(rootLayout, this.getResources().getConfiguration().orientation);
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_background);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);
        CarMediaPlayer.trackActivity(this, false);

        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        gridAdapter.setSelectedPosition(position);
        gridAdapter.notifyDataSetChanged();
        // commit() writes the preference synchronously, so the index is stored before
        // applyBackground runs.
        CarMediaPlayer.preferences.edit().putInt("background_select2", position).commit();
        CarMediaPlayer.applyBackground(rootLayout, this.getResources().getConfiguration().orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-marks selectedIndex and reapplies the background each time the screen returns to the
        // front.
        gridAdapter.setSelectedPosition(selectedIndex);
        gridAdapter.notifyDataSetChanged();
        CarMediaPlayer.applyBackground(rootLayout, this.getResources().getConfiguration().orientation);
    }
    @Override
    protected void onStart() {
        super.onStart();
        CarMediaPlayer.onActivityStart();
    }
    @Override
    protected void onStop() {
        // Chat is stopped on stop only when ModeActivity.isAppInForeground reports false.
        super.onStop();if (!ModeActivity.isAppInForeground(this)) {
        CarMediaPlayer.stopChat();
    }
    }

}
