/*
 * Keeps the sound-effect state shown on screen and turns it into byte frames for the unit:
 * surround, enhance, attenuation, two sub channels with on/off and level, and a mode. Reports from
 * the unit come in through parseSub and parseSurround, and user actions through the setters and
 * toggles. Both paths store the value and then redraw the matching views. Views are optional: each
 * update method does nothing while its view is unbound, and the bind methods push the current
 * state when binding. Frames are filled in place in reused arrays.
 */
package com.fensaro.rotate.rotate.protocol2;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.bluetooth.ble.util.BleLog;
import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.VerticalSeekBar;

public class SoundEffectPanel extends ByteUtil {

    private boolean surroundOn = false;
    private boolean enhanceOn = false;
    /**
     * Surround, enhance and the wire attenuation go in bytes 3 to 5; byte 6 stays 0.
     */
    private byte[] fullFrame = new byte[] {0x5a, 0x46, 0x4, 0x00, 0x00, 0x00,
            0x00};
    /**
     * Sent instead of fullFrame when DspDataManager.isType40() is true, and it carries only
     * enhance.
     */
    private byte[] enhanceFrame = new byte[] {0x5a, 0x46, 0x6, 0x00, 0x00};
    /**
     * Sub1 on/off and level go in bytes 3 and 4, and sub2 in 5 and 6. Replies from the unit carry
     * the same fields two bytes further on.
     */
    private byte[] subFrame = new byte[] {0x5a, 0x46, 0x6, 0x00, 0x00, 0x00,
            0x00, 0x00};
    private byte[] modeFrame = new byte[] {0x5a, 0x46, 0x7, 0x00, 0x00};
    private int mode;
    /**
     * Stored as decibels of cut, with a wire value of 14 minus this. For example, a reported 10
     * becomes 4 and is shown as "-4(dB)".
     */
    private int attenuation;
    /**
     * Levels are offset by 12 on screen: level 12 shows "0(dB)" and level 0 shows "-12(dB)".
     */
    private int sub1Level;
    private int sub2Level;

    private TextView attenuationText;
    private ImageView surroundSwitch;
    private ImageView enhanceSwitch, sub1Switch, sub2Switch;
    private TextView sub1Text, sub2Text;
    private Context context;
    private VerticalSeekBar sub1Bar, sub2Bar;
    private boolean sub1On;
    private boolean sub2On;

    private void updateEnhance() {
        if (enhanceSwitch != null) {
            enhanceSwitch.setImageResource(enhanceOn ? R.mipmap.switch_on
                    : R.mipmap.switch_off);
        }
    }

    private void updateSub1() {
        LogUtils.a("update sub1:" + sub1On);
        if (sub1Switch != null) {
            sub1Switch.setImageResource(sub1On ? R.mipmap.switch_on
                    : R.mipmap.switch_off);
            sub1Bar.setEnabled(sub1On);
            if (sub1On) {
                sub1Bar.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.eq_seekbar_style));
            } else {
                sub1Bar.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.eq_seekbar_style_gray));
            }
            sub1Bar.setProgress(sub1Level);

        }
    }

    private void updateSub1Level() {
        LogUtils.a("updateSub1Value :" + sub1Level);
        if (sub1Text != null) {
            // The subtraction runs before the string is joined, so level 15 gives "3(dB)".
            sub1Text.setText(sub1Level - 12 + "(dB)");
            sub1Bar.setProgress(sub1Level);
        }
    }

    private void updateSub2() {
        if (sub2Switch != null) {
            LogUtils.a("update sub2:" + sub2On);
            sub2Switch.setImageResource(sub2On ? R.mipmap.switch_on
                    : R.mipmap.switch_off);
            sub2Bar.setEnabled(sub2On);
            if (sub2On) {
                sub2Bar.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.eq_seekbar_style));
            } else {
                sub2Bar.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.eq_seekbar_style_gray));
            }
            sub2Bar.setProgress(sub2Level);

        }
    }

    private void updateSub2Level() {
        if (sub2Text != null) {
            LogUtils.a("updateSub2Value :" + sub2Level);
            sub2Text.setText(sub2Level - 12 + "(dB)");
            sub2Bar.setProgress(sub2Level);
        }
    }

    private void updateSurround() {
        LogUtils.a("update suround:" + surroundOn);
        if (surroundSwitch != null) {
            surroundSwitch.setImageResource(surroundOn ? R.mipmap.switch_on
                    : R.mipmap.switch_off);
        }
    }

    private void updateAttenuation() {
        if (attenuationText != null) {
            attenuationText.setText(-attenuation + "(dB)");
        }
    }

    public void parseSub(byte[] data) {
        LogUtils.b("updateSubValue:" + BleLog.formatBytes(data));
        // Needs at least nine bytes. Levels are taken as signed bytes, so 0x80 and above give
        // negative levels.
        if (data == null || data.length <= 8) {
            return;
        }
        sub1On = data[5] != 0;
        sub2On = data[7] != 0;
        sub1Level = data[6];
        sub2Level = data[8];
        // Views are redrawn only once the surround views are bound, even when the sub views are
        // already bound.
        if (attenuationText != null) {
            updateSub1();
            updateSub2();
            updateSub1Level();
            updateSub2Level();
        }
    }

    public void parseSurround(byte[] data) {
        LogUtils.b("updateSurround:" + BleLog.formatBytes(data) + " tv_compress:"
                + attenuationText);
        if (data == null || data.length <= 7) {
            return;
        }
        // Only exactly 1 counts as on; any other byte turns the switch off.
        surroundOn = data[5] == 0x1;
        enhanceOn = data[6] == 0x1;
        attenuation = 14 - data[7];
        if (attenuationText != null) {
            updateSurround();
            updateEnhance();
            updateAttenuation();
        }
    }

    /**
     * Binding draws the current state at once, so state parsed before binding still shows.
     * setContext must be called first, because updateSub1 and updateSub2 load drawables through
     * the context without a null check.
     */
    public void bindSubViews(TextView sub1Text, TextView sub2Text,
            ImageView sub1Swich, ImageView sub2Switch, VerticalSeekBar bar1,
            VerticalSeekBar bar2) {
        this.sub1Text = sub1Text;
        this.sub2Text = sub2Text;
        this.sub1Switch = sub1Swich;
        this.sub2Switch = sub2Switch;

        this.sub1Bar = bar1;
        this.sub2Bar = bar2;
        updateSub1();
        updateSub2();
        updateSub1Level();
        updateSub2Level();
    }

    public void bindSurroundViews(TextView compressText,
            ImageView surroundSwitch, ImageView enhanceSwitch) {
        this.attenuationText = compressText;
        this.surroundSwitch = surroundSwitch;
        this.enhanceSwitch = enhanceSwitch;
        updateSurround();
        updateEnhance();
        updateAttenuation();

    }

    public byte[] getModeFrame() {
        modeFrame[3] = (byte) mode;
        return modeFrame;
    }

    /**
     * Returns one of two shared arrays, filled in place on each call.
     */
    public byte[] getFullFrame() {
        if (DspDataManager.isType40()) {
            enhanceFrame[3] = (byte) (enhanceOn ? 0x1 : 0);
            return enhanceFrame;
        }

        fullFrame[3] = (byte) (surroundOn ? 0x1 : 0);
        fullFrame[4] = (byte) (enhanceOn ? 0x1 : 0);
        // Inverse of parseSurround: attenuation 4 is sent as 10, and the default 0 as 14.
        fullFrame[5] = (byte) (14 - attenuation);
        return fullFrame;
    }

    public byte[] getSubFrame() {
        subFrame[3] = (byte) (sub1On ? 1 : 0);
        subFrame[4] = (byte) sub1Level;
        subFrame[5] = (byte) (sub2On ? 1 : 0);
        subFrame[6] = (byte) sub2Level;
        return subFrame;
    }

    public int getAttenuation() {
        return attenuation;
    }

    public int getMode() {
        return mode;
    }

    public int getSub1Level() {
        return sub1Level;
    }

    public int getSub2Level() {
        return sub2Level;
    }

    /**
     * Clears only surround, enhance and attenuation; the sub switches and levels keep their values
     * and are just redrawn. No frame is built here.
     */
    public void reset() {
        this.surroundOn = false;
        this.enhanceOn = false;
        this.attenuation = 0;
        updateSurround();
        updateEnhance();
        updateAttenuation();
        updateSub1Level();
        updateSub2Level();
        updateSub1();
        updateSub2();

    }

    public void setAttenuation(int attenuation) {
        this.attenuation = attenuation;
        updateAttenuation();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEnhance(boolean on) {
        this.enhanceOn = on;
        updateEnhance();
    }

    public void setSurround(boolean on) {
        surroundOn = on;
        updateSurround();
    }

    public void setSub1On(boolean on) {
        this.sub1On = on;
        updateSub1();
    }

    public void setSub1Level(int level) {
        this.sub1Level = level;
        updateSub1Level();
    }

    public void setSub2On(boolean on) {
        this.sub2On = on;
        updateSub2();
    }

    public void setSub2Level(int level) {
        this.sub2Level = level;
        updateSub2Level();
    }

    public void toggleEnhance() {
        setEnhance(!enhanceOn);
    }

    public void toggleSub1() {
        setSub1On(!sub1On);
    }

    public void toggleSub2() {
        setSub2On(!sub2On);
    }

    public void toggleSurround() {
        setSurround(!surroundOn);

    }

}
