/*
 * Logs on init and hands every packet unchanged to FullDspHandler's parse.
 */
package com.fensaro.rotate.rotate.audio;

public class StubDeviceHandler extends FullDspHandler {
    @Override
    public void init() {
        com.apkfuns.logutils.LogUtils.a("init.." + this);
    }

    @Override
    public boolean parse(int type, byte[] data) {
        return super.parse(type, data);
    }
}
