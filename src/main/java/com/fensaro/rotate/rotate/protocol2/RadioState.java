package com.fensaro.rotate.rotate.protocol2;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.adapter.RadioData;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio state from the type 4 (ZD) packets: the bands with their six presets, the current band
 * and frequency, AF, TA, PTY and the stereo mode. FM frequencies are in hundredths of MHz, AM in
 * kHz, the units CarMediaPlayer.formatValue shows.
 */
public class RadioState extends ByteUtil {
    private static final int PRESET_COUNT = 6;

    private List<RadioData> channels = new ArrayList<>();
    private int currentIndex = 0;
    private boolean fm = true;
    private int startFrequency = 8750;
    private int endFrequency = 10800;
    private int step = 5;
    private int currentFrequency = 8750;
    private int afMode = 0;
    private int taMode = 0;
    private int ptyCode = 0;
    private int stereoMode = 0;

    /**
     * Byte 3 picks the content, the same code RadioActivity reads to choose what to redraw:
     * 1 band and presets, 2 frequency, 3 TA, AF and PTY, 4 stereo mode.
     */
    public void parse(byte[] data) {
        if (data.length < 5) {
            return;
        }
        switch (toUnsigned(data[3])) {
            case 1:
                // Byte 4 band index, 5 kind (0 FM, 1 AM), 6 band number, 7 selected preset 1..6
                // (0 none), 8..19 the six presets, high byte first.
                if (data.length < 8 + PRESET_COUNT * 2) {
                    return;
                }
                int index = toUnsigned(data[4]);
                fm = toUnsigned(data[5]) == 0;
                startFrequency = fm ? 8750 : 522;
                endFrequency = fm ? 10800 : 1620;
                step = fm ? 5 : 9;
                RadioData channel = new RadioData(fm ? "FM" : "AM", toUnsigned(data[6]), PRESET_COUNT);
                for (int i = 0; i < PRESET_COUNT; i++) {
                    channel.setValue(i, toUnsignedWord(data[8 + i * 2], data[9 + i * 2]));
                }
                int selected = toUnsigned(data[7]);
                if (selected >= 1 && selected <= PRESET_COUNT) {
                    channel.setStatus(selected - 1, 1);
                }
                // The list grows to hold the index; bands not reported yet stay empty.
                while (channels.size() <= index) {
                    channels.add(new RadioData("", 0, PRESET_COUNT));
                }
                channels.set(index, channel);
                currentIndex = index;
                break;
            case 2:
                if (data.length > 5) {
                    currentFrequency = toUnsignedWord(data[4], data[5]);
                }
                break;
            case 3:
                // Same order as the app's rdsFrame: TA, AF, PTY.
                if (data.length > 6) {
                    taMode = toUnsigned(data[4]);
                    afMode = toUnsigned(data[5]);
                    ptyCode = toUnsigned(data[6]);
                }
                break;
            default:
                stereoMode = toUnsigned(data[4]);
                break;
        }
        LogUtils.b("radio:" + toUnsigned(data[3]) + " band:" + currentIndex + " freq:" + currentFrequency);
    }

    public List<RadioData> getChannels() {
        return channels;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentFrequency() {
        return currentFrequency;
    }

    public boolean isFm() {
        return fm;
    }

    public int getStartFrequency() {
        return startFrequency;
    }

    public int getEndFrequency() {
        return endFrequency;
    }

    public int getMaxProgress() {
        return (endFrequency - startFrequency) / step;
    }

    public int getProgress() {
        return getProgressForFrequency(currentFrequency);
    }

    public int getProgressForFrequency(int frequency) {
        return (frequency - startFrequency) / step;
    }

    public int getFrequencyForProgress(int progress) {
        return startFrequency + progress * step;
    }

    /**
     * Preset i of the current band, or 0 before any band has been reported.
     */
    public int getValueAt(int i) {
        if (channels.size() == 0) {
            return 0;
        }
        return channels.get(currentIndex).getValues()[i];
    }

    public int getAfMode() {
        return afMode;
    }

    public void setAfMode(int afMode) {
        this.afMode = afMode;
    }

    public int getTaMode() {
        return taMode;
    }

    public void setTaMode(int taMode) {
        this.taMode = taMode;
    }

    public int getPtyCode() {
        return ptyCode;
    }

    public void setPtyCode(int ptyCode) {
        this.ptyCode = ptyCode;
    }

    public int getStereoMode() {
        return stereoMode;
    }
}
