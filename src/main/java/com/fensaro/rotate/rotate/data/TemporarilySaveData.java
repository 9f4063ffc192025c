package com.fensaro.rotate.rotate.data;

import com.fensaro.rotate.rotate.audio.DspDataManager;

/**
 * What the device last reported for the main screen: the current source, the modes it offers
 * (indexed like ModeActivity.modeTitle, 1 = shown), the volume panel flag and the power info.
 * Held for the process only.
 */
public class TemporarilySaveData {
    private static TemporarilySaveData instance = new TemporarilySaveData();
    private static DeviceInfo deviceInfo = new DeviceInfo();

    private int currentSourceMode = 0;
    private int volumePanelFlag = 0;
    private int[] enabledFlags = new int[14];

    public static TemporarilySaveData getInstance() {
        return instance;
    }

    public int getCurrentSourceMode() {
        return currentSourceMode;
    }

    public void setCurrentSourceMode(int currentSourceMode) {
        this.currentSourceMode = currentSourceMode;
    }

    /**
     * Non-zero when the device wants the volume panel opened on its volume frames (ZE byte 11).
     */
    public int getVolumePanelFlag() {
        return volumePanelFlag;
    }

    public void setVolumePanelFlag(int volumePanelFlag) {
        this.volumePanelFlag = volumePanelFlag;
    }

    /**
     * The live array; the ZB packet writes into it.
     */
    public int[] getEnabledFlags() {
        return enabledFlags;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Chip type 5 or 6; unlike DspDataManager.isType56, which is chip 0x38.
     */
    public static boolean isType56() {
        return DspDataManager.getChipType() == 5 || DspDataManager.getChipType() == 6;
    }

    public static class DeviceInfo {
        private byte[] powerInfo;

        /**
         * The platform reply frame [7, 'A', 'S', 'O', 'K', platformType, flags].
         */
        public void setPowerInfo(byte[] powerInfo) {
            this.powerInfo = powerInfo;
        }

        /**
         * Same rule as DspDataManager.parsePlatform: the signed flags byte is above 7.
         */
        public boolean isPowerSupported() {
            return powerInfo != null && powerInfo.length > 6 && powerInfo[6] > 7;
        }
    }
}
