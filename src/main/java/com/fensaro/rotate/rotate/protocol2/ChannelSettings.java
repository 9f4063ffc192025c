package com.fensaro.rotate.rotate.protocol2;

/**
 * Per-channel values from the type 6 packets of the power-mode and band chips: band values
 * (sub-command 4), flags (sub-command 6) and a level. Values are kept as sent, from byte 5 on.
 */
public class ChannelSettings extends ByteUtil {
    public static class BandConfig {
        /**
         * Number of band values read from a band packet; BandEqualizer sets it to 12.
         */
        public static int bandCount = 12;
    }

    private int[] bandData = new int[0];
    private int[] flags = new int[4];
    private int level;

    public void parse(byte[] data) {
        setBandData(data);
    }

    public void setBandData(byte[] data) {
        bandData = new int[BandConfig.bandCount];
        for (int i = 0; i < bandData.length && 5 + i < data.length; i++) {
            bandData[i] = toUnsigned(data[5 + i]);
        }
    }

    public void setFlags(byte[] data) {
        for (int i = 0; i < flags.length && 5 + i < data.length; i++) {
            flags[i] = toUnsigned(data[5 + i]);
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
