package com.fensaro.rotate.rotate.protocol2;

/**
 * One equalizer bank: a band per centre frequency, each with a gain and a width (Q). The statics
 * are shared by every bank and are set by the handler's init.
 */
public class EqConstants extends ByteUtil {
    public static int version = 0;
    public static int maxLevel = 24;
    /**
     * Bank count that BandEqualizer sizes its array by. LegacyEqualizer and HiResEqualizer set it to
     * 24 but build 9 banks.
     */
    public static int bandCount = 24;

    private int index;
    private EqBand[] bands = new EqBand[0];
    /**
     * The gains last given to setGains; reset puts them back.
     */
    private int[] defaultGains;

    public EqConstants(int index) {
        this.index = index;
    }

    /**
     * Makes one band per frequency, so it must run before setGains and setWidths.
     */
    public void setCenterFreqs(int[] freqs) {
        bands = new EqBand[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            bands[i] = new EqBand();
            bands[i].setFrequency(freqs[i]);
        }
    }

    /**
     * Rows may be longer than the band list (the presets hold 31 or 40 values); extra values are
     * ignored.
     */
    public void setGains(int[] gains) {
        defaultGains = gains;
        for (int i = 0; i < bands.length && i < gains.length; i++) {
            bands[i].setGain(gains[i]);
        }
    }

    public void setWidths(int[] widths) {
        for (int i = 0; i < bands.length && i < widths.length; i++) {
            bands[i].setQ(widths[i]);
        }
    }

    public EqBand[] getBands() {
        return bands;
    }

    /**
     * Type 6 sub-command 8: byte 5 is the bank, then one unsigned gain per band from byte 6.
     */
    public void parseData(byte[] data) {
        for (int i = 0; i < bands.length && 6 + i < data.length; i++) {
            bands[i].setGain(toUnsigned(data[6 + i]));
        }
    }

    public void reset() {
        if (defaultGains != null) {
            setGains(defaultGains);
        }
    }

    public static class EqBand {
        private int frequency;
        private int q;
        private int gain;

        public void setFrequency(int frequency) {
            this.frequency = frequency;
        }

        public void setQ(int q) {
            this.q = q;
        }

        public void setGain(int gain) {
            this.gain = gain;
        }

        @Override
        public String toString() {
            return "EqBand{" + frequency + "Hz, q=" + q + ", gain=" + gain + '}';
        }
    }
}
