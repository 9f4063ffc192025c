package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.a_2;

/**
 * Adds nothing to the base parsing. Chip type 4 gets the base behaviour plus its own init log.
 */
public class PassThroughDspHandler extends AudioState {
    @Override
    public void init() {
        a_2.a("init.." + this);
    }

    @Override
    public boolean parse(int what, byte[] data) {
        return super.parse(what, data);
    }

}
