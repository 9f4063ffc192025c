package com.fensaro.rotate.rotate;

/**
 * write gets a frame and its type code (as from ProtocolUtils.parseDeviceCode); open and close
 * are separate calls.
 */
public interface ByteChannel {
    void open();
    void write(byte[]data,int type);
    void close();
}
