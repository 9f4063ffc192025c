/*
 * Handler for chip type 4 that adds nothing of its own: init only logs, and parse returns whatever
 * the base AudioState parse decides.
 */
package com.fensaro.rotate.rotate.audio;

import com.apkfuns.logutils.LogUtils;

public class PassThroughDspHandler extends AudioState {
    @Override
    public void init() {
        LogUtils.a("init.." + this);
    }

    @Override
    public boolean parse(int type, byte[] data) {
        return super.parse(type, data);
    }

}
