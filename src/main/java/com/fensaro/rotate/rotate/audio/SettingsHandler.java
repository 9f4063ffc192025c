/*
 * Keeps per-band and channel settings from type 0x06 packets after AudioState has declined them.
 * Byte 4 picks the sub-command and arguments start at byte 5. Each case reads fixed offsets
 * without checking the packet length, so a short packet throws ArrayIndexOutOfBoundsException.
 */
package com.fensaro.rotate.rotate.audio;

public class SettingsHandler extends AudioState {

    @Override
    public void init() {
        com.apkfuns.logutils.LogUtils.a("init.." + this);
    }

    @Override
    public boolean parse(int type, byte[] data) {
        if (super.parse(type, data)) return true;
        if (type == 0x06) {
            switch (toUnsigned(data[4])) {
                case 0x00:
                    setChannelFlag(toUnsigned(data[5]));
                    break;
                case 0x01:
                    // Byte 5 is the band index for all four setters: the frequency word comes from
                    // bytes 6..7, gain from byte 8, Q from byte 9 and type from byte 10. The
                    // packet needs at least 11 bytes.
                    setBandFreq(toUnsigned(data[5]), toUnsignedWord(data[6], data[7]));
                    setBandGain(toUnsigned(data[5]), toUnsigned(data[8]));
                    setBandQ(toUnsigned(data[5]), toUnsigned(data[9]));
                    setBandType(toUnsigned(data[5]), toUnsigned(data[10]));
                    break;
                case 0x02:
                    // Bytes 5..8 fill the first four coefficients and byte 9 sets the extra value.
                    getCoefficients()[0] = toUnsigned(data[5]);
                    getCoefficients()[1] = toUnsigned(data[6]);
                    getCoefficients()[2] = toUnsigned(data[7]);
                    getCoefficients()[3] = toUnsigned(data[8]);
                    setExtra(toUnsigned(data[9]));
                    break;
                case 0x03:
                    // three values per row, starting at byte 5
                    for (int k = 0; k < gainMatrix.length; k++) {
                        for (int l = 0; l < gainMatrix[k].length; l++) {
                            // For example, row 1, column 2 reads byte 5 + 3 + 2 = 10. The packet
                            // must reach past the last row.
                            gainMatrix[k][l] = toUnsigned(data[5 + k * 3 + l]);
                        }
                    }
                    break;
                case 0x05: {
                    // The last case, so falling off the switch without a break has no effect.
                    setChannelOption(toUnsigned(data[5]));
                }
            }
        }
        // Always reports handled, including sub-command 0x04 and other packet types.
        return true;
    }

}
