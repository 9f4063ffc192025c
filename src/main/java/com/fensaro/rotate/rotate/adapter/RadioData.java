/*
 * A per-radio record: setValue stores a value in a slot and makes that slot current, and
 * getCurrentValue and getCurrentStatus read whichever slot setValue last wrote. setStatus never
 * moves the current slot.
 */
package com.fensaro.rotate.rotate.adapter;

import com.apkfuns.logutils.LogUtils;

/**
 * Holds one radio's stored values and their statuses by slot. Both arrays have presetCount
 * entries, so every index must lie in 0..presetCount-1.
 */
public class RadioData {
    private String name = "";
    private int number = 0;
    private int presetCount = 0;
    private int maxFrequency = 10800;
    private int minFrequency = 8750;
    private int volume = 5;
    private int[] values;
    private int[] statuses;
    /**
     * Starts at 0, so with presetCount 0 the current getters throw ArrayIndexOutOfBoundsException.
     */
    private int currentIndex;
    private int extra;

    public RadioData(String name, int number, int presetCount) {
        this.name = name;
        this.number = number;
        this.presetCount = presetCount;
        values = new int[presetCount];
        statuses = new int[presetCount];
    }
    public int getCurrentValue() {
        return values[currentIndex];
    }
    public int getVolume() {
        return volume;
    }
    /**
     * This and getStatuses return the live arrays, so writes through them change this object.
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
    /**
     * Example: setValue(2, 9050) makes getCurrentValue return 9050 and getCurrentStatus read
     * statuses[2].
     */
    public void setValue(int index, int value) {
        LogUtils.b(index + "===:====" + value);
        currentIndex = index;
        values[currentIndex] = value;
    }
    /**
     * Status 1 is exclusive: with statuses {1,0,2}, setStatus(2,1) leaves {0,0,1}, while any other
     * status writes only its own slot.
     */
    public void setStatus(int index, int status) {
        LogUtils.b("===setIndex_status:" + index + ":" + status);
        statuses[index] = status;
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
        // Only the name, number and slot count are printed.
        return "RadioData{" +
                "radio_name='" + name + '\'' +
                ", radio_name_number=" + number +
                ", Number_of_deposits=" + presetCount +
                '}';
    }
}
