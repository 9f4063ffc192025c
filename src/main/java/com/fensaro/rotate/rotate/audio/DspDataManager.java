/*
 * Picks and holds the AudioState handler that parses incoming data for the current audio chip
 * type, plus platform flags read from a separate byte array. The chip type and handler are static,
 * so every caller shares them, and the single eager instance runs setAudioChip(7) while the class
 * loads, so a handler exists before getInstance first returns. dispatchData re-picks the handler
 * from type 0 frames before parsing. The EQ getters always ask whichever handler is current, so
 * their answers change when the chip type changes. The two image tables map a mode number to
 * background drawables.
 */
package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.protocol2.EqConstants;
import com.fensaro.rotate.rotate.rum.R;
import com.sz.fensaro.ewaylink.LinkManager;

public class DspDataManager {
    /**
     * These flags and subMode change only through parsePlatform or their setters.
     */
    private boolean userMode = false;
    private boolean flagB = true;
    private boolean hasFeature = false;

    /**
     * Static and written through this.chipType in setAudioChip; every isType helper reads it.
     */
    private static int chipType = 7;

    private static AudioState handler;
    private int subMode = 0;

    /**
     * Must stay below the chipType initializer: static fields initialize in order, so if it were
     * declared earlier the constructor would see 0 and select the chip 0 handler.
     */
    private static DspDataManager instance = new DspDataManager();

    private DspDataManager() {
        LogUtils.a("DspDataManager:" + Integer.toHexString(chipType));
        setAudioChip(chipType);
    }

    public static boolean isType6() {
        return chipType == 0x06;
    }

    public static boolean isType0() {
        return chipType == 0;
    }

    public static int getChipType() {
        return chipType;
    }

    /**
     * Parallel to modeImages: both hold 12 entries, and the same mode index picks the matching
     * image in each.
     */
    public static int[] modeImagesLend = {
            R.mipmap.mode_bj_lend,
            R.mipmap.radio_bj_lend,
            R.mipmap.background_1_lend,
            R.mipmap.background_2_lend,
            R.mipmap.background_3_lend,
            R.mipmap.background_4_lend,
            R.mipmap.background_7_lend,
            R.mipmap.background_10_lend,
            R.mipmap.background_11_lend,
            R.mipmap.background_13_lend,
            R.mipmap.background_14_lend,
            R.mipmap.background_16_lend
    };

    /**
     * The range check uses modeImages.length, so the two tables must keep equal length; mode -1 or
     * 12 falls back to entry 0.
     */
    public static int getModeImageLend(int mode) {
        if (mode >= 0 && mode < modeImages.length) {
            return modeImagesLend[mode];
        } else {
            return modeImagesLend[0];
        }
    }

    public static int[] modeImages = {
            R.mipmap.mode_bj,
            R.mipmap.radio_bj,
            R.mipmap.background_1,
            R.mipmap.background_2,
            R.mipmap.background_3,
            R.mipmap.background_4,
            R.mipmap.background_7,
            R.mipmap.background_10,
            R.mipmap.background_11,
            R.mipmap.background_13,
            R.mipmap.background_14,
            R.mipmap.background_16
    };

    public static int getModeImage(int mode) {
        if (mode >= 0 && mode < modeImages.length) {
            return modeImages[mode];
        } else {
            return modeImages[0];
        }
    }

    public static AudioState getHandler() {
        return handler;
    }

    public static DspDataManager getInstance() {
        return instance;
    }

    /**
     * Turns a signed byte into 0..255, e.g. (byte) 0xF0 gives 240 instead of -16.
     */
    public static int toUnsigned(byte mByte) {
        return (mByte & 0xff);
    }

    /**
     * True for 0x07 and every larger type, which includes 0x09, 0x18, 0x28 and 0x38.
     */
    public static boolean isType7OrAbove() {
        return chipType >= 0x07;
    }

    public static boolean isType1() {
        return chipType == 1;
    }

    public static boolean isType2() {
        return chipType == 2;
    }

    public static boolean isType3() {
        return chipType == 3;
    }

    public static boolean isType4() {
        return chipType == 4;
    }

    public static boolean isPowerMode() {
        return isPowerModeChip(chipType);
    }

    /**
     * 0x18, 0x28 and 0x38 are 24, 40 and 56, the decimal labels setAudioChip switches on.
     */
    public static boolean isPowerModeChip(int chipType) {
        return chipType == 0x08 || chipType == 0x18 || chipType == 0x28 || chipType == 0x38;
    }

    public static boolean isType24() {
        return chipType == 0x18;
    }

    public static boolean isType40Or56() {
        return chipType == 0x28 || chipType == 0x38;
    }

    public static boolean isType56() {
        return chipType == 0x38;
    }

    public static boolean isType40() {
        return chipType == 0x28;
    }

    public static boolean isType7Or9() {
        return chipType == 0x07 || chipType == 0x09;
    }

    public static boolean isType7Or9Chip(int chipType) {
        return chipType == 0x07 || chipType == 0x09;
    }

    public static boolean isType9() {
        return isType9Chip(chipType);
    }

    public static boolean isType9Chip(int chipType) {
        return chipType == 0x09;
    }

    public static boolean isType5() {
        return chipType == 0x05;
    }

    public boolean isUserMode() {
        return userMode;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean hasFeatureFlag() {
        return hasFeature;
    }

    /**
     * A type 0 frame carries the chip type in byte 6, so the handler is swapped first and that
     * same frame is parsed by the handler for the new chip; such a frame needs at least 7 bytes.
     */
    public void dispatchData(int type, byte[] data) {
        if (type == 0) {
            setAudioChip(DspDataManager.toUnsigned(data[6]));
        }
        handler.parse(type, data);
    }

    /**
     * Byte 5 is the platform type and needs a length of at least 6; byte 6 holds bit flags and is
     * read only when a seventh byte exists. Example: byte 5 = 3 and byte 6 = 0x05 give userMode
     * false, subMode 1, flagB true and hasFeature true.
     */
    public void parsePlatform(byte[] platform) {
        if (platform.length > 5) {
            AudioState.platformType = DspDataManager.toUnsigned(platform[5]);
            LogUtils.a("PlatformType:" + AudioState.platformType);
            if (platform.length > 6) {
                setUserMode((platform[5] & 0xFF) != 3);
                setSubMode(platform[6] & 1);
                setFlagB((platform[6] & 2) == 0);
                setHasFeature((platform[6] & 0x04) != 0);
                LogUtils.b("show power:" + Integer.toHexString(platform[6]));
                // The comparison is on the signed byte: 0x08 to 0x7F pass, while 0x80 and above
                // are negative and do not.
                LinkManager.getInstance().setShowPower(platform[6] > 7);
            }
        }
    }

    /**
     * A handler already of the right class is kept as the same object when its chip is reported
     * again; a type with no case leaves the previous handler in place.
     */
    public void setAudioChip(int chipType) {
        LogUtils.a("setAudio_chip:" + Integer.toHexString(chipType));
        // Writes the static field, so every caller sees the change.
        this.chipType = chipType;
        switch (chipType) {
            case 0:
                // After this builds a StubChannelHandler, the case 1 check runs on it too and
                // keeps it only if it is also a PartialDspHandler.
                if (handler == null || !(handler instanceof StubChannelHandler)) {
                    handler = new StubChannelHandler();
                }
                // no break: chip type 0 continues into case 1
            case 1:
                if (handler == null || !(handler instanceof PartialDspHandler)) {
                    handler = new PartialDspHandler();
                }
                break;
            case 2:
                if (handler == null || !(handler instanceof FullDspHandler)) {
                    handler = new FullDspHandler();
                }
                break;
            case 4:
                if (handler == null || !(handler instanceof PassThroughDspHandler)) {
                    handler = new PassThroughDspHandler();
                }
                break;
            case 5:
                if (handler == null || !(handler instanceof Type5Handler)) {
                    handler = new Type5Handler();
                }
                break;
            case 6:
                if (handler == null || !(handler instanceof SettingsHandler)) {
                    handler = new SettingsHandler();
                }
                break;
            case 3:
                if (handler == null || !(handler instanceof StubDeviceHandler)) {
                    handler = new StubDeviceHandler();
                }
                break;
            case 24:
            case 8:
                if (handler == null || !(handler instanceof PowerModeHandler)) {
                    handler = new PowerModeHandler();
                }
                break;
            case 40:
                if (handler == null || !(handler instanceof Type40Handler)) {
                    handler = new Type40Handler();
                }
                break;
            case 7:
                if (handler == null || !(handler instanceof LegacyEqualizer)) {
                    handler = new LegacyEqualizer();
                }
                break;
            case 9:
                if (handler == null || !(handler instanceof HiResEqualizer)) {
                    handler = new HiResEqualizer();
                }
                break;
            case 56:
                if (handler == null || !(handler instanceof BandEqualizer)) {
                    handler = new BandEqualizer();
                }
                break;
        }
        // Reached only while no handler has ever been set, and gives an AudioState whose init does
        // nothing.
        if (handler == null) {
            handler = new AudioState() {
                @Override
                public void init() {
                }
            };
        }
    }

    public void setUserMode(boolean userMode) {
        this.userMode = userMode;
        LogUtils.a("have userMode:" + userMode);
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public void setHasFeature(boolean has) {
        this.hasFeature = has;
    }

    public EqConstants getEqConstants() {
        return handler.getEqConstants();
    }

    /**
     * An index outside the band array falls back to band 0; an empty array would throw.
     */
    public EqConstants.EqBand getModel(int index) {
        EqConstants.EqBand[] models = handler.getEqConstants().getBands();
        if (index >= 0 && index < models.length) {
            return models[index];
        } else {
            return models[0];
        }
    }

    public EqConstants.EqBand[] getModels() {
        return handler.getEqConstants().getBands();
    }

    public int getSubMode() {
        return subMode;
    }
}
