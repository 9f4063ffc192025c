/*
 * Radio screen that mirrors a shared RadioState and turns taps, long presses and seek bar drags
 * into commands sent through CarMediaPlayer. onCreate inflates the layout, builds the volume
 * controller and takes the state from DspDataManager's handler, then initViews binds the views,
 * wires listeners and draws the current channel and frequency. onConfigurationChanged inflates the
 * layout again and repeats initViews. After onResume registers the activity with ModeActivity,
 * incoming packets reach onPacketReceived, which picks what to redraw from the state. Outgoing
 * frequency and RDS frames are written into shared arrays on CarMediaPlayer before being queued.
 */
package com.fensaro.rotate.rotate;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.ble.util.BleLog;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.RadioState;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VolumeFloatController;

import java.util.ArrayList;
import java.util.List;

public class RadioActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, PacketListener {
    public RelativeLayout rootLayout;
    public ImageView centerPrevButton;
    public ImageView centerNextButton;
    public ImageView stereoButton;
    public ImageView searchButton;
    public ImageView prevButton;
    public ImageView nextButton;
    public ImageView stButton;
    public ImageView frequencyButton;

    public TextView afText;
    public TextView taText;
    public TextView ptyText;
    public LinearLayout rdsLayout;

    public LinearLayout frequencyBottom1Layout;
    public LinearLayout frequencyBottom2Layout;
    public LinearLayout frequencyBottom3Layout;
    public LinearLayout frequencyBottom4Layout;
    public LinearLayout frequencyBottom5Layout;
    public LinearLayout frequencyBottom6Layout;

    /**
     * The six preset tiles, in the same order as showTexts and as the per-channel status and value
     * arrays, so index i means the same preset in all of them. initViews clears and refills the
     * list, so inflating the layout again does not leave the old views in it.
     */
    public List<LinearLayout> bottomLayouts = new ArrayList<>();
    public TextView currentUnitText;
    public TextView frequencyUnit1Text;
    public TextView frequencyUnit2Text;
    public TextView frequencyUnit3Text;
    public TextView frequencyUnit4Text;
    public TextView frequencyUnit5Text;
    public TextView frequencyUnit6Text;

    public TextView currentFrequencyText;
    public TextView frequencyShow1Text;
    public TextView frequencyShow2Text;
    public TextView frequencyShow3Text;
    public TextView frequencyShow4Text;
    public TextView frequencyShow5Text;
    public TextView frequencyShow6Text;
    /**
     * Value labels of the six preset tiles. updateFrequencyItems loops over this list, so its size
     * sets how many values and statuses are read per channel.
     */
    public List<TextView> showTexts = new ArrayList<>();
    public TextView currentBandText;
    public SeekBar seekBar;
    public TextView frequencyItem1Text;
    public TextView frequencyItem2Text;
    public TextView frequencyItem3Text;
    private VolumeFloatController volumeView;
    /**
     * Set once in onCreate and never replaced; every redraw method reads from it, so it must be
     * set before initViews runs.
     */
    private RadioState radioState;

    /**
     * Last seek bar position seen by onProgressChanged, for user and programmatic changes alike.
     * onStopTrackingTouch sends the frequency for this position.
     */
    public int lastProgress = 0;

    /**
     * Uses the channel at getCurrentIndex only when the channel list is not empty, labelling the
     * band as name-number. The seek bar and the preset tiles are redrawn either way.
     */
    public void refreshCurrentChannel() {
        if (radioState.getChannels().size() != 0) {
            int channelIndex = radioState.getCurrentIndex();
            currentBandText.setText(radioState.getChannels().get(channelIndex).getName() + "-"
                    + radioState.getChannels().get(channelIndex).getNumber());

            // The RDS row changes here only when the sub mode is 1, and is hidden for AM. In any
            // other sub mode it keeps whatever initViews set.
            if (DspDataManager.getInstance().getSubMode() == 1) {
                // Prefixing with an empty string turns a null name into the text "null", so the
                // comparison does not throw and the row is shown.
                if ("AM".equals("" + radioState.getChannels().get(channelIndex).getName())) {
                    rdsLayout.setVisibility(View.INVISIBLE);
                } else {
                    rdsLayout.setVisibility(View.VISIBLE);
                }
            }

        }
        updateSeekBar();
        updateFrequencyItems();
    }


    /**
     * Must run after setContentView, because every findViewById looks in the layout in place at
     * that moment. onCreate and onConfigurationChanged both call it, so listeners are registered
     * again on the freshly inflated views.
     */
    public void initViews() {

        volumeView.initFloatButton();
        volumeView.disable();

        rootLayout = (RelativeLayout) findViewById(R.id.radio_layout);

        CarMediaPlayer.initPreferences(this);
        // The current orientation is passed so the background matches the layout that was just
        // inflated. onResume repeats the call.
        CarMediaPlayer.applyBackground(rootLayout, getResources().getConfiguration().orientation);

        bottomLayouts.clear();
        showTexts.clear();

        /// rds
        rdsLayout = (LinearLayout) findViewById(R.id.radio_rds);

        // Sub mode 0 hides the RDS row and any other value shows it. refreshCurrentChannel may
        // hide it again for AM when the sub mode is 1.
        if(DspDataManager.getInstance().getSubMode()==0){
            rdsLayout.setVisibility(View.INVISIBLE);
        }else{
            rdsLayout.setVisibility(View.VISIBLE);
        }

        centerPrevButton = (ImageView) findViewById(R.id.radio_center_pre);
        centerNextButton = (ImageView) findViewById(R.id.radio_center_next);
        stereoButton = (ImageView) findViewById(R.id.radio_buttom_stereoscopic);
        searchButton = (ImageView) findViewById(R.id.radio_buttom_search);
        prevButton = (ImageView) findViewById(R.id.radio_buttom_pre);
        nextButton = (ImageView) findViewById(R.id.radio_buttom_next);
        stButton = (ImageView) findViewById(R.id.radio_buttom_st);
        frequencyButton = (ImageView) findViewById(R.id.radio_buttom_frequency);

        centerPrevButton.setOnClickListener(this);
        centerNextButton.setOnClickListener(this);
        stereoButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchButton.setOnLongClickListener(this);
        nextButton.setOnClickListener(this);
        stButton.setOnClickListener(this);
        frequencyButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        // Only the search, prev, next, center and stereo buttons and the six tiles get long-press
        // handlers. The ST and frequency buttons respond to plain clicks only.
        nextButton.setOnLongClickListener(this);
        prevButton.setOnLongClickListener(this);
        centerPrevButton.setOnLongClickListener(this);
        centerNextButton.setOnLongClickListener(this);
        stereoButton.setOnLongClickListener(this);

        afText = (TextView) findViewById(R.id.radio_rds_af);
        taText = (TextView) findViewById(R.id.radio_rds_ta);
        ptyText = (TextView) findViewById(R.id.radio_rds_pty);
        afText.setOnClickListener(this);
        taText.setOnClickListener(this);
        ptyText.setOnClickListener(this);


        frequencyBottom1Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_1);
        frequencyBottom2Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_2);
        frequencyBottom3Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_3);
        frequencyBottom4Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_4);
        frequencyBottom5Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_5);
        frequencyBottom6Layout = (LinearLayout) findViewById(R.id.radio_frequency_bottom_6);

        frequencyBottom1Layout.setOnClickListener(this);
        frequencyBottom2Layout.setOnClickListener(this);
        frequencyBottom3Layout.setOnClickListener(this);
        frequencyBottom4Layout.setOnClickListener(this);
        frequencyBottom5Layout.setOnClickListener(this);
        frequencyBottom6Layout.setOnClickListener(this);

        frequencyBottom1Layout.setOnLongClickListener(this);
        frequencyBottom2Layout.setOnLongClickListener(this);
        frequencyBottom3Layout.setOnLongClickListener(this);
        frequencyBottom4Layout.setOnLongClickListener(this);
        frequencyBottom5Layout.setOnLongClickListener(this);
        frequencyBottom6Layout.setOnLongClickListener(this);

        bottomLayouts.add(frequencyBottom1Layout);
        bottomLayouts.add(frequencyBottom2Layout);
        bottomLayouts.add(frequencyBottom3Layout);
        bottomLayouts.add(frequencyBottom4Layout);
        bottomLayouts.add(frequencyBottom5Layout);
        bottomLayouts.add(frequencyBottom6Layout);



        currentUnitText = (TextView) findViewById(R.id.radio_current_unit);
        frequencyUnit1Text = (TextView) findViewById(R.id.radio_frequency_unit_1);
        frequencyUnit2Text = (TextView) findViewById(R.id.radio_frequency_unit_2);
        frequencyUnit3Text = (TextView) findViewById(R.id.radio_frequency_unit_3);
        frequencyUnit4Text = (TextView) findViewById(R.id.radio_frequency_unit_4);
        frequencyUnit5Text = (TextView) findViewById(R.id.radio_frequency_unit_5);
        frequencyUnit6Text = (TextView) findViewById(R.id.radio_frequency_unit_6);

        currentFrequencyText = (TextView) findViewById(R.id.radio_current_frequency);
        frequencyShow1Text = (TextView) findViewById(R.id.radio_frequency_show_1);
        frequencyShow2Text = (TextView) findViewById(R.id.radio_frequency_show_2);
        frequencyShow3Text = (TextView) findViewById(R.id.radio_frequency_show_3);
        frequencyShow4Text = (TextView) findViewById(R.id.radio_frequency_show_4);
        frequencyShow5Text = (TextView) findViewById(R.id.radio_frequency_show_5);
        frequencyShow6Text = (TextView) findViewById(R.id.radio_frequency_show_6);

        showTexts.add(frequencyShow1Text);
        showTexts.add(frequencyShow2Text);
        showTexts.add(frequencyShow3Text);
        showTexts.add(frequencyShow4Text);
        showTexts.add(frequencyShow5Text);
        showTexts.add(frequencyShow6Text);

        currentBandText = (TextView) findViewById(R.id.radio_current_band);
        frequencyItem1Text = (TextView) findViewById(R.id.tv_frequency_item1);
        frequencyItem2Text = (TextView) findViewById(R.id.tv_frequency_item2);
        frequencyItem3Text = (TextView) findViewById(R.id.tv_frequency_item3);

        seekBar = (SeekBar) findViewById(R.id.radio_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // This order matters. refreshCurrentChannel sets the seek bar maximum through
        // updateSeekBar first. If showFrequency ran before it, its setProgress would be clamped to
        // the old maximum.
        refreshCurrentChannel();
        showFrequency(radioState.getCurrentFrequency());

    }

    /**
     * The FM flag chooses both the number format and the unit, MHz or KHz, for all seven unit
     * labels. The seek bar setProgress here reaches onProgressChanged with fromUser false, so it
     * only updates lastProgress and sends nothing.
     */
    public void showFrequency(int frequency){
        boolean fm=radioState.isFm();
        currentFrequencyText.setText(""+CarMediaPlayer.formatValue(frequency,fm));
        setUnitText(fm?"MHz":"KHz");
        seekBar.setProgress(radioState.getProgressForFrequency(frequency));
    }

    /**
     * Maps a view id to the AF, TA or PTY label. Any other id returns without changing anything. A
     * highlighted label gets the pressed background and the rest get the plain one.
     */
    public void setRdsHighlight(int id,boolean highlighted){
    TextView v;
        switch (id){
            case R.id.radio_rds_af:
                v=afText;
                break;
            case R.id.radio_rds_ta:
                v=taText;
                break;
            case R.id.radio_rds_pty:
                v=ptyText;
                break;
            default:
                return;
        }
        if(highlighted){
            v.setBackgroundResource(R.mipmap.radio_rds_ic_bj_pre);
        }else{
            v.setBackgroundResource(R.drawable.radio_rds_bottom);
        }
    }


    /**
     * The maximum and the three scale labels are rewritten only when the state's maximum differs
     * from the bar's. When the range keeps the same size, the labels are left as they are.
     */
    public void updateSeekBar() {
        if (radioState.getMaxProgress() != seekBar.getMax()) {
            seekBar.setMax(radioState.getMaxProgress());
            LogUtils.b("set seek bar data:"+seekBar.getMax());
            frequencyItem1Text.setText("" + CarMediaPlayer.formatValue(radioState.getStartFrequency(), radioState.isFm()));
            // The middle label is the integer midpoint, so a range of 8750 to 10800 gives 9775, shown
            // as 97.75.
            frequencyItem2Text.setText("" + CarMediaPlayer.formatValue(
                    (radioState.getStartFrequency() + radioState.getEndFrequency()) / 2, radioState.isFm()));
            frequencyItem3Text.setText("" + CarMediaPlayer.formatValue(radioState.getEndFrequency(), radioState.isFm
                    ()));
        } else {
            LogUtils.b("ignore set..");
        }
        // Progress is set after any change to the maximum, so it is clamped against the new range.
        seekBar.setProgress(radioState.getProgress());

        updateStButton();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so the bottom row does
     * not shift when the band changes between FM and AM.
     */
    private void updateStButton() {
        if (radioState.isFm()) {

            stButton.setVisibility(View.VISIBLE);
        } else {
            stButton.setVisibility(View.INVISIBLE);
        }
    }


    public void setUnitText(String unit) {
        currentUnitText.setText(unit);
        frequencyUnit1Text.setText(unit);
        frequencyUnit2Text.setText(unit);
        frequencyUnit3Text.setText(unit);
        frequencyUnit4Text.setText(unit);
        frequencyUnit5Text.setText(unit);
        frequencyUnit6Text.setText(unit);

    }

    /**
     * With no channels, each tile shows getValueAt(i) and keeps its current background. Otherwise
     * tile i shows values[i] of the current channel and is highlighted when statuses[i] is 1. Both
     * arrays must hold at least as many entries as showTexts.
     */
    public void updateFrequencyItems() {
        for (int i = 0; i < showTexts.size(); ++i) {
            if (radioState.getChannels().size() == 0) {
                showTexts.get(i).setText("" + CarMediaPlayer.formatValue(radioState.getValueAt(i),
                        radioState.isFm()));
            } else {
                if (radioState.getChannels().get(radioState.getCurrentIndex()).getStatuses()[i] == 1) {
                    bottomLayouts.get(i).setBackgroundResource(R.mipmap.radio_select_pre);
                } else {
                    bottomLayouts.get(i).setBackgroundResource(R.drawable.radio_frequency_bottom);
                }
                showTexts.get(i).setText("" + CarMediaPlayer.formatValue(
                        radioState.getChannels().get(radioState.getCurrentIndex()).getValues()[i],
                        radioState.isFm()));

            }

        }
    }

    @Override
    public void onPacketReceived(byte[] response, int type) {
        // Only type 4 (ZD, radio) and type 5 (ZE, volume) frames are handled, and other types are
        // ignored. In a type 4 frame, byte 3 picks what to redraw, and any value other than 1, 2 or 3
        // updates the ST selection.
        if (type == 4) {
            if (CarMediaPlayer.unsignedByte(response[3]) == 1) {
                refreshCurrentChannel();
            } else if (CarMediaPlayer.unsignedByte(response[3]) == 2) {
                showFrequency(radioState.getCurrentFrequency());
            } else if (CarMediaPlayer.unsignedByte(response[3]) == 3) {
                setRdsHighlight(R.id.radio_rds_af,radioState.getAfMode()==1);
                setRdsHighlight(R.id.radio_rds_ta,radioState.getTaMode()==1);
            } else {
                // The ST button is drawn selected when the stereo mode is 0.
                stButton.setSelected(radioState.getStereoMode() == 0);
            }
        } else if (type == 5) {
            updateStereoIcon();
        }

    }

    /**
     * A stereoscopic state of 0 shows the mute icon, and any other value shows the normal icon.
     * onResume and type 5 packets both call this.
     */
    private void updateStereoIcon() {
        DspDataManager.getInstance();
        if(DspDataManager.getHandler().getStereoscopicState()==0){
            stereoButton.setImageResource(R.drawable.radio_bottom_stereoscopic_mute);
        }else{
            stereoButton.setImageResource(R.drawable.radio_bottom_stereoscopic);
        }
    }

    /**
     * Most views map to a command number that is sent once at the end. The stereoscopic, AF, TA
     * and PTY cases do their own work and return early. Views with no case send nothing.
     */
    @Override
    public void onClick(View v) {
        int cmd;
        switch (v.getId()) {
            case R.id.radio_buttom_stereoscopic:
                // The first press sends source 2 only when the stereoscopic state is 0, then marks
                // the panel visible and shows it. Later presses only hide the panel.
                // volumePanelVisible is a static on ModeActivity, so it is shared across screens.
                if(!ModeActivity.volumePanelVisible){
                    if(DspDataManager.getHandler().getStereoscopicState()==0) {
                        CarMediaPlayer.sendSource(2);
                    }
                    ModeActivity.volumePanelVisible=true;
                    volumeView.setVolumePanelVisible(true);

                }else {
                    volumeView.setVolumePanelVisible(false);
                }
                return;
            case R.id.radio_center_pre:
                cmd = 8;
                break;
            case R.id.radio_center_next:
                cmd = 10;
                break;
            case R.id.radio_buttom_st:
                cmd = 13;
                break;
            case R.id.radio_buttom_frequency:
                cmd = 11;
                break;
            case R.id.radio_buttom_pre:
                cmd = 28;
                break;
            case R.id.radio_buttom_next:
                cmd = 27;
                break;
            case R.id.radio_buttom_search:
                cmd = 12;
                break;
            case R.id.radio_frequency_bottom_1:
                cmd = 15;
                break;
            case R.id.radio_frequency_bottom_2:
                cmd = 16;
                break;
            case R.id.radio_frequency_bottom_3:
                cmd = 17;
                break;
            case R.id.radio_frequency_bottom_4:
                cmd = 18;
                break;
            case R.id.radio_frequency_bottom_5:
                cmd = 19;
                break;
            case R.id.radio_frequency_bottom_6:
                cmd = 20;
                break;
            case R.id.radio_rds_af:
                // Toggle rule: a mode of 1 becomes 0 and any other value becomes 1. The highlight
                // is redrawn from the new state before the frame is queued.
                radioState.setAfMode(radioState.getAfMode()==1?0:1);
                // frame carries TA, AF and the PTY code
                byte[] frame= CarMediaPlayer.rdsFrame;
                frame[3]= (byte) radioState.getTaMode();
                frame[4]= (byte) radioState.getAfMode();
                frame[5]= (byte) radioState.getPtyCode();
                setRdsHighlight(R.id.radio_rds_af,radioState.getAfMode()==1);

                CarMediaPlayer.enqueue(frame);
                return;
            case R.id.radio_rds_pty:
                Intent i=new Intent();
                i.setClass(this,PtyListActivity.class);
                // The PTY label only opens the list screen. It sends no frame itself.
                startActivityForResult(i,17185);
                return;
            case R.id.radio_rds_ta:
                // Works like the AF case but flips TA. Both modes and the PTY code are still
                // written, so every RDS frame carries the full current set.
                radioState.setTaMode(radioState.getTaMode()==1?0:1);
                frame= CarMediaPlayer.rdsFrame;
                frame[3]= (byte) radioState.getTaMode();
                frame[4]= (byte) radioState.getAfMode();
                frame[5]= (byte) radioState.getPtyCode();
                setRdsHighlight(R.id.radio_rds_ta,radioState.getTaMode()==1);

                CarMediaPlayer.enqueue(frame);
                return;

            default:
                return;
        }

        CarMediaPlayer.sendSource(cmd);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
         // Inflating again picks up the layout for the new configuration. initViews then replaces
         // every view field, while lastProgress and radioState carry over unchanged.
         this.setContentView(R.layout.activity_radio);

        initViews();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        CarMediaPlayer.trackActivity(this, false);
        volumeView = new VolumeFloatController(this);
        // The state comes from the shared handler, so changes made from packets or other screens
        // show up here on the next redraw.
        radioState = DspDataManager.getHandler().getRadioState();

        // volumeView and radioState must be set before this call, because initViews uses both.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CarMediaPlayer.enabledFlags[1] = true;

    }

    /**
     * Always returns true, which consumes the long press so onClick does not also fire for the
     * same touch. Views with no case, such as prev, next and the center buttons, send nothing on a
     * long press.
     */
    @Override
    public boolean onLongClick(View v) {
        int cmd;
        switch (v.getId()) {
            case R.id.radio_buttom_search:
                cmd = 37;
                break;
            case R.id.radio_buttom_stereoscopic:
                cmd = 2;
                break;
            case R.id.radio_frequency_bottom_1:
                cmd = 30;
                break;
            case R.id.radio_frequency_bottom_2:
                cmd = 31;
                break;
            case R.id.radio_frequency_bottom_3:
                cmd = 32;
                break;
            case R.id.radio_frequency_bottom_4:
                cmd = 33;
                break;
            case R.id.radio_frequency_bottom_5:
                cmd = 34;
                break;
            case R.id.radio_frequency_bottom_6:
                cmd = 35;
                break;
            default:
                return true;
        }
        CarMediaPlayer.sendSource(cmd);

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
            // Only user drags are sent, and only when the position moved. Programmatic setProgress
            // calls from showFrequency and updateSeekBar never send a frame; they only move
            // lastProgress.
            if(lastProgress!=progress){
                lastProgress=progress;
                currentFrequencyText.setText("" + CarMediaPlayer.formatValue(radioState.getFrequencyForProgress(progress),
                        radioState.isFm()));

                // frequency as high and low byte
                byte[] bt = CarMediaPlayer.frequencyFrame;
                // Worked example: 10150 gives 10150/256 = 39 as the high byte and 10150%256 = 166
                // as the low byte. The cast keeps the low eight bits, so 166 is stored as the same
                // bit pattern.
                bt[3] = (byte) (radioState.getFrequencyForProgress(progress)/256);
                bt[4] = (byte) (radioState.getFrequencyForProgress(progress)%256);
                LogUtils.a("send:"+radioState.getFrequencyForProgress(progress)+" "+ BleLog.toHexString(bt));
                // enqueueIfIdle is used during a drag. onStopTrackingTouch still queues the final
                // position with enqueue.
                CarMediaPlayer.enqueueIfIdle(bt);
            }else if(progress==0 || progress==seekBar.getMax()){
                lastProgress=progress;
                currentFrequencyText.setText("" + CarMediaPlayer.formatValue(radioState.getFrequencyForProgress(progress),
                        radioState.isFm()));

                byte[] bt = CarMediaPlayer.frequencyFrame;
                bt[3] = (byte) (radioState.getFrequencyForProgress(progress)/256);
                bt[4] = (byte) (radioState.getFrequencyForProgress(progress)%256);
                LogUtils.a("send:"+radioState.getFrequencyForProgress(progress)+" "+ BleLog.toHexString(bt));
                CarMediaPlayer.enqueueIfIdle(bt);
            }
        } else {
            // Programmatic moves only record the position, so the next user drag is compared
            // against the station shown.
            lastProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The send uses enqueue, not enqueueIfIdle like the drag updates, for the final position.
     * lastProgress follows drags and the station shown, so a touch without a drag resends the
     * frequency shown.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentFrequencyText.setText("" + CarMediaPlayer.formatValue(radioState.getFrequencyForProgress(lastProgress),
                radioState.isFm()));
        // frequencyFrame is a shared array that is overwritten in place. Bytes 3 and 4 must be
        // written before it is queued.
        byte[] bt = CarMediaPlayer.frequencyFrame;
        bt[3] = (byte) (radioState.getFrequencyForProgress(lastProgress)/256);
        bt[4] = (byte) (radioState.getFrequencyForProgress(lastProgress)%256);
        LogUtils.a("stop send:"+radioState.getFrequencyForProgress(lastProgress)+" "+ BleLog.toHexString(bt));
        CarMediaPlayer.enqueue(bt);
    }

    /**
     * Redraws the ST selection, the ST visibility and the stereo icon from the shared state,
     * because these may have changed while another screen was receiving packets.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CarMediaPlayer.applyBackground(rootLayout,getResources().getConfiguration().orientation);
        // Registering here routes incoming packets to onPacketReceived while this screen is in
        // front.
        ModeActivity.setListener(this);
        stButton.setSelected(radioState.getStereoMode() == 0);
        updateStButton();
        updateStereoIcon();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopChat is skipped when another screen of this app is still in the foreground, so
        // moving between screens does not trigger it.
        if(!ModeActivity.isAppInForeground(this)){
            CarMediaPlayer.stopChat();
        }
    }
}
