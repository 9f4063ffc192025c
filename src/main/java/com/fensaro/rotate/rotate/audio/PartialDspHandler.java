/*
 * Parser selected for chip type 1 that reads type 3 frames like the chip 2 parser but in a shorter
 * layout: only gains 1 to 3 from bytes 8 to 10, the channel from byte 11, and the effect from byte
 * 7 without applying it.
 */
package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.LogUtils;

public class PartialDspHandler extends AudioState {
    @Override
    public void init() {
        LogUtils.a("init.." + this);
    }

    @Override
    public boolean parse(int type, byte[] data) {
        // Frames the base class handles return before the type 3 decoding.
        if (super.parse(type, data)) return true;
        // A type 3 frame needs at least 12 bytes; any other byte 4 value changes nothing but still
        // returns true.
        if (type == 3) {
            if (toUnsigned(data[4]) == 0) {
                getPosition().setX(toUnsigned(data[5]));
                getPosition().setY(toUnsigned(data[6]));
                setEffect(toUnsigned(data[7]));
                getGains()[1] = toUnsigned(data[8]);
                getGains()[2] = toUnsigned(data[9]);
                getGains()[3] = toUnsigned(data[10]);
                // Gain 0 is never written by this parser.
                setSelectedChannel(toUnsigned(data[11]));
            } else if (toUnsigned(data[4]) == 1) {
                setSelectedChannelFromPoint(toUnsigned(data[11]));
                getPosition().setCenterX(toUnsigned(data[5]) - getPosition().getWidth() / 2);
                getPosition().setCenterY(toUnsigned(data[6]) - getPosition().getHeight() / 2);
                setEffect(toUnsigned(data[7]));
                setGain(1, toUnsigned(data[8]));
                setGain(2, toUnsigned(data[9]));
                setGain(3, toUnsigned(data[10]));
            }
        }
        return true;
    }
}
