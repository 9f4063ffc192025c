/*
 * Parser selected for chip type 2 that reads type 3 frames into the shared position, four gains,
 * selected channel and effect, after letting the base class try first. Byte 4 picks the form: 0
 * stores the raw values directly, and 1 goes through the setters and treats bytes 5 and 6 as a
 * center point.
 */
package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.LogUtils;

public class FullDspHandler extends AudioState {
    @Override
    public void init() {
        LogUtils.a("init.." + this);
    }

    @Override
    public boolean parse(int type, byte[] data) {
        // Frames the base class handles stop here.
        if (super.parse(type, data)) return true;
        if (type == 3) {
            if (toUnsigned(data[4]) == 0) {
                getPosition().setX(toUnsigned(data[5]));
                getPosition().setY(toUnsigned(data[6]));
                getGains()[0] = toUnsigned(data[9]);
                getGains()[1] = toUnsigned(data[10]);
                getGains()[2] = toUnsigned(data[11]);
                getGains()[3] = toUnsigned(data[12]);
                setSelectedChannel(toUnsigned(data[13]));
            } else if (toUnsigned(data[4]) == 1) {
                setSelectedChannelFromPoint(toUnsigned(data[13]));
                // Example: byte 5 = 100 with width 40 gives setCenterX(80).
                getPosition().setCenterX(toUnsigned(data[5]) - getPosition().getWidth() / 2);
                getPosition().setCenterY(toUnsigned(data[6]) - getPosition().getHeight() / 2);
                setGain(0, toUnsigned(data[9]));
                setGain(1, toUnsigned(data[10]));
                setGain(2, toUnsigned(data[11]));
                setGain(3, toUnsigned(data[12]));
            }
            // Runs for any type 3 frame, whatever byte 4 holds; a type 3 frame needs at least 14
            // bytes.
            setEffect(toUnsigned(data[7]));
            applyEffect(toUnsigned(data[7]));
        }
        return true;
    }
}
