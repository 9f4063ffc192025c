/*
 * Edits the device's EQ: a preset spinner, crossover controls over the handler's current HlpData,
 * and sound effects kept in a static SoundEffectPanel. Each user change is queued through
 * CarMediaPlayer.enqueue: the preset as eqMode with the position in byte 3, a crossover step as
 * the HlpData's toBytes, an effect change as the panel's full frame or sub frame. Type 3 and 6
 * packets, delivered through the listener onResume registers, redraw the crossover and may move
 * the spinner or update the effect views. ignoreSelection keeps spinner moves made from code from
 * being sent back to the device.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.HlpData;
import com.fensaro.rotate.rotate.protocol2.HlpDataFy;
import com.fensaro.rotate.rotate.protocol2.HlpDataFy2;
import com.fensaro.rotate.rotate.protocol2.SoundEffectPanel;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.HLPView;
import com.fensaro.rotate.rotate.view.MySpinner;
import com.fensaro.rotate.rotate.view.VerticalSeekBar;

/**
 * The EQ screen for every chip type: preset, crossover (HLPView over the handler's current
 * HlpData) and sound effects (SoundEffectPanel). EQ2Activity, EQ3Activity and AP3768EQActivity
 * are this screen under the names ModeActivity opens by chip type.
 */
public class EQActivity extends Activity implements PacketListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, VerticalSeekBar.OnSeekChangeListener {
    /**
     * Kept across openings, so a toggle sends the other effect values last known, not zeros.
     */
    private static SoundEffectPanel effects = new SoundEffectPanel();
    /**
     * Static like effects: the last preset chosen here or reported by the device, restored into
     * the spinner at every layout.
     */
    private static int presetMode = 0;

    private View rootLayout;
    private HLPView hlpView;
    private MySpinner presetSpinner;
    private TextView speakerText, hzText, slopeText, hzHighText, slopeHighText;
    private View highRow;
    /**
     * A position set from code here; its selection callback is not sent back to the device.
     */
    private int ignoreSelection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
        CarMediaPlayer.trackActivity(this, false);
        initViews();
    }

    /**
     * Runs from onCreate and again after each setContentView in onConfigurationChanged; it finds
     * the views anew and binds the static panel to them, so the panel updates the layout now on
     * screen.
     */
    public void initViews() {
        rootLayout = findViewById(R.id.eq_layout);
        CarMediaPlayer.applyBackground(rootLayout, getResources().getConfiguration().orientation);

        presetSpinner = (MySpinner) findViewById(R.id.eq_preset);
        presetSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.eq_presets)));
        presetSpinner.setOnItemSelectedListener(this);
        // The first layout reports the selection once; that report is not a choice.
        ignoreSelection = presetMode;
        // Example: presetMode 2 gives setSelection(2), whose callback with position 2 is
        // swallowed; with presetMode 0 and the spinner already at 0, the first layout's report is
        // swallowed instead.
        if (presetMode != presetSpinner.getSelectedItemPosition()) {
            presetSpinner.setSelection(presetMode);
        }

        hlpView = (HLPView) findViewById(R.id.eq_hlp_view);
        speakerText = (TextView) findViewById(R.id.eq_speaker);
        hzText = (TextView) findViewById(R.id.eq_hz);
        slopeText = (TextView) findViewById(R.id.eq_slope);
        hzHighText = (TextView) findViewById(R.id.eq_hz_high);
        slopeHighText = (TextView) findViewById(R.id.eq_slope_high);
        highRow = findViewById(R.id.eq_high_row);
        // All sixteen controls share onClick, which tells them apart by id.
        int[] buttons = {R.id.eq_speaker_prev, R.id.eq_speaker_next, R.id.eq_hz_prev, R.id.eq_hz_next,
                R.id.eq_slope_prev, R.id.eq_slope_next, R.id.eq_hz_high_prev, R.id.eq_hz_high_next,
                R.id.eq_slope_high_prev, R.id.eq_slope_high_next, R.id.eq_surround_switch,
                R.id.eq_enhance_switch, R.id.eq_attenuation_minus, R.id.eq_attenuation_plus,
                R.id.eq_sub1_switch, R.id.eq_sub2_switch};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // Type-40 devices take only enhance (SoundEffectPanel.getFullFrame).
        if (DspDataManager.isType40()) {
            findViewById(R.id.eq_surround_row).setVisibility(View.GONE);
            findViewById(R.id.eq_attenuation_row).setVisibility(View.GONE);
        }
        VerticalSeekBar sub1Bar = (VerticalSeekBar) findViewById(R.id.eq_sub1_bar);
        VerticalSeekBar sub2Bar = (VerticalSeekBar) findViewById(R.id.eq_sub2_bar);
        // Sub levels run 0..24 on both bars.
        sub1Bar.setMax(24);
        sub2Bar.setMax(24);
        sub1Bar.setOnSeekBarChangeListener(this);
        sub2Bar.setOnSeekBarChangeListener(this);
        // The panel is bound to this activity and its current views on every layout.
        effects.setContext(this);
        effects.bindSurroundViews((TextView) findViewById(R.id.eq_attenuation),
                (ImageView) findViewById(R.id.eq_surround_switch), (ImageView) findViewById(R.id.eq_enhance_switch));
        effects.bindSubViews((TextView) findViewById(R.id.eq_sub1_text), (TextView) findViewById(R.id.eq_sub2_text),
                (ImageView) findViewById(R.id.eq_sub1_switch), (ImageView) findViewById(R.id.eq_sub2_switch),
                sub1Bar, sub2Bar);
        // Draws the crossover from the current data as the last setup step.
        updateCrossover();
    }

    /**
     * Speaker types each HlpData kind knows: HlpDataFy2's reset covers 0..8, HlpDataFy's 0..5 (4
     * and 5 swap tables), and HLPView gives plain HlpData a special type 2 of 0..2.
     */
    private static int speakerCount(HlpData data) {
        if (data instanceof HlpDataFy2) {
            // Example: HlpDataFy at speaker index 5, next gives 6, which is not below 6, so
            // onClick leaves it unchanged.
            return 9;
        }
        return data instanceof HlpDataFy ? 6 : 3;
    }

    private String slopeText(HlpData data, int type) {
        // The slope is picked by the given type index into getSlops; 0 shows the off text, any
        // other value the formatted slope.
        int slope = data.getSlops()[type];
        return slope == 0 ? getString(R.string.eq_slope_off) : getString(R.string.eq_slope, slope);
    }

    private void updateCrossover() {
        // Read afresh on each call, because a speaker change can make another HlpData current.
        HlpData data = DspDataManager.getHandler().getCurrentHlpData();
        hlpView.refresh();
        // Stored speaker types start at 0 and are shown from 1.
        speakerText.setText(String.valueOf(data.getSpeakType() + 1));
        hzText.setText(data.getHzText());
        slopeText.setText(slopeText(data, data.getHlpType()));
        highRow.setVisibility(data.hasHlp() ? View.VISIBLE : View.GONE);
        // The high texts are set even when hasHlp hides their row.
        hzHighText.setText(data.getHzHighText());
        slopeHighText.setText(slopeText(data, data.getHlpTypeHigh()));
    }

    @Override
    public void onClick(View v) {
        // Fetched before the switch: crossover cases change this object in place and fall through
        // to the shared redraw and send at the end.
        HlpData data = DspDataManager.getHandler().getCurrentHlpData();
        switch (v.getId()) {
            case R.id.eq_speaker_prev:
            case R.id.eq_speaker_next:
                int type = data.getSpeakType() + (v.getId() == R.id.eq_speaker_next ? 1 : -1);
                // Out of range: no change, no redraw and nothing sent.
                if (type < 0 || type >= speakerCount(data)) {
                    return;
                }
                hlpView.setSpeakType(type);
                // Read again so the bytes sent belong to the data current after the speaker
                // change.
                data = DspDataManager.getHandler().getCurrentHlpData();
                break;
            case R.id.eq_hz_prev:
                data.prevHz();
                break;
            case R.id.eq_hz_next:
                data.nextHz();
                break;
            case R.id.eq_slope_prev:
                data.prevHlpType();
                break;
            case R.id.eq_slope_next:
                data.nextHlpType();
                break;
            case R.id.eq_hz_high_prev:
                data.prevHzHigh();
                break;
            case R.id.eq_hz_high_next:
                data.nextHzHigh();
                break;
            case R.id.eq_slope_high_prev:
                data.prevHlpTypeHigh();
                break;
            case R.id.eq_slope_high_next:
                data.nextHlpTypeHigh();
                break;
            case R.id.eq_surround_switch:
                // Effect cases queue their own frame and return, skipping the crossover redraw and
                // the HlpData send.
                effects.toggleSurround();
                CarMediaPlayer.enqueue(effects.getFullFrame());
                return;
            case R.id.eq_enhance_switch:
                effects.toggleEnhance();
                CarMediaPlayer.enqueue(effects.getFullFrame());
                return;
            case R.id.eq_attenuation_minus:
            case R.id.eq_attenuation_plus:
                // Attenuation goes out as 14 minus the value, so it stays within 0..14.
                int attenuation = effects.getAttenuation() + (v.getId() == R.id.eq_attenuation_plus ? 1 : -1);
                // Example: at 14, plus gives 15 and returns with nothing sent; at 0, minus gives
                // -1 likewise.
                if (attenuation < 0 || attenuation > 14) {
                    return;
                }
                effects.setAttenuation(attenuation);
                CarMediaPlayer.enqueue(effects.getFullFrame());
                return;
            case R.id.eq_sub1_switch:
                effects.toggleSub1();
                CarMediaPlayer.enqueue(effects.getSubFrame());
                return;
            case R.id.eq_sub2_switch:
                effects.toggleSub2();
                CarMediaPlayer.enqueue(effects.getSubFrame());
                return;
            default:
                return;
        }
        // Redraw first, then queue the changed crossover data.
        updateCrossover();
        CarMediaPlayer.enqueue(data.toBytes());
    }

    @Override
    public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
        // Only user drags change the levels; the frame goes out once when the touch ends in
        // onStopTrackingTouch, not at each step.
        if (!fromUser) {
            return;
        }
        if (bar.getId() == R.id.eq_sub1_bar) {
            effects.setSub1Level(progress);
        } else {
            // Only the two sub bars have this listener, so any bar other than sub1 is sub2.
            effects.setSub2Level(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar bar) {
        CarMediaPlayer.enqueue(effects.getSubFrame());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Swallows the one callback of a position set from code; reset to -1 so a later real
        // choice of the same position is sent.
        if (position == ignoreSelection) {
            ignoreSelection = -1;
            return;
        }
        LogUtils.a("eq preset:" + position);
        presetMode = position;
        // The shared eqMode array gets the position in byte 3 just before it is queued; the
        // handler is told the band mode too.
        CarMediaPlayer.eqMode[3] = (byte) position;
        CarMediaPlayer.enqueue(CarMediaPlayer.eqMode);
        DspDataManager.getHandler().setBandMode(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The handler has already parsed the packet; type 6 sub-codes 0, 4 and 6 also carry the
     * preset, the surround row and the sub row shown here.
     */
    @Override
    public void onPacketReceived(byte[] packet, int type) {
        if (type != 3 && type != 6) {
            return;
        }
        if (type == 6) {
            // The sub-code sits in byte 4; for sub-code 0 the preset index is in byte 5.
            int subCode = packet[4] & 0xFF;
            if (subCode == 0 && packet.length > 5) {
                int mode = packet[5] & 0xFF;
                // A mode past the spinner's entries, or equal to the shown one, is ignored.
                if (mode < presetSpinner.getCount() && mode != presetSpinner.getSelectedItemPosition()) {
                    presetMode = mode;
                    // Set before setSelection so the callback it triggers is not sent back to the
                    // device.
                    ignoreSelection = mode;
                    presetSpinner.setSelection(mode);
                }
            } else if (subCode == 4) {
                effects.parseSurround(packet);
            } else if (subCode == 6) {
                effects.parseSub(packet);
            }
        }
        // Both types redraw the crossover, since the handler has already updated its HlpData.
        updateCrossover();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CarMediaPlayer.applyBackground(rootLayout, getResources().getConfiguration().orientation);
        // Registered on each resume so packets reach the screen in front.
        ModeActivity.setListener(this);
        updateCrossover();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopChat runs only when ModeActivity reports the app as not in the foreground.
        if (!ModeActivity.isAppInForeground(this)) {
            CarMediaPlayer.stopChat();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again, so initViews must find the views and rebind the panel.
        setContentView(R.layout.activity_eq);
        initViews();
    }
}
