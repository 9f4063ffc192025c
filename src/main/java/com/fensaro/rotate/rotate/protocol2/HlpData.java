/*
 * Keeps one speaker's pair of filter settings and steps them up and down: a frequency hz and a
 * frequency hzHigh, each with a slope index into slops. The frequency step methods walk hzTable
 * and hzHighTable through stored indices, which setHz and setHzHigh keep matched to the
 * frequencies. The slope step methods clamp to 0 and to the last slope. toBytes writes speakType,
 * hz and hlpType into a fixed frame, and parse reads the unit's reply back into hz and hlpType.
 * Subclasses replace the tables, limits, frame layout and reset defaults.
 */
package com.fensaro.rotate.rotate.protocol2;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.CarMediaPlayer;

public class HlpData extends ByteUtil {

    protected int speakType;
    protected int hz;
    // 高通
    protected int hzHigh;
    /**
     * Highest allowed slope index, set to slops.length - 1 by setSlops; the constructor passes
     * four slopes, so it is 3 there.
     */
    private int maxHlpType = 2;
    private int minHlpType = 0;
    protected int[] hzHighTable = new int[] {20, 50, 100, 160, 200, 300, 400, 500,
            600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 16000,
            20000};

    protected int[] hzTable = new int[] {20, 50, 100, 160, 200, 300, 400, 500, 600, 800,
            1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 16000, 20000};


    /**
     * Positions of hz and hzHigh in their tables. setHz and setHzHigh leave them unchanged when
     * the value is not in the table, so the next step starts from the old position.
     */
    private int hzHighIndex = 0;
    private int hzIndex = 0;
    /**
     * Every toBytes call reuses this array: bytes 3 to 6 are overwritten in place and byte 7 stays
     * 0, so a frame already handed out changes on the next call.
     */
    private byte[] data = new byte[]{0x5a,0x46, 0x07, 0x00, 0x00,0x00,0x00, 0x00};
    // 0 = OFF 1= 6dB; 2 = 12dB;
    protected int hlpType = 0;

    protected int hlpTypeHigh = 0;

    protected int minHz = 20;
    protected int maxHz = 20000;
    protected int minHighHz = 20;
    protected int maxHighHz = 2000;
    protected int[] slops;


    /**
     * hzHigh stays 0 until reset, setHzHigh or copyFrom sets it.
     */
    public HlpData() {
        setHz(20);
        setSlops(new int[]{0,6, 12, 24});
    }

    public int prevHz() {

        if (--hzIndex < 0) {
            hzIndex = 0;
        }
        // Clamps at the first entry, so at index 0 it keeps returning 20.
        return hz = hzTable[hzIndex];
    }
    /**
     * 20000 is the last hzTable entry and 20 the first hzHighTable entry, so the indices land at
     * 19 and 0.
     */
    public void reset() {
        setHz(20000);
        setHzHigh(20);
        setHlpType(0);
        setHlpTypeHigh(0);
    }

    public void setHlpType(int hlpType) {
        this.hlpType = hlpType;
    }

    public void setHlpTypeHigh(int hlpTypeHigh) {
        this.hlpTypeHigh = hlpTypeHigh;
        LogUtils.b("===set hlp type:" + hlpTypeHigh);
    }

    public void setHz(int hz) {
        this.hz = hz;
        for (int i=0;i<hzTable.length;i++) {
            if (hzTable[i] == hz) {
                this.hzIndex = i;
                break;
            }
        }
    }

    public void setHzHigh(int hzHigh) {
        this.hzHigh = hzHigh;
        for (int i=0;i<hzHighTable.length;i++) {
            if (hzHighTable[i] == hzHigh) {
                this.hzHighIndex = i;
                break;
            }
        }
    }

    public void setSlops(int[] slops) {
        this.slops = slops;
        this.maxHlpType = slops.length - 1;
    }

    public void setSpeakType(int speakType) {
        this.speakType = speakType;
        LogUtils.a("setSpeakType:" + toString());
    }

    /**
     * Frequencies go through the setters so the table indices follow them. Slope indices are
     * copied as they are, and speakType and slops are not copied.
     */
    public void copyFrom(HlpData newData) {
        setHz(newData.getHz());
        setHzHigh(newData.getHzHigh());
        hlpType = newData.getHlpType();
        hlpTypeHigh = newData.getHlpTypeHigh();
    }

    public byte[] toBytes() {
        data[3] = (byte) speakType;
        // Big-endian split of hz: for example, 20000 is 0x4E20, giving 0x4E and then 0x20.
        data[4] = (byte) (hz >> 8);
        data[5] = (byte) (hz & 0xFF);
        data[6] = (byte) hlpType;
        LogUtils.b(data.length + " hlpData:" + CarMediaPlayer.toHexString(data, data.length));
        return data;
    }
    public int getHlpType() {
        return hlpType;
    }

    public int getHlpTypeHigh() {
        return hlpTypeHigh;
    }

    /**
     * Returns the smaller of maxHighHz and hz; with hz 1000 and maxHighHz 2000 it returns 1000.
     */
    public int getHzHighCap() {
        return maxHighHz > this.hz ? this.hz : maxHighHz;
    }

    public int getMinHighHz() {
        return minHighHz;
    }

    public int getHz() {
        return hz;
    }

    public String getHzText() {
        return formatHz(hz);
    }

    /**
     * Values of 1000 and above are shown in thousands with a trailing .0 dropped. For example,
     * 1500 gives "1.5K", and 20000 gives "20.0K", then "20K".
     */
    protected String formatHz(int hz) {
        if (hz >= 1000) {
            return ((hz / 1000f) + "K").replace(".0", "");
        } else {
            return hz + "Hz";
        }
    }

    public String getHzHighText() {
        return formatHz(hzHigh);
    }

    public int getHzHigh() {
        return hzHigh;
    }

    public int getMaxHz() {
        return maxHz;
    }
    /**
     * Returns the larger of hzHigh and minHz.
     */
    public int getHzFloor(){
        return hzHigh > minHz ? hzHigh : minHz;
    }
    public int[] getSlops() {

        LogUtils.b("getSlops:" + slops.length + " " + slops[slops.length - 1]);
        return slops;
    }
    public int getSpeakType() {
        return speakType;
    }
    public boolean hasHlp() {
        return false;
    }
    public boolean hasHighHlp() {return true;}

    public int nextHlpType() {
        if (++hlpType >= maxHlpType) {
            hlpType = maxHlpType;
        }
        LogUtils.b("nexHlpType:" + hlpType);
        return hlpType;
    }

    public int nextHlpTypeHigh() {
        if (++hlpTypeHigh >= maxHlpType) {
            hlpTypeHigh = maxHlpType;
        }
        LogUtils.b("nexHlp_HType:" + hlpTypeHigh + " HLP_TYPE_MAX:" + maxHlpType);
        LogUtils.b("slops:" + slops[hlpTypeHigh] +toString());
        for (int i=0;i<slops.length;i++) {
            LogUtils.b(i + " slops:" + slops[i]);
        }
        return hlpTypeHigh;
    }

    @Override
    public String toString() {
        return "HLPData{" +
                "speakType=" + speakType +
                ", hz=" + hz +
                ", hlptype=" + hlpType +
                '}';
    }


    public int nextHz() {
        if (++hzIndex == hzTable.length) {
            hzIndex = hzTable.length - 1;
        }
        return hz = hzTable[hzIndex];
    }

    public int nextHzHigh()
    {
        if (++hzHighIndex == hzHighTable.length) {
            hzHighIndex = hzHighTable.length - 1;
        }
        return hzHigh = hzHighTable[hzHighIndex];
    }

    /**
     * Reads the unit's echo of the toBytes layout, two bytes on (length and chip type first): hz in
     * 6 and 7, hlpType in 8. A slope index past the slopes leaves every field unchanged.
     */
    public void parse(byte[] data) {
        if (data == null || data.length <= this.data.length) {
            return;
        }
        // The byte is compared as a signed value, so 0x80 or more is negative and is rejected like
        // any index above maxHlpType.
        if (data[this.data.length] > maxHlpType || data[this.data.length] < minHlpType) {
            LogUtils.b("========wrong hlp data index:=======" + data[this.data.length]);
            return;
        }
        setHz(toUnsignedWord(data[this.data.length - 2], data[this.data.length - 1]));
        setHlpType(toUnsigned(data[this.data.length]));
    }

    public int prevHlpType() {
        if (--hlpType < minHlpType) {
            hlpType = minHlpType;
        }
        return hlpType;
    }

    public int prevHlpTypeHigh() {
        if (--hlpTypeHigh < minHlpType) {
            hlpTypeHigh = minHlpType;
        }
        return hlpTypeHigh;
    }

    public int prevHzHigh() {


        if (--hzHighIndex < 0) {
            hzHighIndex = 0;
        }
        return hzHigh = hzHighTable[hzHighIndex];
    }
}
