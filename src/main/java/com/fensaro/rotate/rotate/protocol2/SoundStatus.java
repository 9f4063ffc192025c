/*
 * Reads a status packet of at least ten bytes. Bytes 4 to 8 go to setters that keep nothing in
 * this class, and byte 3 decides whether byte 8 is passed as loudness (0) or effect (1). Only
 * flags keeps state.
 */
package com.fensaro.rotate.rotate.protocol2;

public class SoundStatus extends ByteUtil {
    private int[] flags = new int[]{0, 0, 0, 0};

    public int[] getFlags() {
        return flags;
    }

    public void parse(byte[] data)
    {
        setSource(ByteUtil.toUnsigned(data[4]));
        setBass(ByteUtil.toUnsigned(data[5]));
        setTreble(ByteUtil.toUnsigned(data[6]));
        setBalance(ByteUtil.toUnsigned(data[7]));
        if (toUnsigned(data[3]) == 0) {
            setLoudness(ByteUtil.toUnsigned(data[8]));
        } else if (toUnsigned(data[3]) == 1) {
            setEffect(ByteUtil.toUnsigned(data[8]));
        }

        // Bits 4, 5 and 6 of byte 9 become single flags, and the low nibble becomes a number. For
        // example, 0x35 gives 1, 1, 0 and 5.
        getFlags()[0] = (ByteUtil.toUnsigned(data[9]) & 0x10) >> 4;
        getFlags()[1] = (ByteUtil.toUnsigned(data[9]) & 0x20) >> 5;
        getFlags()[2] = (ByteUtil.toUnsigned(data[9]) & 0x40) >> 6;
        getFlags()[3] = (ByteUtil.toUnsigned(data[9]) & 0xF);
    }

    public void setSource(int source) {

    }

    public void setBass(int bass) {

    }

    public void setTreble(int treble) {

    }

    public void setBalance(int balance) {

    }

    public void setLoudness(int loudness) {}

    public void setEffect(int effect) {}
}
