package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.CarMediaPlayer;
import com.fensaro.rotate.rotate.MusicItem;
import com.fensaro.rotate.rotate.PlayerState;
import com.fensaro.rotate.rotate.data.TemporarilySaveData;
import com.fensaro.rotate.rotate.protocol2.ByteUtil;
import com.fensaro.rotate.rotate.protocol2.ChannelSettings;
import com.fensaro.rotate.rotate.protocol2.ChannelState;
import com.fensaro.rotate.rotate.protocol2.DabData;
import com.fensaro.rotate.rotate.protocol2.EqConstants;
import com.fensaro.rotate.rotate.protocol2.HlpData;
import com.fensaro.rotate.rotate.protocol2.RadioState;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Base of every chip handler: parses the packet types all chips share and holds the state the
 * screens read (player, radio, volume) and the EQ state the subclasses fill. Byte layouts are in
 * the README, "Head unit frames".
 */
public abstract class AudioState extends ByteUtil {
    /**
     * Byte 5 of the platform reply (DspDataManager.parsePlatform).
     */
    public static int platformType = 0;
    /**
     * ZS byte 3; 1 means the device serves track lists, so the player shows its list button.
     */
    public static int displayMode = 0;

    private DabData dabData = new DabData();
    private RadioState radioState = new RadioState();
    private int currentSource = 0;

    private int volume = 0;
    private int lowVolume = 7;
    private int highVolume = 7;
    private int volumeMode = 0;
    private int maxVolume = 40;
    private int maxLowVolume = 14;
    private int maxHighVolume = 14;
    /**
     * 0 shows the radio's stereoscopic button muted. Starts at 1 so that, before the device has
     * reported, the button does not send the mute key.
     */
    private int stereoscopicState = 1;

    protected EqConstants[] filterBanks;
    protected int bandIndex;
    private int selectedBank = 0;
    /**
     * Nine crossover slots; plain HlpData with speak type = slot until init puts its own kind in.
     */
    protected HlpData[] hlpDatas = new HlpData[9];
    private int hlpIndex = 0;
    protected ChannelState channelState = new ChannelState();
    protected ChannelSettings channelSettings = new ChannelSettings();
    /**
     * Rows of three values (SettingsHandler sub-command 3, the power-mode balance rows).
     */
    protected int[][] gainMatrix = new int[4][3];
    private int[] gains = new int[4];
    private int[] coefficients = new int[4];
    /**
     * SettingsHandler's parametric bands: frequency, gain, Q and type per band index.
     */
    private int[][] bandSettings = new int[32][4];
    private int selectedChannel;
    private int effect;
    private int speakerMode;
    private int channelFlag;
    private int extra;
    private int channelOption;

    {
        for (int i = 0; i < hlpDatas.length; i++) {
            hlpDatas[i] = new HlpData();
            hlpDatas[i].setSpeakType(i);
        }
    }

    /**
     * Nothing else calls init, so the handler is ready as soon as setAudioChip creates it. The
     * fields above are set before init runs; subclass fields would not be.
     */
    public AudioState() {
        init();
    }

    public abstract void init();

    /**
     * Handles the types every chip shares and returns true for them. Types 3 (sound field) and 6
     * (EQ) and unknown types return false and are left to the subclass.
     */
    public boolean parse(int type, byte[] data) {
        switch (type) {
            case 0:
                // The chip type in byte 6 was already applied by DspDataManager.dispatchData.
                if (data.length > 3) {
                    displayMode = toUnsigned(data[3]);
                }
                return true;
            case 1:
                parsePlayer(data);
                return true;
            case 2:
                parseSource(data);
                return true;
            case 4:
                radioState.parse(data);
                return true;
            case 5:
                parseVolume(data);
                return true;
            case 9:
                dabData.parse(data);
                return true;
            case 11:
                CarMediaPlayer.dispatchFrame(data);
                return true;
            case 7:
            case 8:
            case 10:
            case 12:
                // Nothing reads these.
                return true;
            default:
                return false;
        }
    }

    /**
     * ZA. Byte 3: 1..5 the player status of that source, 6 a track list entry, 7 ID3 text, 10
     * only a redraw for the list.
     */
    private void parsePlayer(byte[] data) {
        if (data.length < 5) {
            return;
        }
        int code = toUnsigned(data[3]);
        if (code >= 1 && code <= 5) {
            if (data.length > 13) {
                dabData.parseFrame(data);
            }
        } else if (code == 6) {
            // Byte 4 = 0 only ends the page; otherwise the id is in bytes 5..8 and the name
            // (UTF-8) follows.
            List<MusicItem> tracks = PlayerState.getInstance().getTracksForCurrentMode();
            if (toUnsigned(data[4]) != 0 && data.length > 8 && tracks != null) {
                MusicItem item = new MusicItem();
                item.setId(((long) toUnsigned(data[5]) << 24) + (toUnsigned(data[6]) << 16)
                        + (toUnsigned(data[7]) << 8) + toUnsigned(data[8]));
                try {
                    item.setName(new String(data, 9, data.length - 9, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                tracks.add(item);
            }
        } else if (code == 7) {
            PlayerState.getInstance().parseInfoPacket(data);
        }
    }

    /**
     * ZB. Byte 3 the current source, then one byte per mode in ModeActivity.modeTitle order.
     */
    private void parseSource(byte[] data) {
        if (data.length < 4) {
            return;
        }
        currentSource = toUnsigned(data[3]);
        TemporarilySaveData.getInstance().setCurrentSourceMode(currentSource);
        int[] flags = TemporarilySaveData.getInstance().getEnabledFlags();
        for (int i = 0; i < flags.length && 4 + i < data.length; i++) {
            flags[i] = toUnsigned(data[4 + i]);
        }
        LogUtils.b("current source:" + currentSource);
    }

    /**
     * ZE. Bytes 3..6 as in the app's chip 9 volume frame (volume, low, high, mode), then the three
     * maxima, the stereoscopic state and the volume panel flag.
     */
    private void parseVolume(byte[] data) {
        if (data.length < 12) {
            return;
        }
        volume = toUnsigned(data[3]);
        lowVolume = toUnsigned(data[4]);
        highVolume = toUnsigned(data[5]);
        volumeMode = toUnsigned(data[6]);
        maxVolume = toUnsigned(data[7]);
        maxLowVolume = toUnsigned(data[8]);
        maxHighVolume = toUnsigned(data[9]);
        stereoscopicState = toUnsigned(data[10]);
        TemporarilySaveData.getInstance().setVolumePanelFlag(toUnsigned(data[11]));
    }

    public DabData getDabData() {
        return dabData;
    }

    public RadioState getRadioState() {
        return radioState;
    }

    public int getCurrentSource() {
        return currentSource;
    }

    public int getStereoscopicState() {
        return stereoscopicState;
    }

    /**
     * The volume mode; the floating volume view picks its icon by it.
     */
    public int getMode() {
        return volumeMode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getLowVolume() {
        return lowVolume;
    }

    public void setLowVolume(int lowVolume) {
        this.lowVolume = lowVolume;
    }

    public int getHighVolume() {
        return highVolume;
    }

    public void setHighVolume(int highVolume) {
        this.highVolume = highVolume;
    }

    public int getMaxLowVolume() {
        return maxLowVolume;
    }

    public int getMaxHighVolume() {
        return maxHighVolume;
    }

    public int getVolumeMode() {
        return volumeMode;
    }

    public HlpData getHlpSlot(int idx) {
        return hlpDatas[idx];
    }

    public HlpData getHlpData(int idx) {
        return getHlpSlot(idx);
    }

    public HlpData getCurrentHlpData() {
        return getHlpSlot(hlpIndex);
    }

    public void selectHlp(int index) {
        hlpIndex = index;
    }

    public void setSpeakType(int speakType) {
        selectHlp(speakType);
    }

    /**
     * Type 6 sub-command 7 in power mode: byte 5 is the crossover slot.
     */
    public void updateHlpData(byte[] data) {
        if (data.length > 5) {
            int slot = toUnsigned(data[5]);
            if (slot < hlpDatas.length) {
                selectHlp(slot);
                hlpDatas[slot].parse(data);
            }
        }
    }

    public EqConstants getEqualizer(int index) {
        return filterBanks[index];
    }

    public EqConstants getEqConstants() {
        return getEqualizer(selectedBank);
    }

    public void selectBank(int index) {
        selectedBank = index;
    }

    /**
     * A preset choice shows that preset's bank.
     */
    public void setBandMode(int mode) {
        selectBank(mode);
    }

    /**
     * Type 6 sub-command 8: byte 5 is the bank.
     */
    public void initEq(byte[] data) {
        if (data.length > 6) {
            int bank = toUnsigned(data[5]);
            if (bank < filterBanks.length) {
                filterBanks[bank].parseData(data);
            }
        }
    }

    public void reset() {
        if (filterBanks != null) {
            for (EqConstants eq : filterBanks) {
                eq.reset();
            }
        }
        setBandMode(0);
    }

    public ChannelState getChannelState() {
        return channelState;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    public int[][] getBandGains() {
        return gainMatrix;
    }

    /**
     * Type 6 sub-command 9: byte 5.
     */
    public void parseExtra(byte[] data) {
        if (data.length > 5) {
            setExtra(toUnsigned(data[5]));
        }
    }

    /**
     * The balance point in bytes 5 and 6, centred on the grid like the non-power-mode layout.
     */
    public void parseBalance(byte[] data) {
        if (data.length > 6) {
            channelState.setX(toUnsigned(data[5]) - channelState.getWidth() / 2);
            channelState.setY(toUnsigned(data[6]) - channelState.getHeight() / 2);
        }
    }

    public void setSpeakerMode(int speakerMode) {
        this.speakerMode = speakerMode;
    }

    /**
     * The sound-field point of chips 0..3; the same grid as the channel state.
     */
    public ChannelState getPosition() {
        return channelState;
    }

    public int[] getGains() {
        return gains;
    }

    public void setGain(int channel, int gain) {
        gains[channel] = gain;
    }

    public void setSelectedChannel(int channel) {
        selectedChannel = channel;
    }

    public void setSelectedChannelFromPoint(int channel) {
        setSelectedChannel(channel);
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public void applyEffect(int effect) {
        setEffect(effect);
        LogUtils.a("effect:" + effect);
    }

    public void setChannelFlag(int flag) {
        channelFlag = flag;
    }

    public void setBandFreq(int band, int frequency) {
        setBandValue(band, 0, frequency);
    }

    public void setBandGain(int band, int gain) {
        setBandValue(band, 1, gain);
    }

    public void setBandQ(int band, int q) {
        setBandValue(band, 2, q);
    }

    public void setBandType(int band, int type) {
        setBandValue(band, 3, type);
    }

    private void setBandValue(int band, int field, int value) {
        if (band < bandSettings.length) {
            bandSettings[band][field] = value;
        }
    }

    public int[] getCoefficients() {
        return coefficients;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setChannelOption(int option) {
        channelOption = option;
    }
}
