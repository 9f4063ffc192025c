/*
 * Sets up a twelve-bank equalizer and applies type 0x06 device packets to its banks, bands,
 * channel position and per-channel HLP slots. init must run before any other method, because it
 * creates filterBanks, the nine hlpDatas entries and channelState, which the other methods then
 * read. init also rewrites the static EqConstants and ChannelSettings.BandConfig settings that
 * other AudioState subclasses share. parse first defers to AudioState. If AudioState does not
 * claim the packet, parse routes on the sub-command in byte 4 to setBandMode, the band editors,
 * the channel state, updateHlpData or initEq.
 */
package com.fensaro.rotate.rotate.audio;

import com.fensaro.rotate.rotate.protocol2.ChannelSettings;
import com.fensaro.rotate.rotate.protocol2.ChannelState;
import com.fensaro.rotate.rotate.protocol2.EqConstants;
import com.fensaro.rotate.rotate.protocol2.FilterBank;
import com.fensaro.rotate.rotate.protocol2.HlpData;
import com.fensaro.rotate.rotate.protocol2.HlpDataFy2;

public class BandEqualizer extends AudioState {
    /**
     * Thirty-two center frequencies in Hz, given to every bank. init sizes the widths array from
     * this length.
     */
    private static final int[] CENTER_FREQS = new int[]{
            20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 18000, 20000
    };
    /**
     * Eight preset gain rows, one for each preset bank 0..7. They are only read, so each init
     * scales them again from the same values.
     */
    private static final int[][] DEFAULT_GAINS = new int[][]{
            new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
            new int[]{11, 11, 12, 12, 16, 12, 12, 16, 17, 18, 16, 11, 15, 11, 15, 16, 11, 15, 15, 11, 12, 13, 12, 13, 12, 15, 14, 14, 12, 12, 11, 9, 12, 14, 11, 13, 14, 11, 13, 8},
            new int[]{10, 11, 11, 11, 13, 11, 11, 13, 14, 15, 17, 12, 16, 12, 16, 17, 12, 16, 18, 18, 17, 17, 12, 17, 12, 13, 13, 14, 14, 15, 15, 15, 16, 18, 17, 16, 18, 17, 16, 13},
            new int[]{10, 12, 11, 11, 12, 11, 11, 12, 12, 13, 12, 12, 14, 12, 14, 12, 12, 14, 12, 12, 11, 13, 13, 13, 13, 11, 11, 12, 12, 13, 13, 9, 12, 12, 11, 9, 12, 11, 9, 9},
            new int[]{9, 8, 8, 8, 5, 8, 8, 5, 5, 4, 4, 7, 11, 7, 11, 4, 7, 11, 12, 9, 8, 8, 6, 8, 6, 6, 5, 5, 13, 12, 11, 12, 14, 11, 13, 16, 11, 13, 16, 18},
            new int[]{11, 11, 13, 13, 17, 13, 13, 17, 19, 20, 19, 12, 18, 12, 18, 19, 12, 18, 18, 14, 14, 16, 17, 15, 17, 16, 19, 16, 17, 14, 12, 9, 12, 16, 9, 2, 16, 9, 5, 4},
            new int[]{12, 15, 17, 17, 18, 17, 17, 18, 16, 19, 16, 13, 17, 13, 17, 16, 13, 17, 18, 12, 12, 13, 14, 13, 14, 14, 13, 12, 12, 11, 11, 9, 12, 17, 13, 11, 17, 13, 11, 8},
            new int[]{10, 10, 11, 12, 12, 11, 11, 11, 14, 14, 13, 13, 12, 12, 12, 14, 12, 12, 13, 13, 11, 10, 12, 14, 12, 14, 13, 13, 15, 15, 11, 10, 12, 16, 13, 11, 16, 13, 11, 12},
    };
    /**
     * This array is not final because init overwrites its first 40 entries in each row with 60% of
     * DEFAULT_GAINS. A repeated init therefore gives the same values, not ever smaller ones.
     */
    private static  int [][] SCALED_GAINS = new int[][]{
            new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
            new int[]{11, 11, 12, 12, 16, 12, 12, 16, 17, 18, 16, 11, 15, 11, 15, 16, 11, 15, 15, 11, 12, 13, 12, 13, 12, 15, 14, 14, 12, 12, 11, 9, 12, 14, 11, 13, 14, 11, 13, 8},
            new int[]{10, 11, 11, 11, 13, 11, 11, 13, 14, 15, 17, 12, 16, 12, 16, 17, 12, 16, 18, 18, 17, 17, 12, 17, 12, 13, 13, 14, 14, 15, 15, 15, 16, 18, 17, 16, 18, 17, 16, 13},
            new int[]{10, 12, 11, 11, 12, 11, 11, 12, 12, 13, 12, 12, 14, 12, 14, 12, 12, 14, 12, 12, 11, 13, 13, 13, 13, 11, 11, 12, 12, 13, 13, 9, 12, 12, 11, 9, 12, 11, 9, 9},
            new int[]{9, 8, 8, 8, 5, 8, 8, 5, 5, 4, 4, 7, 11, 7, 11, 4, 7, 11, 12, 9, 8, 8, 6, 8, 6, 6, 5, 5, 13, 12, 11, 12, 14, 11, 13, 16, 11, 13, 16, 18},
            new int[]{11, 11, 13, 13, 17, 13, 13, 17, 19, 20, 19, 12, 18, 12, 18, 19, 12, 18, 18, 14, 14, 16, 17, 15, 17, 16, 19, 16, 17, 14, 12, 9, 12, 16, 9, 2, 16, 9, 5, 4},
            new int[]{12, 15, 17, 17, 18, 17, 17, 18, 16, 19, 16, 13, 17, 13, 17, 16, 13, 17, 18, 12, 12, 13, 14, 13, 14, 14, 13, 12, 12, 11, 11, 9, 12, 17, 13, 11, 17, 13, 11, 8},
            new int[]{10, 10, 11, 12, 12, 11, 11, 11, 14, 14, 13, 13, 12, 12, 12, 14, 12, 12, 13, 13, 11, 10, 12, 14, 12, 14, 13, 13, 15, 15, 11, 10, 12, 16, 13, 11, 16, 13, 11, 12},
    };

    @Override
    public HlpData getHlpSlot(int idx) {
        // For example, idx 1 on channel 2 reads slot 7. Only slots 0..8 are filled by init, so idx
        // and the channel index must both be in 0..2.
        com.apkfuns.logutils.LogUtils.a("hlp:" + idx);
        // three entries per channel
        return hlpDatas[idx + channelState.getChannelIndex() * 3];
    }

    @Override
    public void setSpeakType(int speakType) {
        // The slot getHlpSlot reads: channel speakType / 3, type speakType % 3 (as HlpDataFy2.toBytes).
        channelState.setIndex(speakType / 3);
        // For example, speakType 7 sets channel 2 and selects type 1, which is the slot init gave
        // speak type 7.
        selectHlp(speakType % 3);
    }

    @Override
    public void updateHlpData(byte[] data) {
        // Needs at least 9 bytes: byte 5 holds the channel and byte 6 the type within the channel.
        // Shorter packets change nothing.
        if (data.length > 8) {
            byte typeInChannel = data[6];
            // The byte is signed, so raw values 128..255 read as negative and are rejected here.
            if (typeInChannel < 0 || typeInChannel >= 3) return;
            int channel = data[5] & 0xff;
            selectHlp(typeInChannel);
            // parse passes only channels 0..2, the nine slots that init fills.
            int idx = typeInChannel + channel * 3;
            // For example, type 2 on channel 1 parses into slot 5.
            hlpDatas[idx].parse(data);
            com.apkfuns.logutils.LogUtils.b("updatehlp data hz: " + hlpDatas[idx]);
        }
    }

    @Override
    public void init() {
        com.apkfuns.logutils.LogUtils.a("init.."+this);
        // These are static fields shared with every other AudioState subclass; LegacyEqualizer
        // sets bandCount to 24. bandCount must be 12 before filterBanks is sized below.
        EqConstants.version = 1;
        EqConstants.maxLevel = 100;
        EqConstants.bandCount = 12;

        // presets are scaled down to 60%
        for (int i = 0; i < 8;i++) {
            for (int j = 0; j < 40; j++) {
                    // The cast truncates: a gain of 16 gives 9.6 and is stored as 9, and 10
                    // becomes 6.
                    SCALED_GAINS[i][j] = (int)(DEFAULT_GAINS[i][j]*0.6);
            }
        }

        int[] widths = new int[CENTER_FREQS.length];
        // Every band gets the same width of 20.
        for (int i = 0; i < widths.length; i++) widths[i] = 20;

        // With bandCount at 12 there are twelve banks: 0..7 take the preset rows and 8..11 take
        // the scaled flat row 0.
        filterBanks = new EqConstants[EqConstants.bandCount];
        for (int i = 0; i < 8; i++) {
            filterBanks[i] = new FilterBank(i);
            filterBanks[i].setCenterFreqs(CENTER_FREQS);
            filterBanks[i].setGains(SCALED_GAINS[i]);
            filterBanks[i].setWidths(widths);
        }

        for (int i = 8; i < EqConstants.bandCount; i++) {
            filterBanks[i] = new FilterBank(i);
            filterBanks[i].setCenterFreqs(CENTER_FREQS);
            filterBanks[i].setGains(SCALED_GAINS[0]);
            filterBanks[i].setWidths(widths);
        }

        // Nine slots cover three types for each of channels 0..2, which is the layout getHlpSlot and
        // updateHlpData index.
        for (int i = 0; i < 9; i++) {
            // The slot index doubles as its speak type, matching the channel*3+type layout.
            hlpDatas[i] = new HlpDataFy2();
            hlpDatas[i].setSpeakType(i);
        }
        ChannelSettings.BandConfig.bandCount = 12;
        // A new ChannelState drops any channel index set earlier, so setSpeakType or parse case 7
        // must set it again before getHlpSlot is called.
        channelState = new ChannelState();
    }

    @Override
    public void initEq(byte[] data) {
        // The bank byte is signed and limited to 0..7, so only the preset banks can be loaded from
        // a packet; banks 8..11 never are.
        if (data.length > 20) {
            byte bank = data[5];
            if (bank < 0 || bank >= 8) return;
            // Only packets longer than 20 bytes reach this point. The whole packet is handed to
            // the bank to parse.
            filterBanks[bank].parseData(data);
            com.apkfuns.logutils.LogUtils.b("after init:" + filterBanks[bank]);
        }
    }

    @Override
    public boolean parse(int type, byte[] data) {
        // When AudioState claims the packet, none of the sub-commands below run.
        if (super.parse(type, data)) {
            com.apkfuns.logutils.LogUtils.a("==super parsed.. ignore this");
            return true;
        }

        if (type == 0x06) {
            switch (toUnsigned(data[4])) {
                case 0:
                    setBandMode(toUnsigned(data[5]));
                    break;
                case 1:
                    // Bank 0 is selected before editing. The equalizer comes from byte 5 and the
                    // band from byte 6. Masking keeps bandIndex non-negative, and the field keeps
                    // its new value even when it is out of range.
                    selectBank(0);
                    int index = data[5]&0xff;
                    bandIndex = data[6]&0xff;
                    EqConstants eq = getEqualizer(index);
                    if ((bandIndex >= 0) && (bandIndex < eq.getBands().length)) {
                        EqConstants.EqBand band = eq.getBands()[bandIndex];
                        if (data.length > 10) {
                            // The fields are written only when the packet has at least 11 bytes:
                            // frequency word from bytes 7..8, Q from byte 9 and gain from byte 10.
                            band.setFrequency(toUnsignedWord(data[7], data[8]));
                            band.setQ(toUnsigned(data[9]));
                            band.setGain(toUnsigned(data[10]));
                            com.apkfuns.logutils.LogUtils.a("freqs:" + band);
                        }
                    }
                    // The equalizer is logged once, when the last band index arrives.
                    if (bandIndex == eq.getBands().length-1) {
                        com.apkfuns.logutils.LogUtils.b("after init:" + eq);
                    }
                    break;
                case 2:
                    // This case only logs. The bytes are read signed.
                    int x = data[5];
                    int y = data[6];
                    com.apkfuns.logutils.LogUtils.a("getAK7604BalanceData update channel:" + x + " " + y);
                    break;
                case 3:
                    getChannelState().setMode(toUnsigned(data[5]));
                    break;
                case 4:
                    getChannelSettings().parse(data);
                    break;
                case 5:
                    if (data.length > 6) {
                        // Raw values are centred on 7, so byte 7 gives 0, 0 gives -7 and 14 gives
                        // 7. Packets with 6 bytes or fewer are ignored.
                        channelState.setX(toUnsigned(data[5]) - 7);
                        channelState.setY(toUnsigned(data[6]) - 7);
                    }
                    break;
                case 7:
                    // The index is set before updateHlpData, which reads the channel from data[5]
                    // again. Only channels 0..2 have slots; another channel changes nothing.
                    if ((data[5]&0xff) > 2) break;
                    getChannelState().setIndex(data[5]&0xff);
                    updateHlpData(data);
                    break;
                case 8:
                    com.apkfuns.logutils.LogUtils.a("init eq:");
                    initEq(data);
                    break;
                case 9:
                    parseExtra(data);
                    break;
            }
        }

        // Always reports the packet as handled, including other packet types and unknown sub-commands.
        return true;
    }

    @Override
    public void reset() {
        // Runs only after init has created the banks. Banks 0..7 and bank 11 are reset. The band
        // mode returns to 0 even if init never ran.
        if (filterBanks != null) {
            com.apkfuns.logutils.LogUtils.a("reset eqs len:" + filterBanks.length);
            for (int i = 0; i < 8; i++) {
                filterBanks[i].reset();
            }
            filterBanks[11].reset();
        }
        setBandMode(0);
    }
}
