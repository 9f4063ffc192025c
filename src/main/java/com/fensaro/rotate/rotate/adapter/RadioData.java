package com.fensaro.rotate.rotate.adapter;

import com.apkfuns.logutils.LogUtils;

/**
 * Holds one radio's stored values and their statuses by slot. Both arrays have depositCount
 * entries, so every index must lie in 0..depositCount-1.
 */
public class RadioData {
    private String name = "";
    private int number = 0;
    private int depositCount = 0;
    /**
     * The bounds default to 8750..10800. The setters do not check that min stays below max.
     */
    private int maxFrequency = 10800;
    private int minFrequency = 8750;
    private int volume = 5;
    private int[] values;
    private int[] statuses;
    private int currentIndex;
    private int extra;

    public RadioData(String radio_name, int radio_name_number, int Number_of_deposits) {
        this.name = radio_name;
        this.number = radio_name_number;
        this.depositCount = Number_of_deposits;
        values = new int[depositCount];
        statuses = new int[depositCount];
    }
    public int getCurrentValue() {
        return values[currentIndex];
    }
    public int getVolume() {
        return volume;
    }
    /**
     * Returns the live array, not a copy.
     */
    public int[] getValues() {
        return values;
    }
    public int[] getStatuses() {
        return statuses;
    }
    public int getMaxFrequency() {
        return maxFrequency;
    }
    public int getMinFrequency() {
        return minFrequency;
    }
    public String getName() {
        return name;
    }
    public int getNumber() {
        return number;
    }
    public int getCurrentStatus() {
        return statuses[currentIndex];
    }
    public int getExtra() {
        return extra;
    }
    public void setVolume(int volume) {
        this.volume = volume;
    }
    public void setValue(int index, int value) {
        LogUtils.b(index + "===:====" + value);
        // Writing a value also makes its slot current, so getCurrentValue and getCurrentStatus
        // follow the last slot written.
        currentIndex = index;
        values[currentIndex] = value;
    }
    public void setStatus(int index, int status) {
        LogUtils.b("===setIndex_status:" + index + ":" + status);
        statuses[index] = status;
        // Status 1 is exclusive: setting it clears every other slot to 0. Any other status leaves
        // the remaining slots unchanged.
        if (status == 1) {
            for (int i = 0; i < statuses.length; i++) {
                if (i != index) {
                    statuses[i] = 0;
                }
            }
        }
    }
    public void setMaxFrequency(int maxFrequency) {
        this.maxFrequency = maxFrequency;
    }
    public void setMinFrequency(int minFrequency) {
        this.minFrequency = minFrequency;
    }
    public void setExtra(int extra) {
        this.extra = extra;
    }
    @Override
    public String toString() {
        return "RadioData{" +
                "radio_name='" + name + '\'' +
                ", radio_name_number=" + number +
                ", Number_of_deposits=" + depositCount +
                '}';
    }
}
